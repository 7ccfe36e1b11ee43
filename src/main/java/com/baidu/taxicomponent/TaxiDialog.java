/*
 * A modal info dialog with a title, a message and one OK button, inflated from
 * R.layout.taxi_dialog and sized to three quarters of the screen width. Both constructors build
 * the view only when the activity is non-null; otherwise the view fields stay null and the setters
 * below do nothing. It cannot be cancelled by the back key or an outside touch, so the OK button
 * is the way out. That button dismisses by default until setOkListener replaces its handler.
 */
package com.baidu.taxicomponent;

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

public class TaxiDialog extends Dialog {
	private TextView titleView;
	private TextView infoView;
	private Button okButton;

	public TaxiDialog(Activity activity, int titleResId, int infoResId) {
		super(activity, 0);
		if (activity != null) {
			String title = activity.getString(titleResId);
			String info = activity.getString(infoResId);
			initView(activity, title, info);
		}
	}
	
	public TaxiDialog(Activity activity, String title, String info) {
		super(activity, 0);
		if (activity != null) {
			initView(activity, title, info);
		}
	}
	
	private void initView(Activity activity, String title, String info) {
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);
        // Cloned in the activity so inflation uses that activity's context and theme.
        LayoutInflater inflater = getLayoutInflater().cloneInContext(activity);
        View dialogView = inflater.inflate(R.layout.taxi_dialog, null);
        setContentView(dialogView);
        // 调整dialog背景大小
		WindowManager wm = activity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Example: a 720 px wide display gives a 540 px wide dialog.
		lp.width = (int)(display.getWidth() * 0.75);
		dialogWindow.setAttributes(lp);
        
        titleView = (TextView) dialogView.findViewById(R.id.taxi_dialog_title_textview);
        infoView = (TextView) dialogView.findViewById(R.id.taxi_dialog_info_textview);
        okButton = (Button) dialogView.findViewById(R.id.taxi_dialog_ok_button);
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
     * Replaces the default dismissing handler rather than adding to it, so the new listener must
     * dismiss the dialog itself if it should close; a null listener is ignored.
     */
    public void setOkListener(View.OnClickListener listener) {
    	if (listener != null) {
    		if (okButton != null) {
    			okButton.setOnClickListener(listener);
    		}
    	}
    }
    
    @Override
	public void setTitle(int strResId) {
		String title = APIProxy.res().getString(strResId);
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
