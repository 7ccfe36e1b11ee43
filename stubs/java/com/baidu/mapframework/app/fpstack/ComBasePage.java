// Stand-in for the host map app: the base of the pages in its page stack.
package com.baidu.mapframework.app.fpstack;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

public class ComBasePage extends Fragment {
    private boolean navigateBack;
    private Bundle backwardArguments;

    /** True once the page is shown again after the page above it went back. */
    public boolean isNavigateBack() {
        return navigateBack;
    }

    /** The bundle the page above handed to goBack(Bundle), or null. */
    public Bundle getBackwardArguments() {
        return backwardArguments;
    }

    /** True when the page handled Back itself. */
    public boolean onBackPressed() {
        return false;
    }

    public boolean shouldOverrideRequestedOrientation() {
        return false;
    }

    public int getDefaultRequestedOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /** The fragment library wraps each page view in a frame; unwrapping it lets a page hand out its kept view again. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getView() != null && getView().getClass().getSimpleName().equals("NoSaveStateFrameLayout")) {
            ((ViewGroup) getView()).removeAllViews();
        }
    }

    /** Host-side: called by the page stack before the page is shown again. */
    public void onReturn(Bundle backwardArguments) {
        navigateBack = true;
        this.backwardArguments = backwardArguments;
    }
}
