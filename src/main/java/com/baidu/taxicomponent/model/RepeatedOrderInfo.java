/*
 * Parses the reply to an order reconnect request: the last order's id and status, plus driver
 * reply data when that status is 2. Parsing also changes shared state. For status 2, the parsed
 * ReplyInfo is stored both on this object and in the TaxiUserInfo singleton, so a call to
 * createFromJSON updates that singleton.
 */
package com.baidu.taxicomponent.model;

import android.util.Log;

import com.baidu.taxicomponent.TaxiUserInfo;

import org.json.JSONObject;

/**
 * 订单重连回复信息类
 */
public class RepeatedOrderInfo extends JsonUtils {

	// 最后一个订单的id
	private String lastOrderId;
	// 最后一个订单的状态
	private int lastStatus;
	// 如果最后一个订单状态正在进行，则保存司机回复数据
	private ReplyInfo replyInfo;
	
	public void setReplyInfo(ReplyInfo replyInfo) {
		this.replyInfo = replyInfo;
	}

	public int getLastStatus() {
		return lastStatus;
	}

	public void setLastOrderId(String lastOrderId) {
		this.lastOrderId = lastOrderId;
	}
	
	public void setLastStatus(int lastStatus) {
		this.lastStatus = lastStatus;
	}

    /**
     * 从json中解析获取订单重连回复信息
     *
     * @param jsonObject
     * json的info字段包括以下信息：
     * 	<pre>
     * 	last_order_id 最后一个订单的order_id
     *  last_status 最后一个订单的状态，为2时还包含司机回复信息字段
     *	</pre>
     * @return 订单重联信息
     */
    public static RepeatedOrderInfo createFromJSON(JSONObject jsonObject) {
        if (jsonObject == null) {
            Log.e("RepeatedOrderInfo", "RepeatedOrderInfo createFormJSON jsonobject is null");
            return null;
        }
        RepeatedOrderInfo repeatedOrderInfo = new RepeatedOrderInfo();
        try {
            // info, last_order_id and last_status are all required; any missing key throws, and
            // the catch returns null.
            JSONObject infoJsonObject = jsonObject.getJSONObject("info");

            String lastOrderId = infoJsonObject.getString("last_order_id");
            repeatedOrderInfo.setLastOrderId(lastOrderId);
            
            int lastStatus = infoJsonObject.getInt("last_status");
            repeatedOrderInfo.setLastStatus(lastStatus);
            
            // 如果最后一个订单还在进行中，则创建ReplyInfo数据对象
          	if (lastStatus == 2) {
          		ReplyInfo replyInfo = new ReplyInfo();
                
                // ReplyInfo is read from the same info object, not from a nested key.
                replyInfo = ReplyInfo.createFromJson(infoJsonObject);
                repeatedOrderInfo.setReplyInfo(replyInfo);
                
                // 将司机回复信息保存到用户信息单例
				TaxiUserInfo taxiUserInfo = TaxiUserInfo.getInstance();
				// Any other status leaves both replyInfo and the singleton untouched.
				taxiUserInfo.setDriverReply(replyInfo);
          	}

        } catch (Exception e) {
            e.printStackTrace();
            repeatedOrderInfo = null;
        }
        return repeatedOrderInfo;
    }
}
