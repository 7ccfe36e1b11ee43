/*
 * Represents one taxi with its position, driver, plate, fleet and photo link. It is built from a
 * flat JSON object and written back as a JSON array of such objects. createFromJson requires lng
 * and lat and fills the text fields afterwards with defaults, while toJsonArray turns a list into
 * a JSONArray through the private toJson. photoUrl has a setter but no getter, so it is only read
 * back through toJson.
 */
package com.baidu.taxicomponent.model;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示一个出租车的信息
 */
public class TaxiInfo extends JsonUtils {
    private double lng;
    private double lat;
    private String driverName;
    private String taxiNo;
    private String taxiCompany;
    /**
     * Stays null unless the input has a photo_url key, in which case toJson drops that key.
     */
    private String photoUrl;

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

    public void setTaxiCompany(String taxiCompany) {
        this.taxiCompany = taxiCompany;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * 通过json创建对象
     */
    public static TaxiInfo createFromJson(JSONObject jsonObject) {
        TaxiInfo taxiInfo = null;
        if (jsonObject == null) {
            Log.e("TaxiInfo", "TaxiInfo createFormJSON jsonobject is null");
            return taxiInfo;
        }
        taxiInfo = new TaxiInfo();
        try {

            // The coordinates are parsed first and are the only required values: a missing or
            // non-numeric one returns null before any text field is read.
            double lng = jsonObject.getDouble("lng");
            taxiInfo.setLng(lng);

            double lat = jsonObject.getDouble("lat");
            taxiInfo.setLat(lat);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // The text fields are read outside the try with empty-string defaults, so their absence
        // never makes the result null.
        String driverName = getStringOrDefault(jsonObject, "driver_name", "");
        taxiInfo.setDriverName(driverName);

        String taxiNo = getStringOrDefault(jsonObject, "taxi_no", "");
        taxiInfo.setTaxiNo(taxiNo);

        String taxiCompany = getStringOrDefault(jsonObject, "taxi_company", "");
        taxiInfo.setTaxiCompany(taxiCompany);
        
        if (jsonObject.has("photo_url")) {
            String photoUrl = getStringOrDefault(jsonObject, "photo_url", "");
            taxiInfo.setPhotoUrl(photoUrl);
        }

        return taxiInfo;
    }
    
    /**
     * Null fields drop their keys, because put with null removes the key.
     */
    private static JSONObject toJson(TaxiInfo taxiInfo) {
        JSONObject taxiJson = null;

        if (taxiInfo == null) {
            return taxiJson;
        }

        taxiJson = new JSONObject();
        // put rejects a NaN or infinite double with a JSONException, which is only printed; the
        // object comes back without that key and every key after it.
        try {
            taxiJson.put("lng", taxiInfo.lng);
            taxiJson.put("lat", taxiInfo.lat);
            taxiJson.put("driver_name", taxiInfo.driverName);
            taxiJson.put("taxi_no", taxiInfo.taxiNo);
            taxiJson.put("taxi_company", taxiInfo.taxiCompany);
            taxiJson.put("photo_url", taxiInfo.photoUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return taxiJson;
    }

    /**
     * A null list gives null, and an empty list gives an empty array.
     */
    public static JSONArray toJsonArray(List<TaxiInfo> taxiArray) {
        JSONArray jsonArray = null;

        if (taxiArray == null) {
            return jsonArray;
        }

        jsonArray = new JSONArray();
        try {
            int length = taxiArray.size();
            for (int i = 0; i < length; i++) {
                JSONObject json = toJson(taxiArray.get(i));
                if (null != json) {
                    // Each object goes to its list index, so a skipped null element leaves a null
                    // slot once a later element is put. For example, [a, null, c] gives a length-3
                    // array with null at index 1, while [a, null] gives a length-1 array.
                    jsonArray.put(i, json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }
}
