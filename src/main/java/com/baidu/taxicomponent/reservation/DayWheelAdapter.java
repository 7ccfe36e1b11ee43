/*
 * Supplies a wheel picker with day items: each position maps through dayValues to an index into
 * dayNames, and the name at that index is the text the wheel shows.
 */
package com.baidu.taxicomponent.reservation;

import android.content.Context;

import com.baidu.taxicomponent.views.wheel.BaseWheelAdapter;

public class DayWheelAdapter extends BaseWheelAdapter {

    public static final int[] dayFlags = new int[] { 0, 1 };
    public static final int[] defaultFlags = new int[] { 1 };

    private String[] dayNames = new String[] { "今天", "明天" };
    /**
     * Each entry must be 0 or 1, because getItemText uses it as an index into the two dayNames.
     */
    private int[] dayValues = new int[] { 0, 1 };

    public DayWheelAdapter(Context context) {
        super(context);
    }

    public void setDayValues(int[] dayValues) {
        this.dayValues = dayValues;
    }

    /**
     * Out-of-range positions yield 0, and so does every position when dayValues is null.
     */
    public int getDayValue(int pos) {
        if (pos >= 0 && pos < getItemsCount()) {
            return dayValues[pos];
        }
        return 0;
    }

    @Override
    public CharSequence getItemText(int index) {
        int day = getDayValue(index);
        return dayNames[day];
    }

    @Override
    public int getItemsCount() {
        return dayValues == null ? 0 : dayValues.length;
    }
}
