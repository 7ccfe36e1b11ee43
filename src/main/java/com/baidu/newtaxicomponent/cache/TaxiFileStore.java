/*
 * Builds the fixed file paths the taxi feature uses, all under a taxi folder inside the
 * application's cache directory, from one lazily created instance. The cache directory is read
 * once in the private constructor, so every path getter returns a string rooted there. Only
 * pcmFileExists touches the file system.
 */
package com.baidu.newtaxicomponent.cache;

import com.baidu.components.api.extra.APIProxy;

import java.io.File;

/**
 * 类说明：语音叫车缓存文件存储
 */
public class TaxiFileStore {

	/** 存储根目录 */
	private String cacheDir = "";

	private static TaxiFileStore instance;

	/**
	 * 获得实例
	 * 
	 * @Title: getInstance
	 * @return
	 */
	public synchronized static TaxiFileStore getInstance() {
		if (instance == null) {
			instance = new TaxiFileStore();
		}
		return instance;
	}

	/**
	 * 禁止外部实例化
	 */
	private TaxiFileStore() {
		// Requires APIProxy's application context to be available the first time getInstance runs.
		cacheDir = APIProxy.sys().getApplicationContext().getCacheDir().getAbsolutePath();
	}

	/**
	 * 判断传递的语音数据文件是否存在
	 * @Title: pcmFileExists
	 * @return true:存在 false:不存在
	 */
	public boolean pcmFileExists() {
		String amrFilePath = getInputPcmPath();
		File file = new File(amrFilePath);
		return file.exists();
	}

	/**
	 * 获取语音叫车状态本地保存路径
	 */
	public String getStateFilePath() {
		return new StringBuilder().append(cacheDir).append("/").append("taxi/state").toString();
	}

	/**
	 * 获取订单中心语音本地保存路径
	 */
	public String getOrderCenterSoundPath() {
		return new StringBuilder().append(cacheDir).append("/").append("taxi/order_center_bv_sound.bv").toString();
	}

	/**
	 * 获取语音本地保存路径
	 */
	public String getCallTaxiSoundPath() {
		return new StringBuilder().append(cacheDir).append("/").append("taxi/calltaxi_input_bv_sound.bv").toString();
	}

	/**
	 * 获取发送语音的文件路径
	 * @Title: getInputPcmPath
	 * @return
	 */
	public String getInputPcmPath() {
		return new StringBuilder().append(cacheDir).append("/").append("taxi/calltaxi_input_sound.pcm").toString();
	}

	/**
	 * 获取缓存文件存储路径
	 * 
	 * @Title: getTaxiFilePath
	 * @return
	 */
	public String getTaxiFilePath(String fileName) {
		// Callers such as ImageDownloader pass a hashed name; a name "abc" gives
		// "<cacheDir>/taxi/abc".
		return new StringBuilder().append(cacheDir).append("/").append("taxi").append("/").append(fileName)
				.toString();
	}

	/**
	 * 获取屏幕截图路径
	 * @Title: getScreenshotPath
	 * @return
	 */
	public String getScreenshotPath() {
		return new StringBuilder().append(cacheDir).append("/").append("taxi/sreenshot.jpg").toString();
	}

}
