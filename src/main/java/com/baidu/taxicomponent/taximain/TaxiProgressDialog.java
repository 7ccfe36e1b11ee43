/*
 * Shows a centered loading dialog with a message, using the component's progress dialog style.
 * When a toast tip is set, a back key press is consumed and the tip is toasted. A press less than
 * two seconds after the last consumed one is instead passed on to normal handling.
 */
package com.baidu.taxicomponent.taximain;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.R;

public class TaxiProgressDialog extends Dialog {

    private TextView messageView;

    public TaxiProgressDialog(Context context) {
        super(context, R.style.taxi_theme_comm_progressdlg);
        LayoutInflater inflater = LayoutInflater.from(context)
                .cloneInContext(context);
        View view = inflater.inflate(R.layout.taxi_loading, null);
        messageView = (TextView) view
                .findViewById(R.id.taxi_loadingdialog_message_textview);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        setContentView(view);
        setOnKeyListener(backKeyListener);
    }

    // 设置提示后，两秒内第一次按返回键只显示提示并拦截
    private String toastTip = null;
    /**
     * Starts at 0, so the first back press is far enough from it to be consumed.
     */
    private long lastBackPressTime = 0;

    public void setToastTip(String toastTip) {
        this.toastTip = toastTip;
    }

    DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
            if (toastTip != null && keyCode == KeyEvent.KEYCODE_BACK) {
                long currentPressedBackTime = System.currentTimeMillis();
                // Example: after a press consumed at t, a press at t+1500 returns false, while one
                // at t+2500 is consumed and resets the time.
                if ((currentPressedBackTime - lastBackPressTime) >= 2000) {
                    lastBackPressTime = currentPressedBackTime;
                    // An empty tip still consumes the press but shows no toast.
                    if (toastTip != null && toastTip.length() > 0) {
                        APIProxy.res().toast(toastTip);
                    }
                    return true;
                }
            }
            return false;
        }
    };

    public void setMessage(String message) {
        if (messageView != null) {
            // Null clears the message text rather than being passed to setText.
            if (message == null) {
                message = "";
            }

            messageView.setText(message);
        }
    }
}
