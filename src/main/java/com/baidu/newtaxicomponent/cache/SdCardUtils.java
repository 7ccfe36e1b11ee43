package com.baidu.newtaxicomponent.cache;

import android.os.Environment;

/**
 * 类说明：SD卡状态
 */
public class SdCardUtils {

	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSdCardFull() {
		return Environment.getExternalStorageDirectory().getUsableSpace() <= 0;
	}
}
