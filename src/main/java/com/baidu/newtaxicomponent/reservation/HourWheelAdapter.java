/*
 * Feeds hour numbers to a wheel as two-digit text, reading them from a list that setHours swaps in
 * and announces with a data-change event.
 */
package com.baidu.newtaxicomponent.reservation;

import android.content.Context;

import com.baidu.newtaxicomponent.views.wheel.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class HourWheelAdapter extends WheelAdapter {

    private List<Integer> hours = new ArrayList<Integer>();

    public HourWheelAdapter(Context context) {
        super(context);
    }

    public void setHours(List<Integer> hoursData) {
        hours = hoursData;
        notifyDataChangedEvent();
    }

    /**
     * Positions outside the list return 0, which the wheel renders as "00".
     */
    public int getHour(int curPos) {
        return (curPos >= 0 && curPos < getItemsCount()) ? hours.get(curPos) : 0;
    }

    @Override
    public CharSequence getItemText(int index) {
        int hour = getHour(index);
        return formatTwoDigits(hour);
    }

    /**
     * Pads single digits: 7 becomes "07", 15 stays "15".
     */
    private String formatTwoDigits(int value) {
        return (value < 10) ? ("0" + value) : ("" + value);
    }

    @Override
    public int getItemsCount() {
        return hours == null ? 0 : hours.size();
    }
}
