/*
 * Shows a caller-supplied list of minute values on a wheel as zero-padded text; setMinutes
 * replaces the list and fires a data-change event so the wheel redraws.
 */
package com.baidu.newtaxicomponent.reservation;

import android.content.Context;

import com.baidu.newtaxicomponent.views.wheel.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class MinuteWheelAdapter extends WheelAdapter {

    private List<Integer> minutes = new ArrayList<Integer>();

    public MinuteWheelAdapter(Context context) {
        super(context);
    }

    public void setMinutes(List<Integer> minsData) {
        minutes = minsData;
        notifyDataChangedEvent();
    }

    /**
     * An index below 0 or past the end gives 0 rather than throwing.
     */
    public int getMinute(int curPos) {
        return (curPos >= 0 && curPos < getItemsCount()) ? minutes.get(curPos)
                : 0;
    }

    @Override
    public CharSequence getItemText(int index) {
        int min = getMinute(index);
        return formatTwoDigits(min);
    }

    /**
     * Same padding as the hour wheel: 5 gives "05", 30 gives "30".
     */
    private String formatTwoDigits(int value) {
        return (value < 10) ? ("0" + value) : ("" + value);
    }

    @Override
    public int getItemsCount() {
        // A null list passed to setMinutes counts as empty.
        return minutes == null ? 0 : minutes.size();
    }
}
