/*
 * Downloads an image over HTTP through one shared client and writes the bytes to a local file,
 * then reports the file path, or an error code of 0, through the caller's ResponseCallback. The
 * file is named by TaxiHelper.md5Hex of the url. buildFilePath places it on external storage when
 * that is mounted, and in the app cache directory otherwise.
 */
package com.baidu.taxicomponent.image;

import android.os.Environment;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.api.ResponseCallback;
import com.baidu.taxicomponent.util.SdCardUtils;
import com.baidu.taxicomponent.http.AsyncHttpClient;
import com.baidu.taxicomponent.http.BinaryHttpResponseHandler;
import com.baidu.taxicomponent.state.util.FileUtils;
import com.baidu.taxicomponent.state.util.TaxiHelper;

/**
 * 加载网络图片
 */
public class ImageLoader {

	/**
	 * Static, so every loadImage call goes through the same client instance.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	
	public static class ImageInfo{
		public String path = "";  //加载到本地的图片存放路径
	}
	
	/**
	 * 从网络加载图片，自动判断是否存放到SD卡
	 * @param url 图片url
	 * @param handleData 回调函数
	 */
	public static void loadImage(final String url, final ResponseCallback<ImageInfo> handleData){
		BinaryHttpResponseHandler binaryHttpResponseHandler = new BinaryHttpResponseHandler(){
			// Set at the top of onSuccess, so onFinish reports an error only when onSuccess never
			// ran; a failed save already reports onError(0) itself.
			private boolean handled = false;
			@Override
			public void onSuccess(byte[] binaryData) {
				super.onSuccess(binaryData);
				handled = true;
				
				String fileName = TaxiHelper.md5Hex(url);
				String filePath = buildFilePath(fileName);
				boolean isSuccess  = FileUtils.saveBytes(filePath , binaryData);
				if(isSuccess){
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.path = filePath;
					handleData.onSuccess(imageInfo);
				}else{
					handleData.onError(0);
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				if(!handled){
					handleData.onError(0);
				}
			}
		};
		
		httpClient.get(url, binaryHttpResponseHandler);
	}
	
	/**
	 * 根据文件全名 ，生成文件路径(接SD卡根目录下)
	 */
	public static String buildFilePath(String fileName) {
		
		String  fileFullName = "";
		// Example: with external storage at /sdcard and name abc, the path is /sdcard/taxi/abc;
		// when unmounted it is the cache dir path followed by /abc.
		if (SdCardUtils.isSdCardMounted()) {
			String cacheDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			fileFullName = new StringBuilder(cacheDirPath).append("/")
											.append("taxi")
											.append("/")
											.append(fileName).toString();
		} else {
			 fileFullName = new StringBuilder(APIProxy.sys().getApplicationContext().getCacheDir().getAbsolutePath()).append("/")
										  .append(fileName).toString();
		}
		
		return fileFullName;
	}
}
