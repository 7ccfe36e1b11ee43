// Stand-in for the security service that the native security library talks to: the upload sends nothing.
package com.baidu.taxipassenger.jni.security;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 应用签名相关
 */
public class SignatureHelper {

	/**
	 * 获取应用签名证书的字节
	 */
	@SuppressWarnings("deprecation")
	public static byte[] getSignature(Activity activity) throws PackageManager.NameNotFoundException {
		return activity.getPackageManager().getPackageInfo(activity.getPackageName(),
				PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
	}

	/**
	 * The code names no endpoint for the signature upload, so nothing is sent.
	 */
	public static void upload(Bundle bundle) {
	}
}
