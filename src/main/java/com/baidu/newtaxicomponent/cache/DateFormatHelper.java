/*
 * Formats epoch-millisecond timestamps as "yyyy.MM.dd  HH:mm" text in the GMT+8 zone through one
 * lazily created shared instance, which reuses one formatter and one Date object across calls.
 */
package com.baidu.newtaxicomponent.cache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatHelper {

	private static DateFormatHelper instance = null;

	public static synchronized DateFormatHelper getInstance() {
		if (instance == null) {
			instance = new DateFormatHelper();
		}
		return instance;
	}

	SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd  HH:mm");
	Date date = new Date();

	TimeZone tz = TimeZone.getTimeZone("GMT+8:00");

	/**
	 * 按东八区格式化时间
	 * 
	 * @param time
	 * @return
	 */
	public String formatTime(long time) {
		// The zone is set before every format, so time 0 renders as "1970.01.01  08:00" whatever
		// the device zone is.
		format.setTimeZone(tz);
		date.setTime(time);
		String dateFormat = format.format(date);
		return dateFormat;
	}

}
