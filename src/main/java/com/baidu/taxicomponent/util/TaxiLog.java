package com.baidu.taxicomponent.util;

/**
 * Logging is disabled; all calls are no-ops.
 */
public class TaxiLog {

	/**
	 * Callers still build their message strings before these calls return.
	 */
	public static void debug(String tag, String msg) {
	}

	public static void info(String tag, String msg) {
	}

	public static void warning(String tag, String msg) {
	}

	public static void error(String tag, String msg) {
	}

}
