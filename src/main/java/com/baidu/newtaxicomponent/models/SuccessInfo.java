/*
 * Parses the outcome of sending an order from the response's "info" object: a success count, a
 * limit and the order id. The full response is written to the debug log before parsing. A missing
 * "info" object makes the result null, while each field inside it falls back to a default.
 */
package com.baidu.newtaxicomponent.models;

import android.util.Log;

import com.baidu.newtaxicomponent.cache.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SuccessInfo extends JsonHelper {
	
	private int successNum;
	
	private String orderId;

	private int limit;
	
	public int getLimit() {
		return limit;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}
	public int getSuccessNum() {
		return successNum;
	}
	public void setSuccessNum(int successNum) {
		this.successNum = successNum;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	
	public static SuccessInfo fromJson (JSONObject jsonObject){
		SuccessInfo successInfo = null;
		if (jsonObject == null) {
			Log.e("SuccessInfo", "SuccessInfo createFormJSON jsonobject is null");
			successInfo = null;
		} else {
			JSONObject infoJsonObject;
			try {
				DebugLog.logDebug("debuguser", "send response:" + jsonObject.toString());
				infoJsonObject = jsonObject.getJSONObject("info");
				
				successInfo = new SuccessInfo();
				// success_num, like limit below, falls back to 0.
				int successNum = getIntOrDefault(infoJsonObject, "success_num", 0);
				successInfo.setSuccessNum(successNum);
				
				int limit = getIntOrDefault(infoJsonObject, "limit", 0);
				successInfo.setLimit(limit);
				
				// The fallback id is the string "-1", so callers get "-1" rather than null when
				// the helper cannot read order_id.
				String orderId = getStringOrDefault(infoJsonObject, "order_id", "-1");
				successInfo.setOrderId(orderId);
				
			} catch (JSONException e) {
				e.printStackTrace();
				successInfo = null;
			}
		}
		return successInfo;
	}

}
