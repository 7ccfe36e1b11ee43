/*
 * Reads account-restriction details from the "info" child of a response: error text, service
 * phone, ban type and end time, success count, limit and order id. Besides filling a CheatInfo, it
 * copies the limit and order id into the shared TaxiUserInfo, so a successful parse also changes
 * app-wide state.
 */
package com.baidu.newtaxicomponent.models;

import android.util.Log;

import com.baidu.newtaxicomponent.TaxiUserInfo;

import org.json.JSONObject;

/**
 * 解析作弊信息
 */
public class CheatInfo extends JsonHelper {

    private String errText;
    private String servicePhone;
    private String banType;
    private String banEndTime;
    private int successNum;
    private int limit;
    private String orderId;
    
    
    public void setSuccessNum(int successNum) {
    	this.successNum = successNum;
    }
    
    public void setLimit(int limit){
    	this.limit = limit;
    }
    
    
    public void setOrderId(String orderId) {
    	this.orderId = orderId;
    }
    
    
    public String getErrText() {
        return errText;
    }

    public void setErrText(String errText) {
        this.errText = errText;
    }

    public String getServicePhone() {
        return servicePhone;
    }

    public void setServicePhone(String servicePhone) {
        this.servicePhone = servicePhone;
    }

    public void setBanType(String banType) {
        this.banType = banType;
    }

    public void setBanEndTime(String banEndTime) {
        this.banEndTime = banEndTime;
    }

    public static CheatInfo fromJSON(JSONObject jsonobject) {
        if (jsonobject == null) {
            Log.e("CheatInfo", "CheatInfo createFormJSON jsonobject is null");
            return null;
        }

        CheatInfo info = null;
        try {
            info = new CheatInfo();
            JSONObject infoObject = null;
            // This object is required; if it is missing, the call throws and the method returns
            // null.
            infoObject = jsonobject.getJSONObject("info");

            // Plain getters are used, so err_text, service_phone, success_num, limit and order_id
            // are each required, and a missing or unreadable one makes the whole parse return
            // null.
            String errText = infoObject.getString("err_text");
            info.setErrText(errText);
            String servicePhone = infoObject.getString("service_phone");
            info.setServicePhone(servicePhone);
            
            // Only the two ban fields are optional, and each defaults to the string "0".
            String banType = getStringOrDefault(infoObject, "ban_type", "0");
            info.setBanType(banType);
            String banEndTime = getStringOrDefault(infoObject, "ban_end_time", "0");
            info.setBanEndTime(banEndTime);
            
            int successNum = infoObject.getInt("success_num");
            info.setSuccessNum(successNum);
            int limit = infoObject.getInt("limit");
            info.setLimit(limit);
            String orderId = infoObject.getString("order_id");
            info.setOrderId(orderId);
            
            // Runs only after every required field parsed, so a failed parse leaves TaxiUserInfo
            // unchanged.
            TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
            userInfo.setLimit(limit);
            userInfo.setOrderId(orderId);
            
            
        } catch (Exception e) {
        	e.printStackTrace();
            return null;
        }

        return info;
    }

}
