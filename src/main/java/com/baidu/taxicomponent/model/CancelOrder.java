/*
 * Parses the reply to a cancel request according to the error number the caller passes in. For
 * -751 it keeps err_text and, when taxi_info is present, a ReplyInfo that is also stored on the
 * TaxiUserInfo singleton. For -750 it keeps only err_text, and other numbers yield an empty
 * object. Null input or any exception, such as a missing "info" object, gives null.
 */
package com.baidu.taxicomponent.model;

import android.util.Log;

import com.baidu.taxicomponent.TaxiUserInfo;

import org.json.JSONObject;

/**
 * 取消订单类
 */

public class CancelOrder extends JsonUtils{
	
	/**
	 * 错误信息
	 */
	private String errText;
	/**
	 * 司机对订单的回复信息
	 */
	private ReplyInfo  replyInfo;
	
	public String getErrText() {
		return errText;
	}
	public void setErrText(String errText) {
		this.errText = errText;
	}
	public void setReplyInfo(ReplyInfo replyInfo){
		this.replyInfo = replyInfo;
	}
	
	public static CancelOrder createFromJson(int errno, JSONObject jsonobject){
		 CancelOrder cancelOrder;
		 if(jsonobject == null){
			 Log.e("CancelOrder", "CancelOrder createFromJSON jsonobject is null");
			 cancelOrder = null;
		 }else{
				cancelOrder = new CancelOrder();
				try {
					JSONObject infoObject = jsonobject.getJSONObject("info");
					if(errno == -751){
						if(infoObject.has("err_text")){
							String errtext;
							errtext = infoObject.getString("err_text");
							cancelOrder.setErrText(errtext);
						}
						if(infoObject.has("taxi_info")){
							ReplyInfo replyInfo;
							replyInfo =new ReplyInfo();
							// ReplyInfo is built from the whole info object, not from its
							// taxi_info value; the key check only gates the call.
							replyInfo = ReplyInfo.createFromJson(infoObject);
							cancelOrder.setReplyInfo(replyInfo);
							TaxiUserInfo  userInfo = TaxiUserInfo.getInstance();
							userInfo.setDriverReply(replyInfo);
						}
					}else if(errno == -750){
						if(infoObject.has("err_text")){
							String errtext = infoObject.getString("err_text");
							cancelOrder.setErrText(errtext);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					cancelOrder = null;
				}
		 }
		return cancelOrder;
	 }
}
