/*
 * A dialog base whose title can be set from a resource id, resolved through APIProxy.res(), or
 * from a string; a null string hides the title view rather than blanking it.
 */
package com.baidu.taxicomponent;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;

public class TaxiAlternativelyDialog extends Dialog {

	private TextView titleView;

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

	
	/**
	 * Protected, so only subclasses and same-package code construct it.
	 */
	protected TaxiAlternativelyDialog(Context context) {
		super(context);
	}

}
