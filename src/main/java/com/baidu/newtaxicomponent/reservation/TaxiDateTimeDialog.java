/*
 * Shows a dialog pinned to the bottom of the screen with day, hour and minute wheels, for picking
 * a reservation time in ten-minute steps. initWheels fills each wheel from the clock.
 * getTodayHours reads the time into currentHour and currentMinute, and the other list builders
 * read those fields, so their results follow the time of the last getTodayHours call. Changing the
 * day reloads the hour wheel and resets it to its first item, and changing the hour reloads the
 * minute wheel; only hour index 0 can get a shortened minute list. OK converts the three selected
 * positions to values through the adapters and passes them to OnDateTimeSelectedListener before
 * dismissing.
 */
package com.baidu.newtaxicomponent.reservation;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.views.wheel.OnWheelChangedListener;
import com.baidu.newtaxicomponent.views.wheel.WheelView;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TaxiDateTimeDialog extends Dialog {

    public interface OnTodaySelectedListener {
    }
    private OnTodaySelectedListener todayListener;

    public interface OnDateTimeSelectedListener {
        /**
         * day is the value the day adapter maps the selected row to, hour comes from the hour
         * adapter's list, and minute is one of 0, 10, 20, 30, 40 or 50.
         */
        void onDateTimeSelected(int day, int hour, int minute);
    }
    private OnDateTimeSelectedListener dateTimeListener;

    private Activity hostActivity;
    /**
     * Clock snapshot written by getTodayHours; getAllHours, getUpcomingMinutes and
     * getMinutesForToday read these fields rather than the clock.
     */
    private int currentHour;
    private int currentMinute;

    private WheelView hourWheel = null;
    private WheelView minuteWheel = null;
    private WheelView dayWheel = null;
    private MinuteWheelAdapter minuteAdapter = null;
    private HourWheelAdapter hourAdapter = null;
    private DayWheelAdapter dayAdapter = null;
    private boolean showDay = true;
    private boolean showHour = true;
    private boolean showMinute = true;

    /**
     * Keeps the minute list in step with the hour. At hour index 0 the rule depends on the day
     * wheel: day index 0 uses getUpcomingMinutes and any other day index uses getMinutesForToday.
     * Every other hour gets all six minutes.
     */
    OnWheelChangedListener hourChangeListener = new OnWheelChangedListener() {

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {

            // Reads the wheel's current item, not newValue, so the day listener's direct call with
            // placeholder values still sees the hour it has just set.
            int item = wheel.getCurrentItem();
            if (dayWheel.getCurrentItem() == 0) {
                updateMinutesUpcoming(wheel, item);
            }
            else {
                updateMinutesToday(wheel, item);
            }
        }

        private void updateMinutesUpcoming(WheelView wheel, int item) {
            if (item == 0) {
                List<Integer> minituesOfTodayFirstCanSelectHour = getUpcomingMinutes();
                minuteAdapter.setMinutes(minituesOfTodayFirstCanSelectHour);
            }
            else {
                List<Integer> minuteList = getAllMinutes();
                minuteAdapter.setMinutes(minuteList);
            }
        }

        private void updateMinutesToday(WheelView wheel, int item) {
            if (item == 0) {
                List<Integer> minituesOfTodayFirstCanSelectHour = getMinutesForToday();
                minuteAdapter.setMinutes(minituesOfTodayFirstCanSelectHour);
            }else {
                List<Integer> minuteList = getAllMinutes();
                minuteAdapter.setMinutes(minuteList);
            }
        };
    };

    private List<Integer> todayHours = new ArrayList<Integer>();
    private List<Integer> allHours = new ArrayList<Integer>();

    /**
     * The six selectable minutes; the shortened minute lists are tails of this array, chosen by
     * rounding the current minute up to the next multiple of ten.
     */
    private int[] minuteValues = new int[] {0, 10, 20, 30, 40, 50};

    public TaxiDateTimeDialog(Activity activity, OnTodaySelectedListener selectTodayListener,
            OnDateTimeSelectedListener selectDateTimeListener, int style, boolean dayshow,
            boolean hourshow, boolean minshow) {
        super(activity, style);
        hostActivity = activity;
        todayListener = selectTodayListener;
        dateTimeListener = selectDateTimeListener;
        showDay = dayshow;
        showHour = hourshow;
        showMinute = minshow;
        // Builds the content and the wheels at once, so the lists reflect the time of construction
        // until the day wheel changes and calls getTodayHours again.
        setupWindow();
    }

    private void setupWindow() {
        View view = APIProxy.res().getInflater().inflate(R.layout.new_taxi_reservation_datetime_layout, null);
        setContentView(view);

        WindowManager windowManager = hostActivity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window is pinned to the bottom, spans the full display width and wraps its content
        // in height.
        wlp.width = (int) (display.getWidth() * 1.0);
        window.setAttributes(wlp);

        initWheels(view);
    }

    private void initWheels(View view) {
        try {
            LinearLayout wheelContainerView = (LinearLayout) view.findViewById(R.id.taxi_wheel_container);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each wheel gets the same weight, so the wheels that are visible share the row
            // equally.
            lp.weight = 0.33f;
    
            List<Integer> todayCanSelectHours = getTodayHours();
            
            // init day wheel
            dayAdapter = new DayWheelAdapter(hostActivity);
            // When today has no selectable hour, which getTodayHours reports from 22:51 on, the
            // day adapter is given TOMORROW_VALUES; otherwise it gets ALL_DAY_VALUES.
            if (todayCanSelectHours == null || todayCanSelectHours.size() == 0) {
                dayAdapter.setDayValues(DayWheelAdapter.TOMORROW_VALUES);
            }
            else {
                dayAdapter.setDayValues(DayWheelAdapter.ALL_DAY_VALUES);
            }
            dayWheel = new WheelView(hostActivity);
            wheelContainerView.addView(dayWheel, lp);
            dayWheel.setCurrentItem(0);
            dayWheel.setViewAdapter(dayAdapter);
            dayWheel.setVisibility(showDay ? View.VISIBLE:View.GONE);
            dayAdapter.setItemResource(R.layout.new_taxi_wheel_text_item);
            dayAdapter.setItemTextResource(R.id.taxi_reservation_wheelview_text);

            // Uses hourAdapter and hourWheel, which are assigned further down, so the day
            // selection must not change before initWheels finishes. Index 0 gets a fresh
            // getTodayHours list, or all hours if that list is empty. Index 1 gets all hours, and
            // other indexes keep the current list. The hour wheel is then set to 0 and
            // hourChangeListener is called directly, so the minutes follow the new first hour.
            dayWheel.addChangingListener(new OnWheelChangedListener() {

                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    int item = wheel.getCurrentItem();
                    if (item == 0) {
                        List<Integer> hourList = getTodayHours();
                        if (hourList.size() == 0) {
                            hourList = getAllHours();
                        }
                        hourAdapter.setHours(hourList);
                    }
                    else if (item == 1) {
                        List<Integer> hourList = getAllHours();
                        hourAdapter.setHours(hourList);
                    }
                    hourWheel.setCurrentItem(0);
                    hourChangeListener.onChanged(hourWheel, 0, 0);
                }   
            });
            
            // init hour wheel
            hourWheel = new WheelView(hostActivity);
            wheelContainerView.addView(hourWheel, lp);
            hourWheel.setCurrentItem(0);
            hourAdapter = new HourWheelAdapter(hostActivity);
            // The first hour list matches day index 0: today's remaining hours, or all hours when
            // none are left.
            if (todayCanSelectHours == null || todayCanSelectHours.size() == 0) {
                List<Integer> hourList = getAllHours();
                hourAdapter.setHours(hourList);
            } else {
                hourAdapter.setHours(todayCanSelectHours);
            }
            hourAdapter.setItemResource(R.layout.new_taxi_wheel_text_item);
            hourAdapter.setItemTextResource(R.id.taxi_reservation_wheelview_text);
            hourWheel.setViewAdapter(hourAdapter);
            hourWheel.setVisibility(showHour ? View.VISIBLE:View.GONE);
            hourWheel.setCyclic(false);
            hourWheel.addChangingListener(hourChangeListener);
    
            // init minute wheel
            minuteWheel = new WheelView(hostActivity);
            wheelContainerView.addView(minuteWheel, lp);
            minuteWheel.setCurrentItem(0);
            minuteAdapter = new MinuteWheelAdapter(hostActivity);
            // With no hour left today the getMinutesForToday rule is used. Otherwise
            // getUpcomingMinutes trims the minutes of the first hour by the current minute; for
            // example, 14:35 gives [40, 50].
            if (todayCanSelectHours == null || todayCanSelectHours.size() == 0) {
                List<Integer> mintueList = getMinutesForToday();
                minuteAdapter.setMinutes(mintueList);
            }else {
                List<Integer> minituesOfTodayFirstCanSelectHour = getUpcomingMinutes();
                minuteAdapter.setMinutes(minituesOfTodayFirstCanSelectHour);
            }
            minuteAdapter.setItemResource(R.layout.new_taxi_wheel_text_item);
            minuteAdapter.setItemTextResource(R.id.taxi_reservation_wheelview_text);
            
            minuteWheel.setViewAdapter(minuteAdapter);
            minuteWheel.setVisibility(showMinute ? View.VISIBLE:View.GONE);
            minuteWheel.setCyclic(true);
    
            // ok
            TextView okTextView = (TextView) view.findViewById(R.id.taxi_reservation_wheel_ok_textview);
            okTextView.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    if (dateTimeListener != null) {
                        // Positions are converted through the adapters, so the listener receives
                        // values rather than wheel indexes; the dialog is dismissed whether or not
                        // a listener is set.
                        int dayCurrentItem = dayWheel.getCurrentItem();
                        int day = dayAdapter.getDayValue(dayCurrentItem);
                        int hour = hourAdapter.getHour(hourWheel.getCurrentItem());
                        int min = minuteAdapter.getMinute(minuteWheel.getCurrentItem());
                        dateTimeListener.onDateTimeSelected(day, hour, min);
                        
                    }
                    dismiss();
                }
            });
    
            // cancel
            TextView cancelTextView = (TextView) view.findViewById(R.id.taxi_reservation_wheel_cancel_textview);
            cancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }catch (Exception e) {
            // Any failure while building the wheels is reported and printed, and the constructor
            // still returns normally.
            TaxiUtils.reportStat("Error.Taxi.AddPirceCast");
            e.printStackTrace();
        }

    }

    private int getCurrentHour() {
        // 24-hour clock value from 0 to 23, in the default time zone.
        int hour = Calendar.getInstance(Locale.CHINESE).get(Calendar.HOUR_OF_DAY);
        return hour;
    }

    private int getCurrentMinute() {
        int minute = Calendar.getInstance(Locale.CHINESE).get(Calendar.MINUTE);
        return minute;
    }

    /**
     * 获取当天可选小时数据
     */
    List<Integer> getTodayHours() {

        // These are the only assignments of currentHour and currentMinute, so this call refreshes
        // the time for every other list builder.
        currentHour = getCurrentHour();
        currentMinute = getCurrentMinute();

        int hourOfDay = currentHour;
        int minute = currentMinute;

        List<Integer> hourList = new ArrayList<Integer>();
        // From 22:51 onward no hour is left for today, and the empty list is returned without
        // updating todayHours.
        if (hourOfDay >= 23 || (hourOfDay == 22 && minute > 50)) {
            return hourList;
        }

        // Starts at the next hour, so the current hour is never offered: 14:35 gives 15 to 23.
        for (int i = hourOfDay + 1; i < 24; i++) {
            hourList.add(Integer.valueOf(i));
        }
        
        //如果当前时间分钟数 > 50, 小时往后顺延一个小时
        if (minute > 50) {
            // 14:55 gives 16 to 23. The early return above prevents this removal from ever acting
            // on the single-entry list [23].
            hourList.remove(0);
        }
        
        todayHours = hourList;
        return hourList;
    }

    /**
     * 获取明天一天所有小时的数据
     */
    List<Integer> getAllHours() {
        List<Integer> hourList = new ArrayList<Integer>();
        for (int i = 0; i < 24; i++) {
            hourList.add(Integer.valueOf(i));
        }

        // Drops hour 0 only from 23:51 to 23:59, which leaves hours 1 to 23; at all other times
        // all 24 hours are returned.
        if (currentHour > 22 && currentMinute > 50) {
            hourList.remove(0);
        }
        allHours = hourList;
        return hourList;
    }

    /**
     * 获取当天第一个可选小时的分钟数据
     */
    private List<Integer> getUpcomingMinutes() {

        List<Integer> minuteList;
        int minute = currentMinute;
        
        //分钟数大于50时，第一个可选小时已顺延，返回全部分钟数据
        if (minute > 50) {
            minuteList = getAllMinutes();
            return minuteList;
        }
        
        // The start index is the minute divided by ten and rounded up: 14:35 gives index 4 and
        // [40, 50], 14:50 gives [50], and 14:00 gives all six.
        int postionInMinuteData = minute / 10;

        // 如果分钟数不是10的整数倍，往后顺延一个位置，如分钟数为12，则从20分开始
        if (minute > postionInMinuteData * 10) {
            postionInMinuteData++;
        }

        minuteList = new ArrayList<Integer>();

        for (int i = postionInMinuteData; i < minuteValues.length; i++) {
            int m = minuteValues[i];
            minuteList.add(Integer.valueOf(m));
        }
        return minuteList;
    }

    /**
     * 获取明天第一个小时的分钟数据，当前时间为23点时从当前分钟之后开始
     */
    List<Integer> getMinutesForToday() {

        List<Integer> list;
        int minute = currentMinute;
        
        // The first hour is restricted only from 23:00 to 23:50; for example, 23:12 gives [20, 30,
        // 40, 50] and 23:50 gives [50]. At any other time all six minutes are returned.
        if (currentHour == 23 && minute <= 50) {

            int postionInMinuteData = minute / 10;

            // 如果分钟数不是10的整数倍，往后顺延一个位置，如分钟数为12，则从20分开始
            if (minute > postionInMinuteData * 10) {
                postionInMinuteData++;
            }

            list = new ArrayList<Integer>();

            for (int i = postionInMinuteData; i < minuteValues.length; i++) {
                int m = minuteValues[i];
                list.add(Integer.valueOf(m));
            }

            return list;
        }

        // 其他情况显示所有分钟列表数据
        list = getAllMinutes();
        return list;
    }

    List<Integer> getAllMinutes() {
        // Builds a new list holding all six minute values on each call.
        List<Integer> minuteList = new ArrayList<Integer>();

        for (int i = 0; i < minuteValues.length; i++) {
            int m = minuteValues[i];
            minuteList.add(Integer.valueOf(m));
        }
        return minuteList;
    }
}
