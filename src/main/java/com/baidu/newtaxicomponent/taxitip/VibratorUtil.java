/*
 * Vibrates the device for the given milliseconds, printing and swallowing any exception thrown on
 * the way.
 */
package com.baidu.newtaxicomponent.taxitip;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {

	public static void vibrate(Context context, int duration) {
		try {
			Vibrator vibrator = (Vibrator) context.getSystemService(
					Context.VIBRATOR_SERVICE);
			vibrator.vibrate(duration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
