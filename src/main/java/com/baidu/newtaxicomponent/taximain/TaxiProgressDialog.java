/*
 * A centered loading dialog with a message line. When a toast tip is set, the back key is
 * intercepted: a press shows the tip and is consumed, and a second press within two seconds passes
 * through to the dialog's normal back handling.
 */
package com.baidu.newtaxicomponent.taximain;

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
    private String toastTip; // 按返回键时提示的文字
    /**
     * Starts at zero, so the first back press always counts as more than two seconds after the
     * last one.
     */
    private long lastBackPressTime = 0; // 最后一次按了返回键的时间

    public TaxiProgressDialog(final Context context) {
        super(context, R.style.taxi_theme_comm_progressdlg);
        toastTip = null;

        // 使用传入的context加载布局
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with an inflater bound to the context passed in.
        inflater = inflater.cloneInContext(context);

        View view = inflater
                .inflate(R.layout.new_taxi_loading, null);
        messageView = (TextView) view
                .findViewById(R.id.taxi_loadingdialog_message_textview);
        android.view.WindowManager.LayoutParams param = getWindow()
                .getAttributes();
        param.gravity = Gravity.CENTER;

        setContentView(view);
        setOnKeyListener(keyListener);
    }

    /**
     * 设置收到返回键时的提示
     */
    public void setToastTip(String toastTip) {
        this.toastTip = toastTip;
    }

    public void setMessage(String message) {
        if (messageView != null) {
            // A null message is shown as empty text.
            if (message == null) {
                message = "";
            }
            messageView.setText(message);
        }
    }

    /**
     * 返回键监听，设置了提示时拦截返回键并Toast提示
     */
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // 收到返回键时,弹出提示
            if (toastTip != null && keyCode == KeyEvent.KEYCODE_BACK) {
                long currentPressedBackTime = System.currentTimeMillis();
                // Example: a press at 10000 ms is consumed and recorded. A press at 11500, 1500 ms
                // later, returns false and the dialog handles back. A press at 12500 instead would
                // be consumed again.
                long durationLastBackPressTime = currentPressedBackTime
                        - lastBackPressTime;
                // 2秒内再次按返回键时不再拦截
                if (durationLastBackPressTime >= 2000) {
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
}
