package com.baidu.newtaxicomponent.util;

import android.util.Log;

import com.baidu.newtaxicomponent.TaxiConsts;

/**
 * 类说明： Log日志工具
 */
public class LogUtil implements TaxiConsts {

	/**
	 * 记录警告日志
	 * 
	 * @Title: warn
	 * @param message
	 *            消息内容
	 */
	public static void warn(String message) {
		// Every level uses the same tag "taxi_com"; filter on it to see this component's output.
		Log.w("taxi_com", message);
	}

	/**
	 * 记录异常日志
	 * 
	 * @Title: error
	 * @param message
	 *            消息内容
	 */
	public static void error(String message) {
		Log.e("taxi_com", message);
	}

}
