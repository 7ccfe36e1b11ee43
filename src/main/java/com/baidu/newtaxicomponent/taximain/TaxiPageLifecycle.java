package com.baidu.newtaxicomponent.taximain;

import android.os.Bundle;

public interface TaxiPageLifecycle {
    /**
     * Returning true tells the caller the back press was handled.
     */
    public boolean handleBack(Bundle args);
    public void getEndAddr();
    public void isServiceEnabled();
    public void getOrderType();
    public void getUserTel();
    public int getPassBduss();
}
