/*
 * Static helpers over four private SharedPreferences files: the add-shortcut tip flag, the sound
 * tip flag, the phone number, and "shortcuts_taxi", which holds a common-use and a home shortcut
 * string. Writes go through commit(), so they are stored when the call returns. Methods that check
 * for a null activity return false or "" or do nothing. The sound-tip, save-shortcut and
 * hasShortcut paths use the activity directly and need a non-null one.
 */
package com.baidu.taxicomponent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class TaxiPrefs {
	
	/**
	 * False both for a null activity and for a flag never written.
	 */
	public static boolean isAddShortcutTipShown(Activity activity){
		if(activity != null){
			SharedPreferences shared = activity.getSharedPreferences("add_shortcut_tip", Context.MODE_PRIVATE);
			return shared.getBoolean("add_shortcut_tip_flag", false);
		}
		return false;
	}
	
	public static void setAddShortcutTipShown(Activity activity,boolean tipShown){
		if(activity != null){
			SharedPreferences shared = activity.getSharedPreferences("add_shortcut_tip", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();
			editor.putBoolean("add_shortcut_tip_flag", tipShown);
			editor.commit();
		}
	}
	
	public static boolean isSoundTipShown(Activity activity){
		SharedPreferences shared = activity.getSharedPreferences("sound_tip", Context.MODE_PRIVATE);
		return shared.getBoolean("sound_tip_flag", false);
	}
	
	public static void setSoundTipShown(Activity activity,boolean isShownTip){
		SharedPreferences shared = activity.getSharedPreferences("sound_tip", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putBoolean("sound_tip_flag", isShownTip);
		editor.commit();
	}
	
	/**
	 * 读取手机号
	 */
	public static String getPhoneNum(Activity activity) {
		// A null activity yields "" without touching TaxiUserInfo.
		if (activity == null) {
			return "";
		}
		String telNum = "";
		SharedPreferences shared = activity.getSharedPreferences("taxi_phonenum", Context.MODE_PRIVATE);
		telNum = shared.getString("phonenum", "");
		// Side effect: every read also copies the number, "" if none is stored, into the
		// TaxiUserInfo singleton.
		TaxiUserInfo.getInstance().setUserTel(telNum);
		return telNum;
	}
	
	/**
	 * 保存手机号
	 */
	public static void savePhoneNum(Activity activity, String phoneNum) {
		// Only writes the file; TaxiUserInfo picks the number up on the next getPhoneNum call.
		if (activity != null) {
			SharedPreferences sp = activity.getSharedPreferences("taxi_phonenum", Context.MODE_PRIVATE);
			SharedPreferences.Editor phoneNumEditor = sp.edit();
			phoneNumEditor.putString("phonenum", phoneNum);
		     phoneNumEditor.commit();
		}
	}
	
	/**
	 * 保存快捷点
	 */
	public static void saveCommonUseShortcut(Activity activity, String shortcut) {
		// Overwrites any previous common-use shortcut; the home key in the same file is untouched.
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"shortcuts_taxi", Activity.MODE_PRIVATE);
		SharedPreferences.Editor shortcutsCommonUseEditor = sharedPreferences.edit();
		shortcutsCommonUseEditor.putString("shortcuts_taxi_commonuse", shortcut);
		shortcutsCommonUseEditor.commit();
	}
	
	/**
	 * 保存家快捷点
	 */
	public static void saveHomeShortcut(Activity activity, String addressInfo) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"shortcuts_taxi", Activity.MODE_PRIVATE);
		SharedPreferences.Editor shortcutsHomeEditor = sharedPreferences.edit();
		shortcutsHomeEditor.putString("shortcuts_taxi_home", addressInfo);
		shortcutsHomeEditor.commit();
	}
	
	/**
	 * 读取快捷点
	 */
	public static String getCommonUseShortcut(Activity activity) {
		// Returns "" both for a null activity and when nothing is stored, so callers cannot tell
		// these apart; hasCommonUseShortcut answers false in the second case.
		if (activity == null) {
			return "";
		}
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"shortcuts_taxi", Activity.MODE_PRIVATE);
		String result = sharedPreferences.getString("shortcuts_taxi_commonuse", "");
		return result;
	}
	
	/**
	 * 清除快捷地点
	 */
	public static void clearCommonUseShortcut(Activity activity) {
		if (activity != null) {
			SharedPreferences sharedPreferences = activity.getSharedPreferences(
					"shortcuts_taxi", Activity.MODE_PRIVATE);
			if (sharedPreferences != null) {
				// After removal, reads return "" and hasCommonUseShortcut returns false.
				sharedPreferences.edit().remove("shortcuts_taxi_commonuse").commit();
			}
		}
	}
	
	/**
	 * 清除家地点
	 */
	public static void clearHomeShortcut(Activity activity) {
		if (activity != null) {
			SharedPreferences sharedPreferences = activity.getSharedPreferences(
					"shortcuts_taxi", Activity.MODE_PRIVATE);
			if (sharedPreferences != null) {
				sharedPreferences.edit().remove("shortcuts_taxi_home").commit();
			}
		}
	}
	
	/**
	 * 读取家快捷点
	 */
	public static String getHomeShortcut(Activity activity) {
		if (activity == null ) {
			return "";
		}
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"shortcuts_taxi", Activity.MODE_PRIVATE);
		String result = sharedPreferences.getString("shortcuts_taxi_home", "");
		return result;
	}
	/**
	 * 常用地点是否存在
	 */
	public static boolean hasCommonUseShortcut(Activity activity){
		// Delegates with the shared file name; the home variant differs only in its key.
		return hasShortcut(activity, "shortcuts_taxi", "shortcuts_taxi_commonuse");
	}
	
	/**
	 * 家地点是否存在
	 */
	public static boolean hasHomeShortcut(Activity activity){
		return hasShortcut(activity, "shortcuts_taxi", "shortcuts_taxi_home");
	}
	
	/**
	 * 某个快捷点是否存在
	 */
	private static boolean hasShortcut(Activity activity,String shortcutName, String settingKey){
		 // A missing key and a stored empty string both count as absent, e.g. after
		 // clearHomeShortcut or saveHomeShortcut(activity, "").
		 SharedPreferences sharedPreferences = activity.getSharedPreferences(
				shortcutName, Activity.MODE_PRIVATE);
		String content = sharedPreferences.getString(settingKey, "");
		if(content == null || content.length() == 0){
			return false;
		}
		return true;
	}
	

	
}
