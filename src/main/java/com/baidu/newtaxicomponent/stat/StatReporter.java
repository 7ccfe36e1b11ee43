/*
 * Sends one statistics hit per user action. reportAction fills a shared parameter set with common
 * app and device fields, type 1200 and the action code, then sends it over HTTP while ignoring the
 * response. Afterwards it replaces the set with a fresh empty one. The parameter set is static,
 * and getInstance creates it when it is missing.
 */
package com.baidu.newtaxicomponent.stat;

import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.http.JsonResponseHandler;
import com.baidu.newtaxicomponent.http.RequestParams;
import com.baidu.platform.comapi.util.SysOSAPIv2;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类说明：统计信息上报
 */
public class StatReporter {

	/** 待发送日志参数 */
	private static RequestParams pendingParams = null;

	/** 单例对象 */
	private static StatReporter instance = null;

	/**
	 * 禁止外部实例化
	 */
	private StatReporter() {

	}

	/**
	 * 获取操作实例
	 * 
	 * @Title: getInstance
	 * @return
	 */
	public static StatReporter getInstance() {

		if (instance == null) {
			instance = new StatReporter();
		}
		if (pendingParams == null) {
			pendingParams = new RequestParams();
		}
		return instance;
	}

	/**
	 * 记录用户操作
	 * 
	 * @param strAction
	 *            操作项代码
	 * @return 始终返回true
	 */
	public boolean reportAction(String strAction) {
		if (pendingParams != null) {
			addCommonParams(pendingParams);

			// 统计类型
			pendingParams.put("type", String.valueOf(1200));
			// 统计操作项代码
			pendingParams.put("da_src", strAction);
		}

		// sendStat has already handed the current RequestParams object to the client; resetParams
		// then swaps in a new object rather than clearing the one being sent.
		sendStat();
		resetParams();
		// The result is true whether or not the request succeeds.
		return true;
	}

	/**
	 * 重置参数
	 */
	private void resetParams() {
		pendingParams = null;
		pendingParams = new RequestParams();
	}

	/**
	 * 发送统计信息
	 */
	private void sendStat() {

		// Both callbacks only defer to the base handler, so neither success nor failure is acted
		// on here.
		JsonResponseHandler logJsonHttpResponseHandler = new JsonResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(Throwable error, JSONArray errorResponse) {
				super.onFailure(error, errorResponse);
			}

		};

		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.send("http://stats.example/stat.gif?", pendingParams, logJsonHttpResponseHandler);
	}

	/**
	 * 添加公共参数
	 * 
	 * @param params
	 *            参数
	 */
	private void addCommonParams(RequestParams params) {
		// The version, OS, channel and cuid fields come from SysOSAPIv2, and cityid comes from the
		// current TaxiUserInfo.
		SysOSAPIv2 sysOSAPIv2 = SysOSAPIv2.getInstance();
		// 应用标识
		params.put("pd", "map");
		// 平台：android
		params.put("os", "android");
		// 版本号
		params.put("sv", sysOSAPIv2.getVersionName());
		// 操作系统版本号
		params.put("ov", sysOSAPIv2.getOSVersion());
		// 渠道号
		params.put("channel", sysOSAPIv2.getChannel());
		// Cuid
		params.put("cuid", sysOSAPIv2.getCuid());
		// Current City Id
		params.put("cityid", TaxiUserInfo.getInstance().getCityId());

	}

}
