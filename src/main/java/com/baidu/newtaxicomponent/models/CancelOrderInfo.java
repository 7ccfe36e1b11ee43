/*
 * Parses the response to a cancel-order request. Only when the error number is -751 does it read a
 * driver reply from the JSON; it keeps that reply on the result and also stores it in the shared
 * TaxiUserInfo. Any other error number gives an empty CancelOrderInfo.
 */
package com.baidu.newtaxicomponent.models;

import android.util.Log;

import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.cache.DebugLog;

import org.json.JSONObject;

/**
 * 解析取消接口返回的内容
 */
public class CancelOrderInfo extends JsonHelper {

    /**
     * Stays null unless errno was -751 at parse time.
     */
    private ReplyInfo replyInfo;

    public void setReplyInfo(ReplyInfo reply) {
        replyInfo = reply;
    }
    
    public static CancelOrderInfo fromJSON(int errno, JSONObject jsonobject) {
        if(jsonobject == null) {
          Log.e("CancelOrder", "CancelOrder createFromJSON jsonobject is null");
          return null;
        }
        
        CancelOrderInfo cancelOrder = null;
        DebugLog.logError("yang10", "CancelOrder: createFormJSON errno:"+errno);
        
        try {
            cancelOrder = new CancelOrderInfo();
            // errno为-751时解析司机回复信息并保存到用户信息
            if (errno == -751) {                
                ReplyInfo reply = new ReplyInfo();
                reply = ReplyInfo.fromJson(jsonobject);
                cancelOrder.setReplyInfo(reply);
                
                TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
                userInfo.setDriverReply(reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }      
        return cancelOrder;
    }
}
