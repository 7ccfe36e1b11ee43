/*
 * A non-cancelable message dialog with a fixed layout. It inflates new_taxi_dialog, centers it at
 * three quarters of the display width, fills in a title and an info text, and closes from its OK
 * button unless the caller swaps in its own listener. Its views are set up only when the
 * constructor receives a non-null activity.
 */
package com.baidu.newtaxicomponent;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.R;

public class TaxiDialog extends Dialog {
    private TextView titleView;
    private TextView infoView;
    private Button okButton;

    /**
     * Both strings are resolved from the activity's resources here, whereas setTitle(int) resolves
     * through APIProxy.
     */
    public TaxiDialog(Activity context, int titleResId, int infoResId) {
        super(context, 0);
        if (context != null) {
            String title = context.getString(titleResId);
            String info = context.getString(infoResId);
            initView(context, title, info);
        }
    }

    public TaxiDialog(Activity context, String title, String info) {
        super(context, 0);
        if (context != null) {
            initView(context, title, info);
        }
    }

    private void initView(Activity context, String title, String info) {
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither the back key nor an outside touch cancels it; only dismiss() closes it, as the
        // default OK handler does.
        setCancelable(false);
        // Cloning the inflater onto the activity makes the layout inflate with the activity's
        // context and theme.
        LayoutInflater inflater = getLayoutInflater().cloneInContext(context);
        View contentView = inflater.inflate(R.layout.new_taxi_dialog, null);
        setContentView(contentView);
        WindowManager windowManager = context.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width is 75% of the default display width, truncated. A 1080-pixel display gives
        // 810, and a 1081-pixel display also gives 810 (810.75 truncated).
        params.width = (int) (display.getWidth() * 0.75);
        window.setAttributes(params);
        titleView = (TextView) contentView
                .findViewById(R.id.taxi_dialog_title_textview);
        infoView = (TextView) contentView
                .findViewById(R.id.taxi_dialog_info_textview);
        okButton = (Button) contentView.findViewById(R.id.taxi_dialog_ok_button);
        // The default OK action only dismisses; setOkClickListener replaces this handler outright.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        titleView.setText(title);
        infoView.setText(info);
    }

    /**
     * A null listener is ignored and the current handler stays. A new listener takes over
     * entirely, so it must call dismiss itself if the dialog should close.
     */
    public void setOkClickListener(View.OnClickListener okListener) {
        if (okListener != null && okButton != null) {
            okButton.setOnClickListener(okListener);
        }
    }

    @Override
    public void setTitle(int titleResId) {
        String title = APIProxy.res().getString(titleResId);
        setTitleText(title);
    }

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
