/*
 * Shows a full-width dialog docked at the bottom of the screen with day, hour and minute wheels
 * for choosing a reservation time, and reports the choice through OnDateTimeSelectedListener. Hour
 * and minute lists are built from the clock: getTodayHours reads the time into currentHour and
 * currentMinute, and the other list builders read those fields, so it has to run before them.
 * Changing the day wheel rebuilds the hour list, resets the hour to its first item and recomputes
 * minutes; changing the hour wheel recomputes minutes only. Minutes come in six ten-minute slots.
 */
package com.baidu.taxicomponent.reservation;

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
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.views.wheel.WheelChangeListener;
import com.baidu.taxicomponent.views.wheel.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 
 * 选择时间的弹出框
 * 
 */

public class TaxiDateTimeDialog extends Dialog {

	private WheelView hourWheel = null;
	private WheelView minuteWheel = null;
	private WheelView dayWheel = null;
	private MinuteWheelAdapter minuteAdapter = null;
	private HourWheelAdapter hourAdapter = null;
	private DayWheelAdapter dayAdapter = null;
	/**
	 * These flags only set wheel visibility; a hidden wheel still has a position, and OK still
	 * reads its value.
	 */
	private boolean showDay = true;
	private boolean showHour = true;
	private boolean showMinute = true;
	private Activity activity;
	private int currentHour;
	private int currentMinute;

	public interface OnTodaySelectedListener {
	}

	public interface OnDateTimeSelectedListener {
		void onDateTimeSelected(int day, int hour, int minute);
	}

	/**
	 * Attached to hourWheel and also called with hourWheel by the day wheel's listener, so the
	 * wheel it receives there is the hour wheel and currentDayPosition holds the hour position,
	 * while the branch is chosen by the day wheel's position.
	 */
	WheelChangeListener dayWheelListener = new WheelChangeListener() {
		@Override
		public void onValueChanged(WheelView wheel, int oldValue, int newValue) {
			int currentDayPosition = wheel.getCurrentItem();

			if (TaxiDateTimeDialog.this.dayWheel.getCurrentItem() == 0) {
				applyTodayMinutes(wheel, currentDayPosition);

			} else {
				applyAllDayMinutes(wheel, currentDayPosition);
			}
		}

		// Today: the first hour limits minutes to slots after the current minute via
		// getTodayMinutes; any other hour gets all six slots.
		private void applyTodayMinutes(WheelView wheel, int currentDayPosition) {
			if (currentDayPosition == 0) {

				List<Integer> minituesOfTodayFirstCanSelectHour = getTodayMinutes();
				minuteAdapter.setMinutes(minituesOfTodayFirstCanSelectHour);
			} else {

				// 全天
				List<Integer> minuteList = getAllMinutes();
				minuteAdapter.setMinutes(minuteList);
			}
		}

		// Any other day: the first hour uses getRemainingMinutes, which trims only when the clock
		// reads 23:00 to 23:50; other hours get all six slots.
		private void applyAllDayMinutes(WheelView wheel, int currentDayPosition) {
			if (currentDayPosition == 0) {
				List<Integer> minituesOfTodayFirstCanSelectHour = getRemainingMinutes();
				minuteAdapter.setMinutes(minituesOfTodayFirstCanSelectHour);
			} else {

				List<Integer> minuteList = getAllMinutes();
				minuteAdapter.setMinutes(minuteList);
			}
		}
	};

	/**
	 * Minute slots in order; index i holds i*10, and the minute builders copy from a start index
	 * derived from currentMinute.
	 */
	private int[] minuteValues = { 0, 10, 20, 30, 40, 50 };

	public TaxiDateTimeDialog(Activity activity,
			OnTodaySelectedListener selectTodayListener,
			OnDateTimeSelectedListener selectDateTimeListener, int style,
			boolean dayshow, boolean hourshow, boolean minshow) {
		super(activity, style);
		this.activity = activity;
		todayListener = selectTodayListener;
		dateTimeListener = selectDateTimeListener;
		showDay = dayshow;
		showHour = hourshow;
		showMinute = minshow;
		initView();
	}

	private OnTodaySelectedListener todayListener;

	private OnDateTimeSelectedListener dateTimeListener;

	private void initView() {

		View view = APIProxy.res().getInflater()
				.inflate(R.layout.taxi_reservation_datetime_layout, null);
		setContentView(view);

		WindowManager wm = activity.getWindowManager();

		Display display = wm.getDefaultDisplay();
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Width is the full display width; height wraps the wheels.
		lp.width = (int) (display.getWidth() * 1.0);
		window.setAttributes(lp);
		initWheels(view);

	}

