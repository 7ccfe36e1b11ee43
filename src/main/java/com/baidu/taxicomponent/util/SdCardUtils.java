/*
 * Reports external storage state. Mounted status comes from RecordStorage, and full means fewer
 * than 1,048,576 usable bytes.
 */
package com.baidu.taxicomponent.util;

import android.os.Environment;

import com.baidu.taxicomponent.taximain.recording.RecordStorage;

/**
 * SD卡状态
 */
public class SdCardUtils {

	public static boolean isSdCardMounted() {
		return RecordStorage.isSdCardMounted();
	}

	/**
	 * Full means less than 1 MB is free.
	 */
	public static boolean isSdCardFull() {
		return Environment.getExternalStorageDirectory().getUsableSpace() < 1024 * 1024;
	}
}
