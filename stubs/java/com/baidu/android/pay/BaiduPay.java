// Stand-in for the pay SDK: no payment is made; every order answers unpaid.
package com.baidu.android.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class BaiduPay {
    /** The SDK's "payment cancelled" code. */
    private static final int RESULT_CANCELLED = 2;
    private static final BaiduPay INSTANCE = new BaiduPay();

    public static BaiduPay getInstance() {
        return INSTANCE;
    }

    public void doPay(Activity activity, String orderInfo, final PayCallBack callBack, Map<String, String> ext) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onPayResult(RESULT_CANCELLED, "unpaid");
            }
        });
    }
}
