/*
 * Feeds a wheel picker a replaceable list of minutes, each rendered as two-digit text through
 * getMinute and formatTwoDigits.
 */
package com.baidu.taxicomponent.reservation;

import android.content.Context;

import com.baidu.taxicomponent.views.wheel.BaseWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class MinuteWheelAdapter extends BaseWheelAdapter {

    private List<Integer> minutes = new ArrayList<Integer>();

    public MinuteWheelAdapter(Context context) {
        super(context);
    }

    public void setMinutes(List<Integer> minutes) {
        // Notifying after the swap makes the wheel re-read the count and item text from the new
        // list.
        this.minutes = minutes;
        notifyDataChangedEvent();
    }

    /**
     * Returns 0 for a position outside the list, or for any position when the list is null.
     */
    public int getMinute(int pos) {
        if (pos >= 0 && pos < getItemsCount()) {
            return minutes.get(pos);
        }
        return 0;
    }

    @Override
    public CharSequence getItemText(int index) {
        int minute = getMinute(index);
        return formatTwoDigits(minute);
    }

    private String formatTwoDigits(int value) {
        // 5 becomes 05, while 30 stays 30.
        return value < 10 ? "0" + value : value + "";
    }

    @Override
    public int getItemsCount() {
        return minutes == null ? 0 : minutes.size();
    }
}
