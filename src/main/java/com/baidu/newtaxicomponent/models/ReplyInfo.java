/*
 * Holds the details of a driver who answered an order and converts them to and from JSON. The
 * details are position, name, plate, company, phone, photo, order and praise counts, rating,
 * points, creation time and payment. fromJson expects the fields wrapped in an "info" object,
 * while parseReplyInfo reads them straight from the object it is given; both return null on a
 * JSONException. Only fromJson reads "driver_average_rate" and "integral_info", and toJson writes
 * neither rate nor integral. PayInfo handles the nested "pay_info" object in both directions.
 */
package com.baidu.newtaxicomponent.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyInfo extends JsonHelper {

	private double lng;
	private double lat;
	private String driverName;
	private String taxiNo;
	private String taxiCompany;
	private String phone;

	private String photoUrl;
	private String orderNum;
	private String praiseNum;
	private int time;
	private PayInfo payInfo;

	private String rate;

	private String integral;

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public PayInfo getPayInfo() {
		return payInfo;
	}

	public void setPayInfo(PayInfo info) {

		this.payInfo = info;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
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

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getTaxiNo() {
		return taxiNo;
	}

	public void setTaxiNo(String taxiNo) {
		this.taxiNo = taxiNo;
	}

	public String getTaxiCompany() {
		return taxiCompany;
	}

	/**
	 * Joins plate and company with one space. For example, taxiNo "A123" and taxiCompany "Blue"
	 * give "A123 Blue"; a null field appears as the text "null".
	 */
	public String getTaxiLabel() {
		return getTaxiNo() + " " + getTaxiCompany();
	}

	public void setTaxiCompany(String taxiCompany) {
		this.taxiCompany = taxiCompany;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public String getPraiseNum() {
		return praiseNum;
	}

	public void setPraiseNum(String praiseNum) {
		this.praiseNum = praiseNum;
	}

	public String getIntegral() {
		return integral;
	}

	public void setIntegral(String integral) {
		this.integral = integral;
	}

	/**
	 * Builds a display line from the labels "接单" (orders taken) and "好评" (good ratings). For
	 * example, orderNum "120" and praiseNum "98" give "接单120 好评98".
	 */
	public String getSummary() {
		return "接单" + getOrderNum() + " " + "好评" + getPraiseNum();
	}

	public static ReplyInfo fromJson(JSONObject jsonObject) {
		ReplyInfo replyInfo = null;
		if (jsonObject == null) {
			Log.e("ReplyInfo", "ReplyInfo createFormJSON jsonobject is null");
			replyInfo = null;
		} else {
			JSONObject infoJsonObject;
			try {
				infoJsonObject = jsonObject.getJSONObject("info");
				replyInfo = new ReplyInfo();
				// lng and lat use the throwing getters, so a missing or non-numeric coordinate
				// makes the whole reply null.
				double lng = infoJsonObject.getDouble("lng");
				replyInfo.setLng(lng);

				double lat = infoJsonObject.getDouble("lat");
				replyInfo.setLat(lat);

				String driverName = getStringOrDefault(infoJsonObject,
						"driver_name", "");
				replyInfo.setDriverName(driverName);

				String taxiNo = getStringOrDefault(infoJsonObject, "taxi_no",
						"");
				replyInfo.setTaxiNo(taxiNo);

				String taxiCompany = getStringOrDefault(infoJsonObject,
						"taxi_company", "");
				replyInfo.setTaxiCompany(taxiCompany);

				String phone = getStringOrDefault(infoJsonObject, "phone", "");
				replyInfo.setPhone(phone);

				if (infoJsonObject.has("photo_url")) {
					String photoUrl = getStringOrDefault(infoJsonObject,
							"photo_url", "");
					replyInfo.setPhotoUrl(photoUrl);
				}

				// Optional here; without the key, rate stays null.
				if (infoJsonObject.has("driver_average_rate")) {
					String rateString = getStringOrDefault(infoJsonObject,
							"driver_average_rate", "");
					replyInfo.setRate(rateString);
				}

				String orderNum = getStringOrDefault(infoJsonObject,
						"order_num", "");
				replyInfo.setOrderNum(orderNum);

				String praiseNum = getStringOrDefault(infoJsonObject,
						"praise_num", "");
				replyInfo.setPraiseNum(praiseNum);

				// integral_info is required in this method. getJSONObject throws when it is absent
				// or not an object, and getString throws when it has no "integral" key; either way
				// the reply comes back null.
				JSONObject  integralInfo = infoJsonObject.getJSONObject("integral_info");
				if (integralInfo != null){
				    replyInfo.setIntegral(integralInfo.getString("integral"));
				}
				
				int time = getIntOrDefault(infoJsonObject, "create_time", 0);
				replyInfo.setTime(time);

				// pay_info is optional; when it is absent, payInfo stays null.
				if (infoJsonObject.has("pay_info")) {
					JSONObject json = (JSONObject) infoJsonObject
							.get("pay_info");
					PayInfo payInfo = PayInfo.fromJSON(json);
					replyInfo.setPayInfo(payInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				replyInfo = null;
			}
		}
		return replyInfo;
	}

	/**
	 * Builds a flat object with no "info" wrapper, so its output has the shape parseReplyInfo
	 * reads rather than the one fromJson reads. org.json's put removes a key whose value is null,
	 * so a null photoUrl is simply omitted. On a JSONException, the partly filled object is still
	 * returned.
	 */
	public static JSONObject toJson(ReplyInfo replyInfo) {
		JSONObject replyJson = null;
		if (replyInfo == null) {
			replyJson = null;
		} else {
			replyJson = new JSONObject();
			try {
				replyJson.put("lng", replyInfo.getLng());
				replyJson.put("lat", replyInfo.getLat());
				replyJson.put("driver_name", replyInfo.getDriverName());
				replyJson.put("phone", replyInfo.getPhone());
				replyJson.put("taxi_no", replyInfo.getTaxiNo());
				replyJson.put("taxi_company", replyInfo.getTaxiCompany());
				replyJson.put("photo_url", replyInfo.getPhotoUrl());
				replyJson.put("order_num", replyInfo.getOrderNum());
				replyJson.put("praise_num", replyInfo.getPraiseNum());
				replyJson.put("create_time", replyInfo.getTime());
				// If PayInfo.toJSON yields null, put drops the "pay_info" key rather than storing
				// a null.
				replyJson.put("pay_info",
						PayInfo.toJSON(replyInfo.getPayInfo()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return replyJson;
	}

	// Parses the reply fields directly from the given object (no "info" wrapper).
	public static ReplyInfo parseReplyInfo(JSONObject infoJsonObject) {
		// Unlike fromJson, this creates the instance before the try and nulls it on failure, so
		// callers still see either a filled object or null.
		ReplyInfo replyInfo = null;
		if (infoJsonObject == null) {
			replyInfo = null;
		} else {
			replyInfo = new ReplyInfo();
			try {
				double lng = infoJsonObject.getDouble("lng");
				replyInfo.setLng(lng);

				double lat = infoJsonObject.getDouble("lat");
				replyInfo.setLat(lat);

				String driverName = getStringOrDefault(infoJsonObject,
						"driver_name", "");
				replyInfo.setDriverName(driverName);

				String taxiNo = getStringOrDefault(infoJsonObject, "taxi_no",
						"");
				replyInfo.setTaxiNo(taxiNo);

				String taxiCompany = getStringOrDefault(infoJsonObject,
						"taxi_company", "");
				replyInfo.setTaxiCompany(taxiCompany);

				String phone = getStringOrDefault(infoJsonObject, "phone", "");
				replyInfo.setPhone(phone);

				if (infoJsonObject.has("photo_url")) {
					String photoUrl = getStringOrDefault(infoJsonObject,
							"photo_url", "");
					replyInfo.setPhotoUrl(photoUrl);
				}

				String orderNum = getStringOrDefault(infoJsonObject,
						"order_num", "");
				replyInfo.setOrderNum(orderNum);

				String praiseNum = getStringOrDefault(infoJsonObject,
						"praise_num", "");
				replyInfo.setPraiseNum(praiseNum);

				int time = getIntOrDefault(infoJsonObject, "create_time", 0);
				replyInfo.setTime(time);

				// getJSONObject is used here, so a "pay_info" value that is not an object throws
				// JSONException and nulls the whole reply.
				if (infoJsonObject.has("pay_info")) {
					JSONObject jsonObject = infoJsonObject
							.getJSONObject("pay_info");
					PayInfo info = PayInfo.fromJSON(jsonObject);
					replyInfo.setPayInfo(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				replyInfo = null;
			}
		}

		return replyInfo;
	}

}
