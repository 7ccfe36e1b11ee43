/*
 * Told each time a wheel's selected index really changes.
 */
package com.baidu.taxicomponent.views.wheel;

/**
 * 滚轮选中项变化的回调
 */
public interface WheelChangeListener {
    void onValueChanged(WheelView wheel, int oldValue, int newValue);
}
