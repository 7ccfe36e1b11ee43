// Stand-in for the pay SDK: the payment result callback.
package com.baidu.android.pay;

public interface PayCallBack {
    void onPayResult(int result, String desc);

    boolean isHideLoadingDialog();
}
