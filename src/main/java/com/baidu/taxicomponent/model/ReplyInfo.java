/*
 * Holds a driver's reply to a taxi order and converts it to and from JSON. createFromJson reads
 * the server response, where all fields sit under a nested "info" object, while parseFromJson
 * reads the flat layout that toJson writes. Both return null when a required value is missing or
 * of the wrong type. Pay entries are turned into PayInfoItem objects and kept in payInfoList,
 * which starts empty. The getters also build display strings from the plate number, fleet and the
 * order and praise counts.
 */
package com.baidu.taxicomponent.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 司机应答的model
 */
public class ReplyInfo extends JsonUtils {

    /**
     * Parsed from create_time with 0 as the default, and written back by toJson as a number.
     */
    private int createTime;
    /**
     * 经度
     */
    private double lng;
    /**
     * 纬度
     */
    private double lat;
    private String driverName;
    /**
     * 车牌号
     */
    private String taxiNo;
    /**
     * 乘车司机车辆所属车队
     */
    private String taxiCompany;

    private String phone;
    /**
     * 司机照片link
     */
    private String photoUrl;

    /**
     * 司机接单数
     */
    private String orderNum;
    /**
     * 司机好评数
     */
    private String praiseNum;

    /**
     * Set only by createFromJson, from integral_info.integral; toJson does not write it and
     * parseFromJson does not read it, so it is lost on a round trip through the flat layout.
     */
    private String integral;
    
    /**
     * Starts as an empty list so addPayInfo can append at once. setPayInfoList swaps in the
     * caller's list by reference and getPayInfoList hands out that same list, so changes made
     * through either are shared.
     */
    private ArrayList<PayInfoItem> payInfoList = new ArrayList<PayInfoItem>();

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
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

