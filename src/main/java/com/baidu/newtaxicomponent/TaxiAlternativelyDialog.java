/*
 * A Dialog subclass whose title can be set by resource id, resolved through the APIProxy resource
 * lookup; a null title hides the title view instead of showing empty text.
 */
package com.baidu.newtaxicomponent;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;

public class TaxiAlternativelyDialog extends Dialog {
    private TextView titleView;

    protected TaxiAlternativelyDialog(Context context) {
        super(context);
    }

    @Override
    public void setTitle(int titleResId) {
        String title = APIProxy.res().getString(titleResId);
        setTitleText(title);
    }

    /**
     * Acts only when titleView is non-null. A non-null title is shown and made VISIBLE, while null
     * sets it GONE and leaves the old text in place.
     */
    public void setTitleText(String title) {
        if (titleView != null) {
            if (title != null) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

}
