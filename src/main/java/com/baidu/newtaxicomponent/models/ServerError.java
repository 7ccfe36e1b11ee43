/*
 * Wraps a server error code and message parsed from a response. It also maps known numeric codes
 * to Chinese user-facing messages for SMS sending, SMS verification and taxi lookup, and routes
 * cheat-related codes to listener callbacks. errno starts at -10000, the same fallback fromJson
 * uses when the key cannot be read.
 */
package com.baidu.newtaxicomponent.models;

import android.util.Log;

import com.baidu.newtaxicomponent.TaxiOrderListener;

import org.json.JSONObject;

public class ServerError extends JsonHelper {

	private int errno = -10000;
	private String errmsg = "";

	/**
	 * Codes without a case return an empty string. For example, -201 gives the "try again in 60
	 * seconds" message, while -202 gives "".
	 */
	public static String getSmsSendErrorMessage(int errorNo) {
		String errString = "";
		switch (errorNo) {
		case -200:
			errString = "验证短信发送失败，请稍后重试";
			break;
		case -101:
		case -103:
		case -104:
		case -100:
			errString = "短信服务出现故障";
			break;
		case -201:
			errString = "短信发送太频繁，请60秒后再试";
			break;
		default:
			break;
		}
		return errString;
	}

	/**
	 * Uses the same empty-string default. Here -101 and -103 share the service-fault text that the
	 * send mapper also uses for -100 and -104.
	 */
	public static String getSmsVerifyErrorMessage(int errorNo) {
		String errString = "";
		switch (errorNo) {
		case -104:
		case -100:
			errString = "短信验证出现问题，请稍后重试";
			break;
		case -103:
		case -101:
			errString = "短信服务出现故障";
			break;
		case -203:
			errString = "手机号验证失败，请重新获取验证码";
			break;
		case -204:
			errString = "无效的手机号";
			break;
		default:
			break;
		}
		return errString;
	}

	/**
	 * -701 is reported as a ban and -700 as a warning. Other codes, or a null
	 * listener or cheatInfo, do nothing.
	 */
	public static void dispatchCheatError(int errorNo,
			TaxiOrderListener listener, CheatInfo cheatInfo) {
		if (listener == null || cheatInfo == null) {
			return;
		}

		switch (errorNo) {
		case -701:
			listener.onBanned(cheatInfo);
			break;
		case -700:
			listener.onWarned(cheatInfo);
			break;
		default:
			break;
		}
	}

	/**
	 * Unlike the SMS mappers, this never returns an empty string. Every code except -105 gets the
	 * generic "try again later" message, and -105 says the current city does not support taxi
	 * ordering.
	 */
	public static String getTaxiOrderErrorMessage(int errorNo) {
		String errString = "获取出租车信息失败，请稍候重试";
		switch (errorNo) {
		case -105:
			errString = "当前城市不支持打车";
			break;
		default:
			break;
		}
		return errString;
	}

	public static String getNetworkErrorMessage() {
		return "网络异常，请稍候重试";
	}

	public int getErrno() {
		return errno;
	}

	public void setErrno(int errno) {
		this.errno = errno;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}

	/**
	 * No try/catch is needed because both reads go through the defaulting helpers: errno falls
	 * back to -10000 and errmsg to "" when they cannot be read.
	 */
	public static ServerError fromJson(JSONObject jsonObject) {
		ServerError serverError = null;
		if (jsonObject == null) {
			Log.e("ServerError",
					"ServerError createFormJSON jsonObject is null");
			return null;
		}

		serverError = new ServerError();
		int errno = getIntOrDefault(jsonObject, "errno", -10000);
		serverError.setErrno(errno);

		String errmsg = getStringOrDefault(jsonObject, "errmsg", "");
		serverError.setErrmsg(errmsg);

		return serverError;
	}
}
