/*
 * Builds and shows a dialog with no title that the back key cannot dismiss, centred on screen. It
 * carries an error text and a tappable service-phone line, both taken from a CheatInfo. The static
 * show method constructs the dialog, attaches the caller's OK listener and then displays it. The
 * constructor inflates and wires the views only for a non-null activity, so without one
 * setOkClickListener does nothing because okButton stays null. Tapping the phone line opens the
 * dialer with the stored number. The OK button dismisses the dialog, first running the caller's
 * listener when one was set.
 */
package com.baidu.taxicomponent.taxitip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.model.CheatInfo;

public class TaxiBanedTipDialog extends Dialog {
    private TextView errTextView;
    private TextView servicePhoneView;
    private Button okButton;
    /**
     * Starts empty and is replaced in setupViews; the phone click handler reads this field and
     * stops early when it is null or empty.
     */
    private String servicePhone = "";

    public TaxiBanedTipDialog(Activity context, String errText, String servicePhone) {
        super(context, 0);
        // With a null activity no views are built, so the dialog has no content and okButton stays
        // null.
        if (null != context) {
            setupViews(context, errText, servicePhone);
        }
    }

    public static void show(Activity ctx, CheatInfo cheatInfo, View.OnClickListener listener) {
        if (null != ctx && null != cheatInfo) {
            String errText = cheatInfo.getErrText();
            String servicePhone = cheatInfo.getServicePhone();
            TaxiBanedTipDialog taxiBanedTipDialog = new TaxiBanedTipDialog(ctx,
                    errText, servicePhone);
            // Must run after construction, because it replaces the dismiss-only OK handler that
            // setupViews installs; a null listener leaves that handler in place.
            taxiBanedTipDialog.setOkClickListener(listener);
            taxiBanedTipDialog.show();
        }
    }

    private void setupViews(Activity context, String errText, String servicePhone) {
        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and outside taps cannot close the dialog, so the OK button is the only way
        // out.
        setCancelable(false);
        View view = getLayoutInflater().cloneInContext(context).inflate(
                R.layout.taxi_baned_tip_dialog, null);
        setContentView(view);

        WindowManager windowManager = context.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Window updateDialogWindow = getWindow();
        WindowManager.LayoutParams lp = updateDialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width is 85 percent of the display width and the height wraps the content; for
        // example, a 1080 px wide display gives a 918 px wide dialog.
        lp.width = (int) (display.getWidth() * 0.85);
        updateDialogWindow.setAttributes(lp);
        errTextView = (TextView) view.findViewById(R.id.taxi_dialog_baned_err_text_textview);
        servicePhoneView = (TextView) view.findViewById(R.id.taxi_dialog_service_phone_textview);
        okButton = (Button) view.findViewById(R.id.taxi_dialog_ok_button);
        // This default handler only dismisses; setOkClickListener swaps it for one that also calls
        // the caller's listener.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        errTextView.setText(errText);
        String servicePhoneLabel = APIProxy.res().getString(R.string.taxi_service_phone);
        // Shows the label from the string resource, then a space, then the number.
        servicePhoneView.setText(servicePhoneLabel + " " + servicePhone);
        this.servicePhone = servicePhone;
        servicePhoneView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null == TaxiBanedTipDialog.this.servicePhone
                        || TaxiBanedTipDialog.this.servicePhone.length() <= 0) {
                    Log.i("TaxiBanedTipDialog", "driver tel is empty");
                    return;
                }
                // The dial action opens the dialer with the number filled in without placing the
                // call, and it is started from the base activity that APIProxy returns.
                Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:"
                        + TaxiBanedTipDialog.this.servicePhone));
                APIProxy.res().getBaseActivity().startActivity(intent);
            }
        });
    }

    /**
     * Replaces the OK handler so that it runs the given listener and then dismisses; this does
     * nothing when the listener is null or the views were never set up.
     */
    public void setOkClickListener(final View.OnClickListener listener) {
        if (null != listener && null != okButton) {
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                    dismiss();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }
}
