// Stand-in for the host map app: its device and build identity.
package com.baidu.platform.comapi.util;

import android.os.Build;

public class SysOSAPIv2 {
    private static final SysOSAPIv2 INSTANCE = new SysOSAPIv2();

    public static SysOSAPIv2 getInstance() {
        return INSTANCE;
    }

    public String getVersionName() {
        return "8.2.0";
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getChannel() {
        return "1000";
    }

    public String getCuid() {
        return "6E2F1C0A9B8D7E6F5A4B3C2D1E0F9A8B|0";
    }
}
