package com.baidu.newtaxicomponent.views.wheel;

/**
 * Called when the centre item of a wheel changes.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
