/*
 * Parses a driver's latest position from a response's info object: coordinates, straight-line
 * distance, remaining-time text, and an arrival flag read through isArrived.
 */
package com.baidu.taxicomponent.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 司机最新位置详细信息
 *
 */
public class RealtimeTaxiInfo extends JsonUtils{

	// 司机位置经度
	private double lng;
	// 司机位置纬度
	private double lat;
	// 司机位置与用户的直线距离
	private String distance;
	// 1：司机已到，0：未到
	private int arrived;
	// 剩余时间描述
	private String restTime;

	public String getRestTime() {
		return restTime;
	}

	public void setRestTime(String restTime) {
		this.restTime = restTime;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public boolean isArrived() {
		return (1 == arrived);
	}

	public void setArrived(int arrived) {
		this.arrived = arrived;
	}

	/**
	 * JSON解析为realtimeTaxiInfo型数据
	 * 
	 * @param jsonObject
	 * @return RealtimeTaxiInfo
	 */
	public static RealtimeTaxiInfo createFromJSON(JSONObject jsonObject) {
		if (jsonObject == null) {
			Log.e("RealtimeTaxiInfo", "ReplyInfo createFormJSON jsonobject is null");
			return null;
		}

		// 初始化
		RealtimeTaxiInfo	taxiInfo = null;

		try {
			// 获取info字段，不存在抛异常
			JSONObject infoJsonObject = jsonObject.getJSONObject("info");

			taxiInfo = new RealtimeTaxiInfo();

			// lng and lat are required: getDouble throws if either is missing or not numeric, and
			// the catch turns that into null.
			double lng = infoJsonObject.getDouble("lng");
			taxiInfo.setLng(lng);

			double lat = infoJsonObject.getDouble("lat");
			taxiInfo.setLat(lat);

			String distance = getStringOrDefault(infoJsonObject, "distance", "");
			taxiInfo.setDistance(distance);
			
			String restTime = getStringOrDefault(infoJsonObject, "rest_time", "");
			taxiInfo.setRestTime(restTime);
			
			// 1 is passed as the default for is_arrived. isArrived is true only for exactly 1, so
			// 0 or 2 read as not arrived.
			int arrived = getIntOrDefault(infoJsonObject, "is_arrived", 1);
			taxiInfo.setArrived(arrived);

		} catch (JSONException e) {
			e.printStackTrace();
			taxiInfo = null;
		}

		return taxiInfo;
	}
}
