// Stand-in for the host's navigation SDK: device state checks.
package com.baidu.navisdk.util.common;

import android.content.Context;
import android.media.AudioManager;

public class EnvironmentUtilities {
    public static boolean isCalling(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL;
    }
}
