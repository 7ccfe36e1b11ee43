// Stand-in for the wallet SDK: no wallet account is signed in.
package com.baidu.wallet.api;

public class BaiduWallet {
    private static final BaiduWallet INSTANCE = new BaiduWallet();

    public static BaiduWallet getInstance() {
        return INSTANCE;
    }

    public boolean isLogin() {
        return false;
    }

    public int getLoginType() {
        return 0;
    }

    public String getLoginToken() {
        return null;
    }
}
