/*
 * Dialog with an optional title view: a title given by resource id is resolved to a string and
 * shown, and a null title hides the view.
 */
package com.baidu.newtaxicomponent.taxisetting;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class TaxiFinishReadygoDialog extends Dialog {
	private TextView titleTextview;
	
	@Override
	public void setTitle(int resId) {
		setTitleText(getContext().getString(resId));
	}
	
	/**
	 * Does nothing while titleTextview is null.
	 */
	public void setTitleText(String title) {
		if (titleTextview != null) {
			if (title != null) {
				titleTextview.setText(title);
				titleTextview.setVisibility(View.VISIBLE);
			}
			else {
				titleTextview.setVisibility(View.GONE);				
			}
		}
	}
	
	/**
	 * Protected, so only subclasses or code in this package can construct it.
	 */
	protected TaxiFinishReadygoDialog(Context context) {
		super(context);
	}
}
