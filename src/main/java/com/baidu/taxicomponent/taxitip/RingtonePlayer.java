/*
 * Plays the device's default notification sound once through the platform ringtone manager; a null
 * ringtone or any other exception ends in the catch block, which only prints the stack trace.
 */
package com.baidu.taxicomponent.taxitip;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class RingtonePlayer {
    public static void playDefaultRingtone(Context ctx) {
        try {
            Uri notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(ctx, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
