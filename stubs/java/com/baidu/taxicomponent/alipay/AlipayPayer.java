// Stand-in for the Alipay payment SDK: it charges nothing and always answers unpaid (6001, user cancelled).
package com.baidu.taxicomponent.alipay;

import android.app.Activity;
import android.os.Handler;

public class AlipayPayer {

    public static AlipayPayer getInstance(Activity activity) {
        return new AlipayPayer();
    }

    public boolean pay(Handler handler, String money) {
        handler.obtainMessage(1, "resultStatus={6001};memo={用户中途取消};result={}").sendToTarget();
        return true;
    }
}
