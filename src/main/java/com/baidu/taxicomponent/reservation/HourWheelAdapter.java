/*
 * Feeds a wheel picker a replaceable list of hours, each shown as two-digit text.
 */
package com.baidu.taxicomponent.reservation;

import android.content.Context;

import com.baidu.taxicomponent.views.wheel.BaseWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class HourWheelAdapter extends BaseWheelAdapter {

    private List<Integer> hours = new ArrayList<Integer>();

    public HourWheelAdapter(Context context) {
        super(context);
    }

    public void setHours(List<Integer> hours) {
        // Notifying after the swap makes the wheel re-read the count and texts from the new list.
        this.hours = hours;
        notifyDataChangedEvent();
    }

    /**
     * Positions outside the list return 0, and so does every position when the list is null.
     */
    public int getHour(int pos) {
        if (pos >= 0 && pos < getItemsCount()) {
            return hours.get(pos);
        }
        return 0;
    }

    @Override
    public CharSequence getItemText(int index) {
        int hour = getHour(index);
        return formatTwoDigits(hour);
    }

    private String formatTwoDigits(int value) {
        // Pads single digits: 7 gives 07, while 14 stays 14.
        return value < 10 ? "0" + value : value + "";
    }

    @Override
    public int getItemsCount() {
        return hours == null ? 0 : hours.size();
    }
}
