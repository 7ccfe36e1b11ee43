/*
 * Builds a centered, title-less dialog from a layout holding a title and three buttons, sized to
 * 90 percent of the display width. One click listener is shared by all three buttons, so the
 * caller tells them apart by view. setTitle is routed into the layout's own title view.
 */
package com.baidu.taxicomponent.taximain;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.taxicomponent.R;

public class TaxiFinishOrderDialog extends Dialog {
    private Button goOnButton, driverNoComeButton, agreementButton;
    private TextView titleView;

    public TaxiFinishOrderDialog(Activity activity) {
        super(activity, 0);
        // With a null activity no view is inflated, so the title and buttons stay null.
        if (null != activity) {
            initView(activity);
        }
    }

    private void initView(Activity activity) {
        // The no-title feature has to be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window win = this.getWindow();
        LayoutInflater inflater = getLayoutInflater().cloneInContext(activity);
        View view = inflater.inflate(R.layout.taxi_finishorder_dialog_layout,
                null);
        this.setContentView(view);

        WindowManager wm = (WindowManager) activity.getWindowManager();
        Display disPlay = wm.getDefaultDisplay();
        WindowManager.LayoutParams params = win.getAttributes();
        params.gravity = Gravity.CENTER;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // For a 1080-pixel-wide display this gives 972.
        params.width = (int) (disPlay.getWidth() * 0.9);
        win.setAttributes(params);

        titleView = (TextView) view.findViewById(R.id.taxi_dialog_title_textview);
        goOnButton = (Button) view
                .findViewById(R.id.taxi_finishorder_dialog_goton_button);
        driverNoComeButton = (Button) view
                .findViewById(R.id.taxi_finishorder_dialog_driver_nocome_button);
        agreementButton = (Button) view
                .findViewById(R.id.taxi_finishorder_dialog_agreement_button);

    }

    /**
     * Needs the dialog to have been built with a non-null activity, since the buttons are
     * otherwise null.
     */
    public void setButtonListener(View.OnClickListener listener) {
        goOnButton.setOnClickListener(listener);
        driverNoComeButton.setOnClickListener(listener);
        agreementButton.setOnClickListener(listener);
    }

    @Override
    public void setTitle(int titleId) {
        String title = getContext().getString(titleId);
        setTitleText(title);
    }

    /**
     * A null title hides the title view; any other string, even an empty one, is set and shown.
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
}
