/*
 * Offers tagged log methods at five levels whose bodies are empty, so calling them produces no
 * output.
 */
package com.baidu.newtaxicomponent.cache;

/**
 * 调试日志，所有输出均已关闭
 */
public class DebugLog {

	public static void logVerbose(String tag, String info) {
	}

	public static void logDebug(String tag, String info) {
	}

	public static void logInfo(String tag, String info) {
	}

	public static void logWarn(String tag, String info) {
	}

	public static void logError(String tag, String info) {
	}

}
