/*
 * Parses an anti-cheating ban reply from the "info" object into text, service phone, ban type and
 * end time, order counts and an order id. err_text, service_phone, success_num, limit and order_id
 * are required: if any is missing, the exception is caught and the result is null. Only ban_type
 * and ban_end_time are optional, each defaulting to "0". After a full parse, limit and order id
 * are also copied into the TaxiUserInfo singleton.
 */
package com.baidu.taxicomponent.model;

import android.util.Log;

import com.baidu.taxicomponent.TaxiUserInfo;

import org.json.JSONObject;

/**
 * 防作弊类
 */
public class CheatInfo extends JsonUtils {
	
	/**
	 * 封禁截止时间
	 */
	private String banEndTime;
	/**
	 * 0：暂时封禁，1：永久封禁
	 */
	private String banType;
	 /**
	  * 客服的电话号码
	  */
	private String servicePhone;
	 /**
	  * 聊天框提示的文案
	  */
	private String errText;
	 /**
	  * 服务器维护的orderid
	  */
	private String orderId;
	
	public void setSuccessNum(int success_num) {
		this.successNum = success_num;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	  * 当前成功订单数
	  */
	private int successNum;
	 /**
	  * 客户端封禁的极限数
	  */
	private int limit;
	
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
	
	/**
	 * 设置封禁类型
	 * @param banType
	 */
	public void setBanType(String banType){
		this.banType = banType;
	}
	/**
	 * 设置截止时间
	 * @param banEndTime
	 */
	public void setBanEndTime(String banEndTime){
		this.banEndTime = banEndTime;
	}

	public static CheatInfo parseFromJson(JSONObject jsonobject) {
		 CheatInfo cheatInfo ;
		 if(jsonobject == null){
			 Log.e("CheatInfo", "CheatInfo createFormJSON jsonobject is null");
			 cheatInfo = null;
		 }else{
			 cheatInfo =new CheatInfo();
			try{
				 JSONObject infoObject = jsonobject.getJSONObject("info");
				 String errText = infoObject.getString("err_text");
				 cheatInfo.setErrText(errText);
				 
				 String servicePhone = infoObject.getString("service_phone");
				 cheatInfo.setServicePhone(servicePhone);

				 // By the field's documented values, a missing ban_type thus reads as a temporary
				 // ban.
				 String banType = getStringOrDefault(infoObject,"ban_type", "0");
				 cheatInfo.setBanType(banType);
				 
				 String banEndTime = getStringOrDefault(infoObject,"ban_end_time", "0");
				 cheatInfo.setBanEndTime(banEndTime);
				 
				int successNum = infoObject.getInt("success_num");
				 cheatInfo.setSuccessNum(successNum);
				 
				 int limit = infoObject.getInt("limit");
				 cheatInfo.setLimit(limit);
				 
				 String orderId = infoObject.getString("order_id");
				 cheatInfo.setOrderId(orderId);
				 
				// Placed after every required read, so a parse that fails on any field leaves the
				// singleton's limit and order id untouched.
				TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
			 	userInfo.setLimit(limit);
			 	userInfo.setOrderId(orderId);
				 
			 } catch(Exception e){
				e.printStackTrace();
				cheatInfo = null;
			 }
		 }
		 return cheatInfo;
	 }
	
}
