/*
 * Downloads a URL's bytes asynchronously and stores them in the taxi cache folder. The file name
 * is the MD5 hex of the URL, and the saved path goes to the caller's callback. A failed write, or
 * a request that finishes without a stored file, is reported as status code 0.
 */
package com.baidu.newtaxicomponent.cache;

import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.http.BinaryHttpResponseHandler;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.util.FileUtils;
import com.baidu.newtaxicomponent.util.TaxiUtils;

/**
 * 类说明：图片下载工具类
 */
public class ImageDownloader {

	/**
	 * HTTP客户端
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();

	/**
	 * 下载文件
	 *
	 * @param url
	 * @param handleData
	 */
	public static void download(final String url, final ResultCallback<DownloadResult> handleData) {

		BinaryHttpResponseHandler binaryHttpResponseHandler = new BinaryHttpResponseHandler() {

			// Set only after a successful write, so onFinish can tell whether the caller still
			// lacks a result.
			private boolean resultDelivered = false;

			@Override
			public void onSuccess(byte[] fileData) {
				super.onSuccess(fileData);

				// Hashing the URL gives a fixed-length file name, so the same URL always maps to
				// the same cache file and a repeat download overwrites it.
				String fileName = TaxiUtils.md5(url);
				String filePath = TaxiFileStore.getInstance().getTaxiFilePath(fileName);
				boolean success = FileUtils.writeBytes(filePath, fileData);
				if (success) {
					DownloadResult info = new DownloadResult();
					info.filePath = filePath;
					resultDelivered = true;
					handleData.onResult(info);
				} else {
					handleData.onStatusCode(0);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Reports status 0 when the request ends without a result having been delivered.
				if (!resultDelivered) {
					handleData.onStatusCode(0);
				}
			}
		};

		httpClient.send(url, binaryHttpResponseHandler);
	}

	/**
	 * 下载结果
	 */
	public static class DownloadResult {
		public String filePath = "";
	}
}
