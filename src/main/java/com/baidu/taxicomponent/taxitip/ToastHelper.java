/*
 * Shows a toast built from a custom inflated layout and centred on screen. showToast and
 * showToastRes skip a null activity and always use the long duration; showToastRes resolves the
 * string resource first. showToastWithDuration accepts any duration, and any exception from
 * inflating or showing is printed and swallowed.
 */
package com.baidu.taxicomponent.taxitip;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.R;

public class ToastHelper {
    public static void showToast(Activity ctx, String s) {
        if (null != ctx) {
            showToastWithDuration(ctx, s, Toast.LENGTH_LONG);
        }
    }

    public static void showToastRes(Activity ctx, int resId) {
        if (null != ctx) {
            String s = ctx.getString(resId);
            showToast(ctx, s);
        }
    }

    public static void showToastWithDuration(Activity ctx, String s, int duration) {
        try {
            // The layout is inflated through APIProxy's inflater, while the Toast itself is
            // created on the given activity.
            View v = APIProxy.res().getInflater().inflate(R.layout.taxi_toast, null);
            TextView infoTextView = (TextView) v.findViewById(R.id.taxi_toast_info_textview);
            infoTextView.setText(s);
            Toast tp = new Toast(ctx);
            tp.setDuration(duration);
            tp.setGravity(Gravity.CENTER, 0, 0);
            tp.setView(v);
            tp.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
