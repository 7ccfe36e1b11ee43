/*
 * Builds a centred confirmation dialog with no title bar, shown when a trip ends, with a title
 * line and three buttons. The constructor inflates the layout and sizes the window to a fraction
 * of the screen width. Callers then attach one shared click listener with setButtonListeners and
 * set the title through setTitle or setTitleText.
 */
package com.baidu.taxicomponent;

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

/**
 * 行程结束，确认是否乘车
 *
 */
public class TaxiFinishOrderDialog extends Dialog {
	private static final double WIDTH_RATIO = 0.9; // 对话框水平线与屏幕宽度比例
	private Button gotOnButton;
	private Button driverNoComeButton;
	private Button agreementButton;
	private TextView titleView;

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            : 宿主activity
	 */
	public TaxiFinishOrderDialog(Activity activity) {
		// Theme 0 makes the dialog use the default dialog theme of the activity's context.
		super(activity, 0);
		if (activity != null) {
			initViews(activity);
		}
	}

	private void initViews(Activity activity) {
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// Cloned in the activity's context so the inflated views use that activity's theme and
		// resources.
		LayoutInflater inflater = this.getLayoutInflater().cloneInContext(
				activity);

		View dialogView = inflater.inflate(
				R.layout.taxi_finishorder_dialog_layout, null);
		this.setContentView(dialogView);
		// 可以获取到宽高，屏幕分辨率
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.CENTER; // 居中
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// For example, a 1080 px wide display gives a 972 px wide dialog, while the height follows
		// the content.
		params.width = (int) (display.getWidth() * WIDTH_RATIO);
		window.setAttributes(params);
		titleView = (TextView) dialogView
				.findViewById(R.id.taxi_dialog_title_textview);
		gotOnButton = (Button) dialogView
				.findViewById(R.id.taxi_finishorder_dialog_goton_button);
		driverNoComeButton = (Button) dialogView
				.findViewById(R.id.taxi_finishorder_dialog_driver_nocome_button);
		agreementButton = (Button) dialogView
				.findViewById(R.id.taxi_finishorder_dialog_agreement_button);
	}


	/**
	 * Needs the buttons found in initViews. The shared listener receives the clicked button and
	 * can tell the three apart by view id.
	 */
	public void setButtonListeners(View.OnClickListener listener) {
		gotOnButton.setOnClickListener(listener);
		driverNoComeButton.setOnClickListener(listener);
		agreementButton.setOnClickListener(listener);
	}

	@Override
	public void setTitle(int strResId) {
		String title = getContext().getString(strResId);
		setTitleText(title);
	}

	/**
	 * A null title hides the title view instead of showing empty text.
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
