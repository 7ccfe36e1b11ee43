/*
 * Shows a modal, non-cancelable confirm dialog with a title, info text, and OK and Cancel buttons.
 * Its strings come from resource ids through the resource proxy. showOkCancelDialog builds, wires
 * and shows the dialog and returns it, or returns null for a null activity. By default both
 * buttons only dismiss. setOkListener replaces the OK handler so the caller's listener runs before
 * dismissal; Cancel is not changed.
 */
package com.baidu.newtaxicomponent.taxitip;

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

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.R;

public class TaxiOkCancelDialog extends Dialog {
	private TextView titleTextView;
	private TextView infoTextView;
	private Button okButton;
	private Button cancelButton;
	
	public static TaxiOkCancelDialog showOkCancelDialog(Activity activity, int titleRes, int infoRes, View.OnClickListener listener) {
		if (activity == null) {
			return null;
		}
		TaxiOkCancelDialog taxiOkCancelDialog = new TaxiOkCancelDialog(activity, titleRes, infoRes);
		taxiOkCancelDialog.setOkListener(listener);
		taxiOkCancelDialog.show();
		return taxiOkCancelDialog;
	}
	
	public TaxiOkCancelDialog(Activity activity, int titleRes, int infoRes) {
		super(activity, 0);
		
		// With a null activity no views exist, so setTitleText and setOkListener become no-ops.
		if (activity != null) {
			initViewFromIds(activity, titleRes, infoRes);
		}
	}
	
	private void initViewFromIds(Activity activity, int titleRes, int infoRes) {
		String title = APIProxy.res().getString(titleRes);
		String info = APIProxy.res().getString(infoRes);
		
		initView(activity, title, info);
	}
	
	private void initView(Activity activity, String title, String info) {
		// Must come before setContentView; the custom title view stands in for the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		
		LayoutInflater factory = getLayoutInflater().cloneInContext(activity);
		View root = factory.inflate(R.layout.new_taxi_ok_cancel_dialog, null);
		setContentView(root);
		
		WindowManager manager = activity.getWindowManager();
    	Display display = manager.getDefaultDisplay();
    	
    	Window window = getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        p.gravity = Gravity.CENTER;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 85% of display width, e.g. 720 pixels gives 612; height wraps the content.
        p.width = (int)(display.getWidth() * 0.85);
        
        window.setAttributes(p);
		
        titleTextView = (TextView) root.findViewById(R.id.taxi_okcancel_dialog_title_textview);
        infoTextView = (TextView) root.findViewById(R.id.taxi_okcancel_dialog_info_textview);
        cancelButton = (Button) root.findViewById(R.id.taxi_okcancel_dialog_cancel_button);
        okButton = (Button) root.findViewById(R.id.taxi_okcancel_dialog_ok_button);
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        
        titleTextView.setText(title);
        infoTextView.setText(info);
	}
	
	
	@Override
	public void setTitle(int titleRes) {
		String title = APIProxy.res().getString(titleRes);
		setTitleText(title);
	}
	
	public void setTitleText(String text) {
		// Ignored when the views were never built.
		if (titleTextView != null) {
			titleTextView.setText(text);
		}
	}
	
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
	
}
