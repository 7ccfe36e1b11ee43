/*
 * Parses and writes one payment option of an order: pay type, banner, toast and activity texts,
 * and reward. createFromJSON requires all five keys and returns null if any of them is missing.
 * toJSONArray writes a list back out through the private toJSON with the same keys, so each
 * element of its output can be read back by createFromJSON.
 */
package com.baidu.taxicomponent.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付信息，其中包括：（放在MyOrderInfo的每一项OrderItem中）
 * 1. 支付方式，0：现金，1：线上支付
 * 2. 支付Banner文案
 * 3. 支付开关下的toast文案
 * 4. 支付方式活动文案
 * 5. 奖励金额
 * 
 */
public class PayInfoItem extends JsonUtils{
	
	// pay type 0:现金支付，1：线上支付
	private int payType;
	// 底部Banner话术
	private String bannerText;
	// 点击支付方式toast弹层话术
	private String toastText;
	// 行程中支付方式展示话术
	private String activityText;
	// 奖励金额
	private String reward;
	
	public int getPayType() {
		return payType;
	}
 
	public void setPayType(int payType) {
		this.payType = payType;
	}

	public String getBannerText() {
		return bannerText;
	}

	public void setBannerText(String bannerText) {
		this.bannerText = bannerText;
	}

	public String getToastText() {
		return toastText;
	}

	public void setToastText(String toastText) {
		this.toastText = toastText;
	}

	public String getActivityText() {
		return activityText;
	}

	public void setActivityText(String activityText) {
		this.activityText = activityText;
	}

	public String getReward() {
		return reward;
	}

	public void setReward(String reward) {
		this.reward = reward;
	}

	/**
	 * JSON解析为PayInfoItem类型数据
	 * 
	 * @param jsonObject
	 * @return PayInfoItem
	 */
	public static PayInfoItem createFromJSON(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}
		PayInfoItem payInfoItem = null;
		try {
			payInfoItem = new PayInfoItem();
			// 获取pay_type字段，不存在抛异常
			int payType = jsonObject.getInt("pay_type");
			// getInt throws when pay_type is missing or cannot be read as a number; the library
			// coerces a numeric string such as "1".
			payInfoItem.setPayType(payType);
			
			// 获取JSON中字段数据，若失败抛异常
			String bannerText = jsonObject.getString("banner_text");
			payInfoItem.setBannerText(bannerText);
			
			String toastText = jsonObject.getString("toast_text");
			payInfoItem.setToastText(toastText);
			
			String activityText = jsonObject.getString("activity_text");
			payInfoItem.setActivityText(activityText);
			
			String reward = jsonObject.getString("reward");
			payInfoItem.setReward(reward);

		} catch (JSONException e) {
			e.printStackTrace();
			// The partly filled object is dropped, so a single missing key yields null.
			payInfoItem = null ;
		}
		
		return payInfoItem;
	}
	
	/**
	 * 将list转换为JsonArray类型数组
	 * 
	 * @param list
	 * @return JSONArray
	 */
	public static JSONArray toJSONArray(List<PayInfoItem> list) {
		if (list == null) {
			return null;
		}
		JSONArray jsonArray = new JSONArray();
		
		try {
			int length = list.size();
			for (int i = 0; i < length; ++i) {
				JSONObject saveJSON = toJSON(list.get(i));
				// Only a null list element produces a null here. It is skipped, but index i is
				// still used for later puts, so the following items keep their original positions
				// and that slot is left as a gap.
				if (saveJSON != null) {
					jsonArray.put(i, saveJSON);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonArray;
	}
	
	private static JSONObject toJSON(PayInfoItem payInfoItem) {
		if (payInfoItem == null) {
			return null;
		}
		JSONObject ret = new JSONObject();

		try {
			ret.put("pay_type", payInfoItem.getPayType());
			ret.put("banner_text", payInfoItem.getBannerText());
			ret.put("toast_text", payInfoItem.getToastText());
			ret.put("activity_text", payInfoItem.getActivityText());
			ret.put("reward", payInfoItem.getReward());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}
}
