/*
 * Shows toasts from any thread by posting messages to one main-looper Handler. showShortToast and
 * showLongToast send codes 1001 and 1002 with the text, and the handler turns them into short or
 * long toasts using APP_CONTEXT.
 */
package com.baidu.newtaxicomponent.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.newtaxicomponent.TaxiConsts;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 类说明： Toast消息处理
 */
public class ToastHelper implements TaxiConsts {

	/**
	 * 线程池
	 */
	protected static Executor executor = Executors.newSingleThreadExecutor();

	private static Handler toastHandler;

	/**
	 * 获取Toast消息处理器
	 * 
	 * @Title: getToastHandler
	 * @return
	 */
	public static Handler getToastHandler() {
		// Created on first use and bound to the main looper, so handleMessage runs on the UI
		// thread whichever thread posts.
		if (toastHandler == null) {
			toastHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// 短时Toast
					case 1001:
						Toast.makeText(APP_CONTEXT, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
					// 长时Toast
					case 1002:
						Toast.makeText(APP_CONTEXT, msg.obj.toString(), Toast.LENGTH_LONG).show();
						break;
					// Other message codes are ignored.
					default:
						break;
					}
				}
			};
		}
		return toastHandler;
	}

	/**
	 * 显示短时Toast消息
	 * 
	 * @Title: showShortToast
	 * @param message
	 *            消息内容
	 */
	public static void showShortToast(String message) {
		// Null or empty text is dropped without posting a message.
		if (!TextUtils.isEmpty(message)) {
			Message msg = getToastHandler().obtainMessage(1001, message);
			msg.sendToTarget();
		}
	}

	/**
	 * 显示长时Toast消息
	 * 
	 * @Title: showLongToast
	 * @param message
	 *            消息内容
	 */
	public static void showLongToast(String message) {
		if (!TextUtils.isEmpty(message)) {
			Message msg = getToastHandler().obtainMessage(1002, message);
			msg.sendToTarget();
		}
	}

}
