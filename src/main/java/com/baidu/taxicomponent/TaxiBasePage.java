/*
 * A page base that reports every resume and pause to the TaxiStateManager singleton, after the
 * framework's own handling, and asks for a fixed portrait orientation by default.
 */
package com.baidu.taxicomponent;

import android.content.pm.ActivityInfo;

import com.baidu.mapframework.app.fpstack.ComBasePage;
import com.baidu.taxicomponent.state.TaxiStateManager;

public class TaxiBasePage extends ComBasePage {
    @Override
    public void onResume() {
        super.onResume();

        TaxiStateManager.getInstance().onPageEnter(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        TaxiStateManager.getInstance().onPageLeave(this);
    }


    public boolean shouldOverrideRequestedOrientation() {
        return true;
    }

    public int getDefaultRequestedOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
