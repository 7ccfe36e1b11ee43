/*
 * Shows a modal, non-cancelable dialog with an error text and a tappable service phone number.
 * showBanedTip builds it from a CheatInfo and shows it in one step. The constructor inflates the
 * layout, sizes the window and gives OK a dismiss-only handler, which setOkListener can replace.
 * Tapping the phone line opens the dialer with that number when it is non-empty.
 */
package com.baidu.newtaxicomponent.taxitip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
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
import com.baidu.newtaxicomponent.models.CheatInfo;
import com.baidu.taxicomponent.R;

public class TaxiBanedTipDialog extends Dialog {
	private TextView errTextView;
	private TextView servicePhoneTextView;
	private Button okButton;
	
	/**
	 * Kept for the phone click handler. A null or empty number makes a tap only write a log line.
	 */
	private String servicePhone = "";
	
	public static void showBanedTip(Activity activity, CheatInfo cheatInfo, View.OnClickListener listener) {
		if (activity != null && cheatInfo != null) {
			String errText = cheatInfo.getErrText();
			String servicePhone = cheatInfo.getServicePhone();
			TaxiBanedTipDialog taxiBanedTipDialog = new TaxiBanedTipDialog(activity, errText, servicePhone);
			taxiBanedTipDialog.setOkListener(listener);
			taxiBanedTipDialog.show();
		}
	}
	
	public TaxiBanedTipDialog(Activity activity, String errText, String servicePhone) {
		// Theme 0 selects the default dialog theme.
		super(activity, 0);
		
		// With a null activity no views are built, so okButton stays null and setOkListener does
		// nothing.
		if (activity != null) {
			initView(activity, errText, servicePhone);
		}
	}
	
	private void initView(Activity activity, String errText, String servicePhone) {
		// Must come before setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		
		LayoutInflater factory = getLayoutInflater().cloneInContext(activity);
		View root = factory.inflate(R.layout.new_taxi_baned_tip_dialog, null);
		setContentView(root);
		
		WindowManager manager = activity.getWindowManager();
    	Display display = manager.getDefaultDisplay();
    	
    	Window window = getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        p.gravity = Gravity.CENTER;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width is 85% of the display; a 1080-pixel-wide display gives 918 pixels. Height wraps
        // the content.
        p.width = (int)(display.getWidth() * 0.85);
        
        window.setAttributes(p);
		
        errTextView = (TextView) root.findViewById(R.id.taxi_dialog_baned_err_text_textview);
        servicePhoneTextView = (TextView) root.findViewById(R.id.taxi_dialog_service_phone_textview);
        okButton = (Button) root.findViewById(R.id.taxi_dialog_ok_button);
        
        
        okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        
        errTextView.setText(errText);
        String serviceNumberHeader = APIProxy.res().getString(R.string.taxi_service_phone);
        // The shown text is the resource header, a space, then the number.
        servicePhoneTextView.setText(serviceNumberHeader + " " + servicePhone);
        this.servicePhone = servicePhone;
        servicePhoneTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (TaxiBanedTipDialog.this.servicePhone != null && TaxiBanedTipDialog.this.servicePhone.length() > 0) {
					Intent intent=new Intent(Intent.ACTION_DIAL, 
							Uri.parse("tel:" + TaxiBanedTipDialog.this.servicePhone));
					// Starts the dialer from the base activity given by the resource proxy, not
					// from the activity passed in.
					APIProxy.res().getBaseActivity().startActivity(intent);
				} else {
					Log.i("TaxiBanedTipDialog", "driver tel is empty");
				}
			}
		});
        
	}
	
	/**
	 * Replaces the default OK handler so the caller's listener runs first and the dialog then
	 * dismisses. A null listener keeps the dismiss-only behaviour.
	 */
	public void setOkListener(final View.OnClickListener listener) {
		if (listener != null && okButton != null) {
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