    public String getTaxiDescription() {
        // String.valueOf and append both turn null into the text "null"; for taxiNo "A1" and
        // company "X" the result is "A1 X".
        return new StringBuilder(String.valueOf(getTaxiNo())).append(" ").append(getTaxiCompany()).toString();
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
    public String getOrderAndPraiseText() {
        // The counts are stored as strings and joined as they are: orderNum "12" and praiseNum "8"
        // give "接单12 好评8".
        return "接单"+getOrderNum()+" 好评" + getPraiseNum();
    }

    public void addPayInfo(JSONObject jsonObject) {
        // A null result from PayInfoItem.createFromJSON is dropped, so the list can end up shorter
        // than the JSON array it came from.
        PayInfoItem info = PayInfoItem.createFromJSON(jsonObject);
        if (info != null) {
            payInfoList.add(info);
        }
    }
    public ArrayList<PayInfoItem> getPayInfoList() {
        return payInfoList;
    }
    
    public void setPayInfoList(ArrayList<PayInfoItem> info) {
        payInfoList = info;
    }
    /**
     * 通过json创建对象
     */
    public static ReplyInfo createFromJson(JSONObject jsonObject) {
        ReplyInfo replyInfo = null;
        if (jsonObject == null) {
            Log.e("ReplyInfo", "ReplyInfo createFormJSON jsonobject is null");
            return replyInfo;
        }
        try {
            // Every field is read from the nested "info" object; without it getJSONObject throws
            // and the method returns null.
            JSONObject infoJsonObject = jsonObject.getJSONObject("info");
            replyInfo = new ReplyInfo();

            // lng and lat are required: getDouble throws when either is missing or not numeric,
            // and the partly built object is then discarded.
            double lng = infoJsonObject.getDouble("lng");
            replyInfo.setLng(lng);

            double lat = infoJsonObject.getDouble("lat");
            replyInfo.setLat(lat);

            String driverName = getStringOrDefault(infoJsonObject, "driver_name", "");
            replyInfo.setDriverName(driverName);

            String taxiNo = getStringOrDefault(infoJsonObject, "taxi_no", "");
            replyInfo.setTaxiNo(taxiNo);

            String taxiCompany = getStringOrDefault(infoJsonObject, "taxi_company", "");
            replyInfo.setTaxiCompany(taxiCompany);

            String phone = getStringOrDefault(infoJsonObject, "phone", "");
            replyInfo.setPhone(phone);

            // Without the key, photoUrl stays null and toJson later leaves photo_url out.
            if (infoJsonObject.has("photo_url")) {
                String photoUrl = getStringOrDefault(infoJsonObject, "photo_url", "");
                replyInfo.setPhotoUrl(photoUrl);
            }

            String orderNum = getStringOrDefault(infoJsonObject, "order_num", "");
            replyInfo.setOrderNum(orderNum);

            String praiseNum = getStringOrDefault(infoJsonObject, "praise_num", "");
            replyInfo.setPraiseNum(praiseNum);
            
            // integral_info and its integral field are both required here; getJSONObject and
            // getString throw when either is missing, which makes the whole result null.
            JSONObject integralInfo = infoJsonObject.getJSONObject("integral_info");
            if (null != integralInfo) {
            	   replyInfo.setIntegral(integralInfo.getString("integral"));
            	}
            
            int createTime = getIntOrDefault(infoJsonObject, "create_time", 0);
            replyInfo.setCreateTime(createTime);
            
            // pay_info must be present as an array in this layout, unlike parseFromJson where it
            // is optional.
            JSONArray jsonArray = infoJsonObject.getJSONArray("pay_info");
            for (int i =0; i < jsonArray.length(); i++)
            {
            		// optJSONObject yields null for an entry that is not an object instead of
            		// throwing, and addPayInfo keeps only non-null results of
            		// PayInfoItem.createFromJSON.
            		replyInfo.addPayInfo(jsonArray.optJSONObject(i));
            }
        } catch (JSONException e) {
            // Any JSON error discards the object, even when most fields were already set.
            replyInfo = null;
            e.printStackTrace();
        }
        return replyInfo;
    }

    /**
     * Writes the flat layout that parseFromJson reads, with no "info" wrapper and no integral
     * field; a null argument gives null.
     */
    public static JSONObject toJson(ReplyInfo info) {
        JSONObject replyJson = null;
        if (info == null) {
            return replyJson;
        }

        replyJson = new JSONObject();
        // A JSONException, such as put rejecting a NaN coordinate, is only printed, and the keys
        // written before it stay in the returned object.
        try {
            replyJson.put("lng", info.getLng());
            replyJson.put("lat", info.getLat());
            replyJson.put("driver_name", info.getDriverName());
            replyJson.put("phone", info.getPhone());
            replyJson.put("taxi_no", info.getTaxiNo());
            replyJson.put("taxi_company", info.getTaxiCompany());
            replyJson.put("photo_url", info.getPhotoUrl());
            replyJson.put("order_num", info.getOrderNum());
            replyJson.put("praise_num", info.getPraiseNum());
            replyJson.put("create_time", info.getCreateTime());
            // Each pay entry is serialized by PayInfoItem.toJSONArray.
            replyJson.put("pay_info", PayInfoItem.toJSONArray(info.getPayInfoList()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return replyJson;
    }

    /**
     * Reads a flat object with no "info" wrapper. As with createFromJson, a parse error returns
     * null.
     */
    public static ReplyInfo parseFromJson(JSONObject json) {
        ReplyInfo info = null;
        if (json == null) {
            return info;
        }

        // The object is created before the try block, so the catch has to reset it to null for a
        // failure to show up as a null result.
        info = new ReplyInfo();
        JSONObject jsonData = json;

        try {
            // If "lng" or "lat" is missing, the result is null.
            double lng = jsonData.getDouble("lng");
            info.setLng(lng);

            double lat = jsonData.getDouble("lat");
            info.setLat(lat);

            String driverName = getStringOrDefault(jsonData, "driver_name", "");
            info.setDriverName(driverName);

            String taxiNo = getStringOrDefault(jsonData, "taxi_no", "");
            info.setTaxiNo(taxiNo);

            String taxiCompany = getStringOrDefault(jsonData, "taxi_company", "");
            info.setTaxiCompany(taxiCompany);

            String phone = getStringOrDefault(jsonData, "phone", "");
            info.setPhone(phone);

            if (jsonData.has("photo_url")) {
                String photoUrl = getStringOrDefault(jsonData, "photo_url", "");
                info.setPhotoUrl(photoUrl);
            }

            String orderNum = getStringOrDefault(jsonData, "order_num", "");
            info.setOrderNum(orderNum);

            String praiseNum = getStringOrDefault(jsonData, "praise_num", "");
            info.setPraiseNum(praiseNum);
            
            int createTime = getIntOrDefault(jsonData, "create_time", 0);
            info.setCreateTime(createTime);
            
            // When pay_info is absent, the empty list created with the field is kept; when it is
            // present, a newly built list replaces it.
            if (jsonData.has("pay_info")) {
            		// getJSONArray throws if pay_info is not an array, which makes the result
            		// null.
            		JSONArray payInfoes = jsonData.getJSONArray("pay_info");
            		ArrayList<PayInfoItem> infoList = new ArrayList<PayInfoItem>();
            		for (int i = 0; i < payInfoes.length(); i++) {
            			// getJSONObject throws on a non-object entry, so the result is null.
            			JSONObject obj = payInfoes.getJSONObject(i);
            			PayInfoItem item = PayInfoItem.createFromJSON(obj);
            			if (item != null) {
            				infoList.add(item);
            			}
            		}
            		info.setPayInfoList(infoList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            info = null;
        }

        return info;
    }
}
