package com.baidu.taxipassenger.jni.security;

import com.baidu.taxipassenger.jni.nativeif.JNISecurity;

/**
 * 安全相关
 */
public class SecurityTokens {

	/**
	 * 生成DacheToken
	 * @param prefix 前缀
	 * @param timestamp 时间戳
	 * @return 返回生成的Token值
	 */
	public static String createDacheToken(String prefix, String timestamp) {
		// Delegates to native code unchanged; prefix and timestamp are not checked or altered
		// here.
		return JNISecurity.generateDacheToken(prefix, timestamp);
	}
	
	/**
	 * 生成表单后缀 
	 * @return  返回生成的后缀
	 */
	public static String createPostfixKey() {
		// Nothing is cached, so every call goes through native code again.
		return JNISecurity.generatePostfixKey();
	}

}
