/*
 * Models the activity settings from a server response: a setting text, a list of banner URL sets
 * and an optional invite-and-share block. fromJSON reads from the "info" child object when
 * present, otherwise from the object itself. It builds a ShowBanner for each entry of the required
 * "show_banner" array, and an InviteAndShare only when "invite_and_share" exists. Missing string
 * fields fall back to empty strings through JsonHelper, while a missing banner array or a
 * malformed nested object makes the whole parse return null.
 */
package com.baidu.newtaxicomponent.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInfo extends JsonHelper {
    private String settingText;
    private InviteAndShare inviteAndShare;
    /**
     * The constructor creates this list empty, so a parse with no banners leaves an empty list
     * rather than null. It is returned directly, so callers that change it change this object.
     */
    private ArrayList<ShowBanner> showBanners;
    
    public ActivityInfo() {
        showBanners = new ArrayList<ShowBanner>();
    }
    
    /**
     * False when the response had no invite_and_share key or its parse returned null.
     */
    public boolean hasInviteAndShare() {
        return inviteAndShare != null ? true : false;
    }
    
    /**
     * Returns an empty string instead of null when no invite block exists; a present block returns
     * its stored text, which is empty if the key was missing.
     */
    public String getInviteText() {
        return inviteAndShare == null ? "" : inviteAndShare.getInviteText();
    }
    
    public String getInviteUrl() {
        return inviteAndShare == null ? "" : inviteAndShare.getInviteUrl();
    }
    
    public void setInviteAndShare(InviteAndShare inviteAndShare) {
        this.inviteAndShare = inviteAndShare;
    }
    
    public String getSettingText() {
        return settingText;
    }

    public void setSettingText(String setting_text) {
        this.settingText = setting_text;
    }

    /**
     * Private, so only fromJSON adds banners.
     */
    private void addBanner(ShowBanner showBanner) {
        if ( null != showBanners ) {
            showBanners.add(showBanner);
        }
    }
    
    public ArrayList<ShowBanner> getShowBanners() {
        return showBanners;
    }
    
    public static class ShowBanner extends JsonHelper {

        private String settingAdUrl;
        private String verifyAdUrl;
        private String activityUrl;
        
        public String getSettingAdUrl() {
            return settingAdUrl;
        }

        public void setSettingAdUrl(String settting_ad_url) {
            this.settingAdUrl = settting_ad_url;
        }
        
        public String getVerifyAdUrl() {
            return verifyAdUrl;
        }

        public void setVerifyAdUrl(String verify_ad_url) {
            this.verifyAdUrl = verify_ad_url;
        }
        
        public String getActivityUrl() {
            return activityUrl;
        }

        public void setActivityUrl(String activity_url) {
            this.activityUrl = activity_url;
        }
        
        /**
         * Each URL defaults to an empty string, so a missing key leaves that URL empty instead of
         * failing the parse.
         */
        public static ShowBanner fromJSON(JSONObject jsonobject) {
            if(jsonobject == null) {
              Log.e("ActivityInfo", "ActivityInfo createFormJSON jsonobject is null");
              return null;
            }
            
            ShowBanner bannerInfo = new ShowBanner();
            
            String setting_ad_url = getStringOrDefault(jsonobject, "setting_ad_url", "");
            bannerInfo.setSettingAdUrl(setting_ad_url);
            String verify_ad_url = getStringOrDefault(jsonobject, "verify_ad_url", "");
            bannerInfo.setVerifyAdUrl(verify_ad_url);
            String activity_url = getStringOrDefault(jsonobject, "activity_url", "");
            bannerInfo.setActivityUrl(activity_url);
            
            return bannerInfo;
        }
    } 
    
    
    public static class InviteAndShare extends JsonHelper {
        private String inviteText;
        private String inviteUrl;
        
        public String getInviteText() {
            return inviteText;
        }

        public void setInviteText(String invite_text) {
            this.inviteText = invite_text;
        }

        public String getInviteUrl() {
            return inviteUrl;
        }

        public void setInviteUrl(String invite_url) {
            this.inviteUrl = invite_url;
        }
        
        /**
         * A null object gives null; each missing key leaves its field as an empty string.
         */
        public static InviteAndShare fromJSON(JSONObject jsonobject) {
            if(jsonobject == null) {
              Log.e("ActivityInfo", "InviteAndShare createFromJSON jsonobject is null");
              return null;
            }
            
            InviteAndShare invite = new InviteAndShare();
            
            String invite_text = getStringOrDefault(jsonobject, "invite_text", "");
            invite.setInviteText(invite_text);
            String invite_url = getStringOrDefault(jsonobject, "invite_url", "");
            invite.setInviteUrl(invite_url);
            
            return invite;
        }
    } 
    
    public static ActivityInfo fromJSON(JSONObject jsonobject) {
        if(jsonobject == null) {
          Log.e("ActivityInfo", "ActivityInfo createFormJSON jsonobject is null");
          return null;
        }
        
        ActivityInfo activityInfo = null;
        try {
            activityInfo = new ActivityInfo();
            
            JSONObject infoObject;
            // Accepts both a wrapped form with an "info" child and a flat form; an "info" value
            // that is not an object throws, and the parse returns null.
            if (jsonobject.has("info")) {
                infoObject = jsonobject.getJSONObject("info");
            } else {
                infoObject = jsonobject;
            }
            
            String setting_text = getStringOrDefault(infoObject, "setting_text", "");
            activityInfo.setSettingText(setting_text);
            
            // getJSONArray throws when "show_banner" is missing or not an array, so such a
            // response gives null overall rather than an object with no banners.
            JSONArray showBannerArray = infoObject.getJSONArray("show_banner");           
            for(int x=0;x<showBannerArray.length();x++) {
                JSONObject showBannerObject= showBannerArray.getJSONObject(x);   
                ShowBanner bannerInfo = ShowBanner.fromJSON(showBannerObject);
                activityInfo.addBanner(bannerInfo);
            }
            
            if (infoObject.has("invite_and_share")) {
                JSONObject inviteObject = infoObject.getJSONObject("invite_and_share");              
                InviteAndShare inviteAndShare = new InviteAndShare();
                inviteAndShare = InviteAndShare.fromJSON(inviteObject);
                activityInfo.setInviteAndShare(inviteAndShare);
            } else {
                // Clears the invite block so that hasInviteAndShare reports false.
                activityInfo.setInviteAndShare((InviteAndShare)null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        
        return activityInfo;
    }

}