	private void initWheels(View view) {

		try {

			LinearLayout wheelContainerView = (LinearLayout) view
					.findViewById(R.id.taxi_wheel_container);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight = 0.33F;

			// Also refreshes currentHour and currentMinute, which the builders below read. An
			// empty result means no hour is left today, and the day wheel then uses defaultFlags
			// instead of dayFlags.
			List<Integer> todayCanSelectHours = getTodayHours();
			dayAdapter = new DayWheelAdapter(activity);
			if (todayCanSelectHours == null || todayCanSelectHours.size() == 0) {
				dayAdapter.setDayValues(DayWheelAdapter.defaultFlags);

			} else {
				dayAdapter.setDayValues(DayWheelAdapter.dayFlags);
			}

			dayWheel = new WheelView(activity);
			wheelContainerView.addView(dayWheel, lp);
			dayWheel.setCurrentItem(0);
			dayWheel.setViewAdapter(dayAdapter);
			dayWheel.setVisibility(showDay ? View.VISIBLE : View.GONE);
			dayAdapter.setItemResource(R.layout.taxi_wheel_text_item);
			dayAdapter.setItemTextResource(R.id.taxi_reservation_wheelview_text);

			// The listener reads hourWheel and hourAdapter when it runs; both are assigned below,
			// so it must not fire before they exist. Position 0 reloads today's hours, falling
			// back to all hours when none remain; position 1 loads all hours; other positions keep
			// the current hours.
			dayWheel.addChangingListener(new WheelChangeListener() {

				@Override
				public void onValueChanged(WheelView wheel, int oldValue,
						int newValue) {
					int newPosition = wheel.getCurrentItem();
					if (newPosition == 0) {

						List<Integer> hourList = getTodayHours();
						if (hourList.size() == 0) {
							hourList = getAllHours();
						}
						hourAdapter.setHours(hourList);

					} else if (newPosition == 1) {

						List<Integer> hourList = getAllHours();
						hourAdapter.setHours(hourList);
					}
					// The hour resets to its first item before minutes are recomputed, so the
					// minute list matches hour position 0 of the new list.
					hourWheel.setCurrentItem(0);
					dayWheelListener.onValueChanged(TaxiDateTimeDialog.this.hourWheel,
                            0, 0);

				}
			});

			hourWheel = new WheelView(activity);
			wheelContainerView.addView(hourWheel, lp);
			hourWheel.setCurrentItem(0);

			hourAdapter = new HourWheelAdapter(activity);
			if (todayCanSelectHours == null || todayCanSelectHours.size() == 0) {
				List<Integer> hourList = getAllHours();
				hourAdapter.setHours(hourList);
			} else {
				hourAdapter.setHours(todayCanSelectHours);
			}

			hourAdapter.setItemResource(R.layout.taxi_wheel_text_item);
			hourAdapter.setItemTextResource(R.id.taxi_reservation_wheelview_text);
			hourWheel.setViewAdapter(hourAdapter);
			hourWheel.setVisibility(showHour ? View.VISIBLE : View.GONE);
			// Hours stop at both ends, while the minute wheel below wraps around.
			hourWheel.setCyclic(false);

			hourWheel.addChangingListener(dayWheelListener);

			minuteWheel = new WheelView(activity);
			wheelContainerView.addView(minuteWheel, lp);
			minuteWheel.setCurrentItem(0);
			minuteAdapter = new MinuteWheelAdapter(activity);

			if (todayCanSelectHours == null || todayCanSelectHours.size() == 0) {

				List<Integer> mintueList = getRemainingMinutes();

				minuteAdapter.setMinutes(mintueList);
			} else {

				List<Integer> minituesOfTodayFirstCanSelectHour = getTodayMinutes();
				minuteAdapter.setMinutes(minituesOfTodayFirstCanSelectHour);
			}

			minuteAdapter.setItemResource(R.layout.taxi_wheel_text_item);
			minuteAdapter.setItemTextResource(R.id.taxi_reservation_wheelview_text);

			minuteWheel.setViewAdapter(minuteAdapter);
			minuteWheel.setVisibility(showMinute ? View.VISIBLE : View.GONE);
			minuteWheel.setCyclic(true);

			TextView okTextView = (TextView) view
					.findViewById(R.id.taxi_reservation_wheel_ok_textview);
			okTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Day, hour and minute are read through each adapter at the wheels' current
					// positions, so the callback gets values, not positions; the dialog closes
					// whether or not a listener was given.
					if (dateTimeListener != null) {
						int dayCurrentItem = dayWheel.getCurrentItem();
						int day = dayAdapter.getDayValue(dayCurrentItem);

						int hour = hourAdapter
								.getHour(hourWheel.getCurrentItem());
						int min = minuteAdapter.getMinute(minuteWheel
								.getCurrentItem());
						dateTimeListener.onDateTimeSelected(day, hour, min);
					}
					dismiss();
				}
			});
			TextView cancelTextView = (TextView) view
					.findViewById(R.id.taxi_reservation_wheel_cancel_textview);
			cancelTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} catch (Exception e) {
			// Any setup failure is logged and printed, leaving whichever wheels were already
			// built.
			TaxiHelper.addControlLog("Error.Taxi.AddPirceCast");
			e.printStackTrace();
		}

	}

	private int getCurrentHour() {
		// Calendar.getInstance with a locale still uses the device's default time zone for the
		// hour.
		final Calendar now = Calendar.getInstance(Locale.CHINESE);
		int currentHour = now.get(Calendar.HOUR_OF_DAY);
		return currentHour;
	}

	private int getCurrentMinute() {
		final Calendar now = Calendar.getInstance(Locale.CHINESE);
		int currentMinute = now.get(Calendar.MINUTE);
		return currentMinute;
	}


	// 返回可选的今天的小时, 从后一个小时开始
	private List<Integer> todayHours = new ArrayList<Integer>();

	/**
	 * At 14:35 the list is 15 to 23; at 14:55 the 15 is removed, giving 16 to 23; at 22:40 it is
	 * just 23; at 22:55 or any time from 23:00 it is empty. The result is also stored in
	 * todayHours.
	 */
	List<Integer> getTodayHours() {
		currentHour = getCurrentHour();
		currentMinute = getCurrentMinute();

		int currentHourP = currentHour;
		int currentMinuteP = currentMinute;

		List<Integer> hourList = new ArrayList<Integer>();

		if (currentHourP >= 23 || (currentHourP == 22 && currentMinuteP > 50)) {
			return hourList;
		}

		int startHour = currentHourP + 1;
		int endHour = 24;

		for (int i = startHour; i < endHour; i++) {
			hourList.add(Integer.valueOf(i));
		}

		if (currentMinuteP > 50) {
			hourList.remove(0);
		}

		this.todayHours = hourList;

		return hourList;
	}

	private List<Integer> allHours = new ArrayList<Integer>();

	List<Integer> getAllHours() {

		List<Integer> hourList = new ArrayList<Integer>();

		for (int i = 0; i < 24; i++) {
			hourList.add(Integer.valueOf(i));
		}

		// Hour 0 is dropped only when the stored time is after 23:50, so at 23:55 the list is 1 to
		// 23; the check uses currentHour and currentMinute as last set by getTodayHours.
		if (currentHour > 22 && currentMinute > 50) {
			hourList.remove(0);
		}

		this.allHours = hourList;

		return hourList;
	}

	// 返回为currentMinute提供的选择分钟数据， 只有小时选中当前小时时生效
	private List<Integer> getTodayMinutes() {

		List<Integer> minuteList;

		// After minute 50 all six slots are returned. Otherwise the start index is the minute
		// rounded up to the next ten: at 35, 35/10 is 3 and 35 exceeds 30, so it becomes 4, giving
		// [40, 50]; at exactly 30 it stays 3, giving [30, 40, 50].
		if (currentMinute > 50) {

			minuteList = getAllMinutes();
		} else {

			int firstCanSelectHourPosition = currentMinute / 10;

			if (currentMinute > firstCanSelectHourPosition * 10) {
				firstCanSelectHourPosition += 1;
			}

			minuteList = new ArrayList<Integer>();

			for (int i = firstCanSelectHourPosition; i < minuteValues.length; i++) {
				int m = minuteValues[i];
				minuteList.add(Integer.valueOf(m));
			}

		}

		return minuteList;

	}

	// 返回计算的除去小时为当前小时时的分钟数据
	List<Integer> getRemainingMinutes() {

		List<Integer> list;
		// Trimming happens only between 23:00 and 23:50. At 23:15 the result is [20, 30, 40, 50];
		// at any other time all six slots are returned.
		if (currentHour == 23 && currentMinute <= 50) {
			int firstCanSelectHourPosition = currentMinute / 10;
			if (currentMinute > firstCanSelectHourPosition * 10) {
				firstCanSelectHourPosition += 1;
			}

			list = new ArrayList<Integer>();

			for (int i = firstCanSelectHourPosition; i < minuteValues.length; i++) {
				int m = minuteValues[i];
				list.add(Integer.valueOf(m));
			}

		} else {

			// return all minutes
			list = getAllMinutes();
		}

		return list;

	}

	// 除去小时为当前小时，日历为全天时的分钟值
	List<Integer> getAllMinutes() {

		// Builds a new list of all six slots on each call.
		List<Integer> minuteList = new ArrayList<Integer>();

		for (int i = 0; i < minuteValues.length; i++) {
			int m = minuteValues[i];
			minuteList.add(Integer.valueOf(m));
		}

		return minuteList;

	}

}
