// Stand-in for the host map app: its account and device services for components.
package com.baidu.mapframework.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.baidu.components.api.extra.utils.IBaseComConsts;
import com.baidu.mapframework.component.comcore.message.ComResponse;
import com.baidu.mapframework.component.comcore.message.ComResponseHandler;
import com.baidu.platform.comapi.util.SysOSAPIv2;

public class ComAPIManager {
    private static final ComAPIManager INSTANCE = new ComAPIManager();
    private final SettingsAPI settings = new SettingsAPI();
    private final SystemAPI system = new SystemAPI();

    public static ComAPIManager getComAPIManager() {
        return INSTANCE;
    }

    public SettingsAPI getSettingsAPI() {
        return settings;
    }

    public SystemAPI getSystemAPI() {
        return system;
    }

    /** The signed-in account. Sign-in itself (the SMS login page) is the host's and is not run here. */
    public static class SettingsAPI {
        private String bduss;
        private String uid;
        private ComResponseHandler<Object> pendingLogin;

        public String getBDUSS() {
            return bduss;
        }

        public String getUid() {
            return uid;
        }

        public boolean isLogin() {
            return bduss != null;
        }

        /** Opens the sign-in page; the handler is called when sign-in ends. */
        public void goToSmsLogin(ComResponseHandler<Object> handler) {
            pendingLogin = handler;
        }

        /** Host-side hook: the user signs in on the open sign-in page. */
        public void completeLogin(String bduss, String uid) {
            this.bduss = bduss;
            this.uid = uid;
            ComResponseHandler<Object> h = pendingLogin;
            pendingLogin = null;
            if (h != null) {
                h.handleResponse(new ComResponse());
            }
        }

        public void logout() {
            bduss = null;
            uid = null;
        }
    }

    /** Device and build facts; APIProxy.sys() answers from here too. */
    public static class SystemAPI {
        private static Context context() {
            return IBaseComConsts.APP_CONTEXT;
        }

        private static NetworkInfo activeNetwork() {
            return ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        }

        private static DisplayMetrics metrics() {
            return context().getResources().getDisplayMetrics();
        }

        public boolean isNetworkAvailable() {
            NetworkInfo n = activeNetwork();
            return n != null && n.isConnected();
        }

        public String getNetworkType() {
            NetworkInfo n = activeNetwork();
            if (n == null || !n.isConnected()) {
                return "";
            }
            return n.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        }

        public Context getApplicationContext() {
            return context().getApplicationContext();
        }

        public String getCuid() {
            return SysOSAPIv2.getInstance().getCuid();
        }

        public String getChannel() {
            return SysOSAPIv2.getInstance().getChannel();
        }

        public String getAppVersion() {
            return SysOSAPIv2.getInstance().getVersionName();
        }

        public String getOsVersion() {
            return SysOSAPIv2.getInstance().getOSVersion();
        }

        public String getResId() {
            return "01";
        }

        public String getDeviceName() {
            return Build.MODEL;
        }

        public String getOsName() {
            return "android";
        }

        public int getScreenWidth() {
            return metrics().widthPixels;
        }

        public int getScreenHeight() {
            return metrics().heightPixels;
        }

        public int getScreenXDpi() {
            return (int) metrics().xdpi;
        }

        public int getScreenYDpi() {
            return (int) metrics().ydpi;
        }
    }
}
