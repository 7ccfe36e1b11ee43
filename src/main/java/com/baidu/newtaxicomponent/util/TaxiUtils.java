/*
 * Provides static helpers for the taxi feature: saving and loading a state string in the fixed
 * state file, MD5 hashing to lowercase hex, reporting statistics, and opening map pages through
 * the component manager. Extending ToastHelper makes the toast methods reachable through this
 * class too.
 */
package com.baidu.newtaxicomponent.util;

import com.baidu.mapframework.component.comcore.exception.ComException;
import com.baidu.mapframework.component.comcore.impl.message.DefaultComRequestFactory;
import com.baidu.mapframework.component.comcore.impl.message.params.ComBaseParams;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComParams;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.newtaxicomponent.cache.TaxiFileStore;
import com.baidu.newtaxicomponent.stat.StatReporter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 类说明：语音叫车工具类
 */
public class TaxiUtils extends ToastHelper {

	/**
	 * 保存状态
	 * 
	 * @Title: saveState
	 * @param stateJsonData
	 *            状态数据
	 */
	public static void saveState(String stateJsonData) {
		// saveState and loadState share the path from TaxiFileStore, so loadState reads back what
		// the last saveState wrote.
		FileUtils.writeText(TaxiFileStore.getInstance().getStateFilePath(), stateJsonData);
	}

	/**
	 * 读取状态
	 * 
	 * @Title: loadState
	 * @return 状态数据
	 */
	public static String loadState() {
		return FileUtils.readText(TaxiFileStore.getInstance().getStateFilePath());
	}

	/**
	 * MD5摘要
	 * 
	 * @param input
	 * @return
	 */
	public static String md5(String input) {
		// The input itself is returned if MD5 is unavailable. getBytes uses the platform default
		// charset, so non-ASCII input is hashed in that encoding.
		String md5String = input;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(input.getBytes());
			md5String = bytesToHex(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5String;
	}

	/**
	 * 将字节数组转换为十六进制数字符串
	 * 
	 * @param bytes
	 * @return
	 */
	public static String bytesToHex(byte[] bytes) {
		// Each byte becomes two lowercase hex digits, high nibble first. Byte 0x3A gives "3a", and
		// -1 gives "ff" because the mask drops the sign bits before the shift. A 16-byte MD5
		// digest therefore yields 32 characters.
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]).append(HEX_DIGITS[bytes[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * 记录统计信息
	 * 
	 * @param logAction
	 * @return
	 */
	public static boolean reportStat(String logAction) {
		return StatReporter.getInstance().reportAction(logAction);
	}

	/**
	 * 打开地图首页
	 * 
	 * @Title: openMapFramePage
	 */
	public static void openMapFramePage() {
		// Failures from the dispatch are only printed, so the caller gets no signal.
		ComRequest comRequest = new DefaultComRequestFactory().newComRequest("mainmap", "DISPATCH");
		ComParams comParams = new ComBaseParams();
		comParams.setTargetParameter("map_frame_page");
		comRequest.setParams(comParams);

		try {
			ComponentManager.getComponentManager().dispatch(comRequest);
		} catch (ComException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 打开web页面
	 * 
	 * @Title: openPromoteWebPage
	 */
	public static void openPromoteWebPage(String url) {
		ComRequest comRequest = new DefaultComRequestFactory().newComRequest("mainmap", "DISPATCH");
		ComParams comParams = new ComBaseParams();
		comParams.setTargetParameter("promote_web_page");
		// The page address travels as the base parameter "url" to the promote_web_page target.
		comParams.putBaseParameter("url", url);
		comRequest.setParams(comParams);
		try {
			ComponentManager.getComponentManager().dispatch(comRequest);
		} catch (ComException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 二进制转十六进制所用字符
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };

}
