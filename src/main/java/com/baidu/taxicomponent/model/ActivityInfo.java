/*
 * Holds promotion settings parsed from a server JSON reply: ad text, link urls and an optional
 * invite-and-share block. parseFromJson reads fields from the "info" sub-object when present,
 * otherwise from the top-level object, and fills any missing string with "". It returns null for
 * null input or when a nested value is not a JSON object. The invite getters return "" when the
 * block is absent.
 */
package com.baidu.taxicomponent.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动类
 */
public class ActivityInfo extends JsonUtils {

	
	/**
	 * Nested block holding invite text and url, filled from an "invite_and_share" object.
	 */
	public static class InviteAndShare extends JsonUtils{
		private String inviteText;
		private String inviteUrl;
		
		public String getInviteText() {
			return inviteText;
		}
		public void setInviteText(String inviteText) {
			this.inviteText = inviteText;
		}
		public String getInviteUrl() {
			return inviteUrl;
		}
		public void setInviteUrl(String inviteUrl) {
			this.inviteUrl = inviteUrl;
		}
		
		/**
		 * Returns null for null input; otherwise each missing key becomes an empty string rather
		 * than an exception.
		 */
		public static InviteAndShare parseFromJson(JSONObject jsonobject){
			InviteAndShare inviteAndShare;
			if (jsonobject == null) {
				Log.e("ActivityInfo", "InviteAndShare createFromJSON jsonobject is null");
				inviteAndShare = null;
			} else {
				inviteAndShare = new InviteAndShare();
				String inviteText = getStringOrDefault(jsonobject,"invite_text", "");
				inviteAndShare.setInviteText(inviteText);
				String inviteUrl = getStringOrDefault(jsonobject,"invite_url", "");
                inviteAndShare.setInviteUrl(inviteUrl);
			}
			return inviteAndShare;
		}
	}
	
	//设置浮层广告文字
	private String settingText;
	
	//设置浮层广告链接跳转url
	private String settingAdUrl;
	
	//完成浮层广告链接跳转url
	private String verifyAdUrl;
	
	//活动链接
	private String activityUrl;
	
	private InviteAndShare inviteAndShare;

	/**
	 * False when the reply had no invite_and_share key, since parseFromJson then stores null.
	 */
	public boolean hasInviteAndShare(){
		if(inviteAndShare == null){
			return false;
		}
		return true;
	}
	
	/**
	 * Returns "" instead of null when no invite block was parsed, so callers need no null check.
	 */
	public String getInviteText(){
		if(inviteAndShare == null){
			return "";
		}
		return inviteAndShare.getInviteText();
	}
	
	public String getInviteUrl(){
		if(inviteAndShare == null){
			return "";
		}
		return inviteAndShare.getInviteUrl();
	}
	
	public void setInviteAndShare(InviteAndShare i) {
		inviteAndShare = i;
	}
	
	/**
	 * 设置浮层广告文字
	 */
	public String getSettingText(){
		return settingText;
	}
	
	public void setSettingText(String setting_text){
		this.settingText = setting_text;
	}
	
	public String getSettingAdUrl(){
		return settingAdUrl;
	}
	
	public void setSettingAdUrl(String settting_ad_url){
		this.settingAdUrl = settting_ad_url;
	}
	
	public String getVerifyAdUrl(){
		return verifyAdUrl;
	}
	
	public void setVerifyAdUrl(String verify_ad_url){
		this.verifyAdUrl = verify_ad_url;
	}
	
	public String getActivityUrl(){
		return activityUrl;
	}
	
	public void setActivityUrl(String activity_url){
		this.activityUrl = activity_url;
	}
	
	 public static ActivityInfo parseFromJson(JSONObject jsonobject) {
		 ActivityInfo activityInfo;
		 if(jsonobject == null){
			 Log.e("ActivityInfo", "ActivityInfo createFormJSON jsonobject is null");
			 activityInfo = null;
		 }else{
			 activityInfo =new ActivityInfo();
				 try{
					 JSONObject infoObject;
					 // getJSONObject throws when "info" exists but is not an object; the catch
					 // then makes the whole result null rather than a partly filled object.
					 if(jsonobject.has("info")){
						 infoObject = jsonobject.getJSONObject("info");
					 }else{
						 infoObject = jsonobject;
					 }
					 String setting_text = getStringOrDefault(infoObject,"setting_text", "");
					 activityInfo.setSettingText(setting_text);
					 
					 String settting_ad_url =  getStringOrDefault(infoObject,"setting_ad_url", "");
					 activityInfo.setSettingAdUrl(settting_ad_url);
					 
					 String  verify_ad_url = getStringOrDefault(infoObject, "verify_ad_url", "");
					 activityInfo.setVerifyAdUrl(verify_ad_url);
					 
					 String  activity_url = getStringOrDefault(infoObject,"activity_url", "");
					 activityInfo.setActivityUrl(activity_url);
					
					 // With the key present, getJSONObject either returns a non-null object or
					 // throws, so the nested parse yields a block; without the key the block stays
					 // null and the invite getters fall back to "".
					 if(infoObject.has("invite_and_share")){
						JSONObject inviteObject = infoObject.getJSONObject("invite_and_share");
						InviteAndShare i = new InviteAndShare();
						 i = InviteAndShare.parseFromJson(inviteObject);
						activityInfo.setInviteAndShare(i);
					 }else{
						 activityInfo.setInviteAndShare((InviteAndShare)null);
					 }
					 
				}catch(JSONException e){
					activityInfo = null;
					e.printStackTrace();
				}
			 
		 }
		 return activityInfo;
	 }
}
