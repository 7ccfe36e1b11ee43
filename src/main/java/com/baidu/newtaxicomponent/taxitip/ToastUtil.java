/*
 * Shows toasts that use a custom layout and sit centred on screen. The string and resource helpers
 * check the activity for null, default to a long duration and delegate to showToastWithDuration.
 * That method inflates the layout through the resource proxy, sets the text and shows the toast;
 * any exception is printed and no toast appears.
 */
package com.baidu.newtaxicomponent.taxitip;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.R;

public class ToastUtil {

	
	public static void showToast(Activity activity, String text) {
		if (activity != null) {
			showToastWithDuration(activity, text, Toast.LENGTH_LONG);
		}
	}
	
	public static void showToastRes(Activity activity, int res) {
		if (activity != null) {
			// The text comes from the activity's own resources, while the layout comes from the
			// proxy.
			String text = activity.getString(res);
			showToast(activity, text);
		}
	}
	
	public static void showToastWithDuration(Activity activity, String text, int duration) {
		try {
			LayoutInflater factory = APIProxy.res().getInflater();
			View root = factory.inflate(R.layout.new_taxi_toast, null);
			TextView infoTextView = (TextView) root.findViewById(R.id.taxi_toast_info_textview);
			infoTextView.setText(text);
			
			Toast toast = new Toast(activity);
			toast.setDuration(duration);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setView(root);
			toast.show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
