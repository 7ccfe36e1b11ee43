// Stand-in for the native security library: deterministic tokens derived from the inputs.
package com.baidu.taxipassenger.jni.nativeif;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JNISecurity {

	public static String generateDacheToken(String prefix, String timestamp) {
		return sha1(prefix + ":" + timestamp);
	}

	/** The key appended to the checksum base; a fixed key, as it takes no input. */
	public static String generatePostfixKey() {
		return "taxipostfixkey";
	}

	private static String sha1(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
