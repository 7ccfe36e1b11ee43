/*
 * Static accessors for small flags and strings that the taxi feature keeps in private
 * SharedPreferences. Each group has its own preferences file and a fixed key. Getters fall back to
 * a default when nothing was stored, and setters write synchronously with commit. getPhoneNum also
 * copies the stored number into the TaxiUserInfo singleton, so reading it keeps that in-memory
 * value in step with storage.
 */
package com.baidu.newtaxicomponent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class TaxiPrefs {
	/**
	 * Name of the preferences file; ADD_SHORTCUT_TIP_FLAG is the boolean key inside it.
	 */
	public static final String ADD_SHORTCUT_TIP = "add_shortcut_tip";
	public static final String ADD_SHORTCUT_TIP_FLAG = "add_shortcut_tip_flag";

	/**
	 * 返回是否显示添加桌面快捷打车的tips
	 */
	public static boolean isAddShortcutTipShown(Activity context) {
		// Returns false both for a null activity and for a flag that was never written.
		boolean isShown = false;
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(
					ADD_SHORTCUT_TIP, Context.MODE_PRIVATE);
			isShown = settings.getBoolean(ADD_SHORTCUT_TIP_FLAG, false);
		}
		return isShown;
	}

	/**
	 * 设置是否显示添加桌面快捷打车的tips
	 */
	public static void setAddShortcutTipShown(Activity context, boolean isShown) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(
					ADD_SHORTCUT_TIP, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(ADD_SHORTCUT_TIP_FLAG, isShown);
			// commit blocks until the write reaches storage, and its boolean success result is
			// ignored.
			editor.commit();
		}
	}

	/**
	 * Requires a non-null activity, because neither this method nor setSoundTipShown checks for
	 * null. The file name and key are inline literals rather than constants.
	 */
	public static boolean isSoundTipShown(Activity context) {
		SharedPreferences settings = context.getSharedPreferences("sound_tip",
				Context.MODE_PRIVATE);
		return settings.getBoolean("sound_tip_flag", false);
	}

	public static void setSoundTipShown(Activity context, boolean show) {
		SharedPreferences settings = context.getSharedPreferences("sound_tip",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("sound_tip_flag", show);
		editor.commit();
	}

	// tts 开关提示
	public static final String TTS_SWITCH_TIP = "tts_switch_tip";
	public static final String TTS_SWITCH_TIP_FLAG = "tts_switch_tip_flag";

	/**
	 * 返回是否显示tts开关的提示
	 */
	public static boolean isTtsSwitchTipShown(Activity context) {
		boolean isShown = false;
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(
					TTS_SWITCH_TIP, Context.MODE_PRIVATE);
			// Unlike the other flags here, this one defaults to true, so it reads true until false
			// has been stored.
			isShown = settings.getBoolean(TTS_SWITCH_TIP_FLAG, true);
		}
		return isShown;
	}

	/**
	 * 设置是否显示tts开关的提示
	 */
	public static void setTtsSwitchTipShown(Activity context, boolean isShown) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(
					TTS_SWITCH_TIP, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(TTS_SWITCH_TIP_FLAG, isShown);
			editor.commit();
		}
	}

	// user's phone number
	public static final String TAXI_PHONENUM = "taxi_phonenum";
	public static final String TAXI_PHONENUM_DATA = "phonenum";

	/**
	 * Returns "" for a null activity or a missing number. Only when the activity is present is
	 * TaxiUserInfo's userTel overwritten, and it is overwritten with "" when nothing was stored.
	 */
	public static String getPhoneNum(Activity activity) {
		String result = "";
		if (activity != null) {
			SharedPreferences settings = activity.getSharedPreferences(
					TAXI_PHONENUM, Context.MODE_PRIVATE);
			result = settings.getString(TAXI_PHONENUM_DATA, "");
			TaxiUserInfo.getInstance().setUserTel(result);
		}
		return result;
	}

	/**
	 * Writes to storage only; TaxiUserInfo picks up the number at the next getPhoneNum call.
	 */
	public static void setPhoneNum(Activity context, String phoneNum) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(
					TAXI_PHONENUM, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(TAXI_PHONENUM_DATA, phoneNum);
			editor.commit();
		}
	}

	// 快捷设置 shortcut
	public static final String SHORTCUTS_TAXI = "shortcuts_taxi";
	/**
	 * Both shortcut strings share the SHORTCUTS_TAXI file under separate keys, so clearing one
	 * leaves the other in place.
	 */
	public static final String SHORTCUTS_TAXI_COMMONUSE = "shortcuts_taxi_commonuse";
	public static final String SHORTCUTS_TAXI_HOME = "shortcuts_taxi_home";

	/**
	 * 设置常用地址 shortcut
	 */
	public static void setCommonUseShortcut(Activity context, String where) {
		// There is no null check here or in setHomeShortcut, so the activity must be non-null.
		SharedPreferences settings = context.getSharedPreferences(
				SHORTCUTS_TAXI, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SHORTCUTS_TAXI_COMMONUSE, where);
		editor.commit();
	}

	/**
	 * 设置家 shortcut
	 */
	public static void setHomeShortcut(Activity context, String where) {
		SharedPreferences settings = context.getSharedPreferences(
				SHORTCUTS_TAXI, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SHORTCUTS_TAXI_HOME, where);
		editor.commit();
	}

	public static String getCommonUseShortcut(Activity context) {
		String shortcut = "";
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(
					SHORTCUTS_TAXI, Context.MODE_PRIVATE);
			shortcut = settings.getString(SHORTCUTS_TAXI_COMMONUSE, "");
		}
		return shortcut;
	}

	/**
	 * Removes the key rather than storing an empty value. Afterwards getCommonUseShortcut returns
	 * "" and hasCommonUseShortcut returns false.
	 */
	public static void clearCommonUseShortcut(Activity context) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(
					SHORTCUTS_TAXI, Context.MODE_PRIVATE);
			if (settings != null) {
				settings.edit().remove(SHORTCUTS_TAXI_COMMONUSE).commit();
			}
		}

	}

	public static void clearHomeShortcut(Activity context) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(
					SHORTCUTS_TAXI, Context.MODE_PRIVATE);
			if (settings != null) {
				settings.edit().remove(SHORTCUTS_TAXI_HOME).commit();
			}
		}
	}
	public static String getHomeShortcut(Activity context) {
		String shortcut = "";
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(
					SHORTCUTS_TAXI, Context.MODE_PRIVATE);
			shortcut = settings.getString(SHORTCUTS_TAXI_HOME, "");
		}
		return shortcut;
	}

	public static boolean hasCommonUseShortcut(Activity activity) {
		return hasNonEmptyPref(activity, SHORTCUTS_TAXI, SHORTCUTS_TAXI_COMMONUSE);
	}

	public static boolean hasHomeShortcut(Activity activity) {
		return hasNonEmptyPref(activity, SHORTCUTS_TAXI, SHORTCUTS_TAXI_HOME);
	}
	/**
	 * Returns true only for a stored non-empty string; a missing key and a stored "" both give
	 * false. The activity must be non-null.
	 */
	private static boolean hasNonEmptyPref(Activity activity, String pref, String key) {
		boolean result = false;
		SharedPreferences preferences = activity.getSharedPreferences(pref,
				Context.MODE_PRIVATE);
		String value = preferences.getString(key, "");
		if ((value != null) && (value.length() != 0)) {
			result = true;
		}
		return result;
	}
}
