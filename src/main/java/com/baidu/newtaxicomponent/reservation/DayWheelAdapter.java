/*
 * Supplies day labels to a wheel: each position maps through dayValues to an index into the two
 * day names, so setting TOMORROW_VALUES leaves one item showing the tomorrow label.
 */
package com.baidu.newtaxicomponent.reservation;

import android.content.Context;

import com.baidu.newtaxicomponent.views.wheel.WheelAdapter;

public class DayWheelAdapter extends WheelAdapter {

    /**
     * Preset arrays for setDayValues; each entry is used directly as an index into dayNames.
     */
    public static final int[] ALL_DAY_VALUES = new int[]{0, 1};

    public static final int[] TOMORROW_VALUES = new int[]{1};

    private String[] dayNames = new String[]{"今天", "明天"};
    private int[] dayValues = new int[]{0, 1};

    public DayWheelAdapter(Context context) {
        super(context);
    }

    public void setDayValues(int[] data) {
        dayValues = data;
    }

    /**
     * Out-of-range positions yield 0, so getItemText(5) on two items shows the today label.
     */
    public int getDayValue(int curPos) {
        return (curPos >= 0 && curPos < getItemsCount()) ? dayValues[curPos] : 0;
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
