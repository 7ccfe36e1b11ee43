package com.baidu.newtaxicomponent.views.wheel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;

/**
 * Items of a WheelView: their count and text. Each item view is inflated from the item layout
 * and its text set into the text view with the given id.
 */
public abstract class WheelAdapter {

	private int itemResource;
	private int itemTextResource;
	WheelView wheel;

	public WheelAdapter(Context context) {
	}

	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);

	public void setItemResource(int layoutId) {
		itemResource = layoutId;
	}

	public void setItemTextResource(int textViewId) {
		itemTextResource = textViewId;
	}

	/**
	 * Tells the attached wheel that the items changed.
	 */
	protected void notifyDataChangedEvent() {
		if (wheel != null) {
			wheel.onDataChanged();
		}
	}

	View getItem(int index, View convertView) {
		View view = convertView != null ? convertView : APIProxy.res().getInflater().inflate(itemResource, null);
		((TextView) view.findViewById(itemTextResource)).setText(getItemText(index));
		return view;
	}
}
