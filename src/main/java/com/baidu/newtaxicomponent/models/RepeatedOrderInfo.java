/*
 * Reads the last order id and status from a response's "info" object. When the status is 2, it
 * also builds driver reply details and stores them in the shared TaxiUserInfo singleton, so
 * parsing has a side effect beyond the returned object. Any exception, runtime ones included,
 * makes the result null.
 */
package com.baidu.newtaxicomponent.models;

import android.util.Log;

import com.baidu.newtaxicomponent.TaxiUserInfo;

import org.json.JSONObject;

public class RepeatedOrderInfo extends JsonHelper {

	private String lastOrderId;
	private int lastStatus;
	private ReplyInfo replyInfo;

	public void setReplyInfo(ReplyInfo replyInfo) {
		this.replyInfo = replyInfo;
	}

	public int getLastStatus() {
		return lastStatus;
	}

	public void setLastStatus(int lastStatus) {
		this.lastStatus = lastStatus;
	}

	public void setLastOrderId(String lastOrderId) {
		this.lastOrderId = lastOrderId;
	}

	public static RepeatedOrderInfo fromJson(JSONObject jsonObject) {
		RepeatedOrderInfo repeatedOrderInfo = null;
		if (jsonObject == null) {
			Log.e("RepeatedOrderInfo",
					"RepeatedOrderInfo createFormJSON jsonobject is null");
			repeatedOrderInfo = null;
		} else {
			repeatedOrderInfo = new RepeatedOrderInfo();
			try {
				JSONObject infoJsonObject = jsonObject.getJSONObject("info");
				String lastOrderId = infoJsonObject.getString("last_order_id");
				repeatedOrderInfo.setLastOrderId(lastOrderId);
				int lastStatus = infoJsonObject.getInt("last_status");
				repeatedOrderInfo.setLastStatus(lastStatus);
				// Only status 2 triggers reply parsing. ReplyInfo.fromJson receives the "info"
				// object itself here, so it looks for a further nested "info" key inside it.
				if (lastStatus == 2) {
					ReplyInfo replyInfo = new ReplyInfo();
					replyInfo = ReplyInfo.fromJson(infoJsonObject);
					repeatedOrderInfo.setReplyInfo(replyInfo);
					// The reply may be null if ReplyInfo.fromJson failed, and that null is stored
					// in the singleton as well. The singleton is updated before returning,
					// whatever the caller later does with this result.
					TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
					userInfo.setDriverReply(replyInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
				repeatedOrderInfo = null;
			}
		}
		return repeatedOrderInfo;
	}
}
