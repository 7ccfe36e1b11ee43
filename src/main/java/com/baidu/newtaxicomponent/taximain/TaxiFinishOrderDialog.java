/*
 * Dialog whose title calls route text to its own titleView: setTitle(int) resolves the resource
 * string and passes it to setTitleText, which shows the view for non-null text and hides it for
 * null.
 */
package com.baidu.newtaxicomponent.taximain;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class TaxiFinishOrderDialog extends Dialog {

	private TextView titleView;

	protected TaxiFinishOrderDialog(Context context) {
		super(context);
	}

	@Override
	public void setTitle(int strResid) {

		String title = getContext().getString(strResid);
		setTitleText(title);

	}

	public void setTitleText(String title) {
		// While titleView is unset, title calls change nothing.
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
