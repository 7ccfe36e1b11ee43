/*
 * Base for the wheel's data: subclasses give the count and each item's text, and the wheel asks
 * getItemView for row views. It passes back a view it got earlier for reuse.
 * WheelView.setViewAdapter links the two through setWheel. After that, notifyDataChangedEvent
 * makes the wheel drop its cached rows and item height.
 */
package com.baidu.taxicomponent.views.wheel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;

/**
 * 滚轮的数据。每项的视图来自setItemResource给的布局，文字放在setItemTextResource给的TextView里。
 */
public abstract class BaseWheelAdapter {
    private final Context context;
    private int itemResource;
    private int itemTextResource;
    /**
     * Null until a wheel takes this adapter; until then notifyDataChangedEvent does nothing.
     */
    private WheelView wheel;

    protected BaseWheelAdapter(Context context) {
        this.context = context;
    }

    public abstract CharSequence getItemText(int index);

    public abstract int getItemsCount();

    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    /**
     * Makes the wheel that shows this adapter redraw.
     */
    public void notifyDataChangedEvent() {
        if (wheel != null) {
            wheel.onDataChanged();
        }
    }

    void setWheel(WheelView wheel) {
        this.wheel = wheel;
    }

    View getItemView(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // With no layout set, a bare TextView is the item. Otherwise the layout is inflated
            // without attaching, and parent may be null, as WheelView passes.
            convertView = itemResource != 0 ? APIProxy.res().inflate(itemResource, parent, false) : new TextView(context);
        }
        // The view found by itemTextResource, or the item itself, must be a TextView, or the cast
        // below throws.
        View text = itemTextResource != 0 ? convertView.findViewById(itemTextResource) : convertView;
        ((TextView) text).setText(getItemText(index));
        return convertView;
    }
}
