/*
 * Shows toasts from any thread by posting messages to a Handler bound to the main looper. Message
 * code 1001 shows a short toast and 1002 a long one, with the text carried in obj. Empty or null
 * text is dropped before any message is created.
 */
package com.baidu.taxicomponent.state.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.taxicomponent.TaxiManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ToastUtils implements TaxiManager {

    protected static Executor executor = Executors.newSingleThreadExecutor();
    private static Handler handler;

    /**
     * The Handler is created on first use. Any other message code falls through the switch and
     * shows nothing.
     */
    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1001:
                            Toast.makeText(APP_CONTEXT, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            break;
                        case 1002:
                            Toast.makeText(APP_CONTEXT, msg.obj.toString(), Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            };
        }
        return handler;
    }

    public static void showShortToast(String message) {
        if (!TextUtils.isEmpty(message)) {
            Message msg = getHandler().obtainMessage(1001, message);
            msg.sendToTarget();
        }
    }

    public static void showLongToast(String message) {
        if (!TextUtils.isEmpty(message)) {
            Message msg = getHandler().obtainMessage(1002, message);
            msg.sendToTarget();
        }
    }
}
