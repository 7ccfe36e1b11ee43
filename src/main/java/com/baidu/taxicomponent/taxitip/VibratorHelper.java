/*
 * Vibrates the device once for the given milliseconds through the system vibrator service; a null
 * context, a missing service or a refused permission only prints a stack trace.
 */
package com.baidu.taxicomponent.taxitip;

import android.content.Context;
import android.os.Vibrator;

public class VibratorHelper {
    public static void vibrate(Context ctx, int ms) {
        try {
            Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
