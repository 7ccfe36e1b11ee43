/*
 * Plays the device's default notification sound once. Any failure, such as no ringtone being
 * resolved, is printed and swallowed.
 */
package com.baidu.newtaxicomponent.taxitip;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class RingtonePlayer {

	public static void playDefaultRingtone(Context context) {
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
