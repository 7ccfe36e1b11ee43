/*
 * Describes taxis around a location: how many there are, the nearest distance, add-price options,
 * supported and source types, and a list of TaxiInfo entries. createFromJson reads these from
 * either a response wrapped in "info" or a bare object. toJson writes the same keys unwrapped, so
 * createFromJson can read its output back. The add-price part is handled by AddPriceInfo and each
 * taxi entry by TaxiInfo.
 */
package com.baidu.newtaxicomponent.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyInfo extends JsonHelper {

    /** 附近出租车数量 */
    private int taxiNum;

    /** 最近出租车距离 */
    private String minDistance;

    /**
     * 附加费用参数
     */
    private AddPriceInfo addPriceInfo;

    /**
     * 支持的类型
     */
    private String supportType;


    /**
     * Set from "src_type", defaulting to "".
     */
    private String srcType;

    /**
     * 附近出租车的信息
     */
    private ArrayList<TaxiInfo> nearbyTaxis;


    public int getTaxiNum() {
        return taxiNum;
    }

    public void setTaxiNum(int taxi_num) {
        taxiNum = taxi_num;
    }

    public void setMinDistance(String min_distance) {
        minDistance = min_distance;
    }

    public AddPriceInfo getAddPriceInfo() {
        return addPriceInfo;
    }

    /**
     * These three helpers read through addPriceInfo. When no "is_add_price" was parsed they return
     * null, null and false, so callers need not check addPriceInfo first.
     */
    public int[] getAddPriceArray() {
        return addPriceInfo == null ? null : addPriceInfo.getPriceArray();
    }

    public ArrayList<String> getAddPriceTexts() {
        return addPriceInfo == null ? null : addPriceInfo.getPriceLabels();
    }

    public boolean isAddPriceEnabled() {
        return addPriceInfo == null ? false : addPriceInfo.isFlagSet();
    }

    public void setAddPriceInfo(AddPriceInfo add_price_info) {
        addPriceInfo = add_price_info;
    }

    public String getSrcType() {
        return srcType;
    }

    public void setSrcType(String srcType) {
        this.srcType = srcType;
    }

    public String getSupportType() {
        return supportType;
    }

    public void setSupportType(String support_type) {
        supportType = support_type;
    }

    public ArrayList<TaxiInfo> getNearbyTaxis() {
        return nearbyTaxis;
    }

    public void setNearbyTaxis(ArrayList<TaxiInfo> nearby_taxi) {
        nearbyTaxis = nearby_taxi;
    }

    /**
     * 将NearbyInfo返回的jsonobject解析成NearbyInfo实例
     */
    public static NearbyInfo createFromJson(JSONObject jsonObject) {

        if (jsonObject == null) {
            Log.e("NearybyInfo", "NearybyInfo createFormJSON jsonobject is null");
            return null;
        }

        NearbyInfo nearbyInfo = null;
        try {
            nearbyInfo = new NearbyInfo();
            // Falls back to the object itself when there is no "info" key, which is what lets
            // toJson's unwrapped output be parsed again.
            JSONObject infoJsonObject = jsonObject;

            if (jsonObject.has("info")) {
                infoJsonObject = jsonObject.getJSONObject("info");
            }

            int taxiNum = getIntOrDefault(infoJsonObject, "taxi_num", 0);
            nearbyInfo.setTaxiNum(taxiNum);

            String minDistance = getStringOrDefault(infoJsonObject, "min_distance", "");
            nearbyInfo.setMinDistance(minDistance);

            // Without "is_add_price", addPriceInfo stays null. If the key is present but not an
            // object, getJSONObject throws and the whole parse returns null.
            if (infoJsonObject.has("is_add_price")) {
                JSONObject addpricejsonObject = infoJsonObject.getJSONObject("is_add_price");
                AddPriceInfo addPriceInfo = AddPriceInfo.fromJSON(addpricejsonObject);
                nearbyInfo.setAddPriceInfo(addPriceInfo);
            }

            // Unlike the other strings, support_type defaults to "1" when absent.
            String supportType = getStringOrDefault(infoJsonObject, "support_type", "1");
            nearbyInfo.setSupportType(supportType);

            String srcType = getStringOrDefault(infoJsonObject, "src_type", "");
            nearbyInfo.setSrcType(srcType);

            // Without "nearby_taxi", the taxi list stays null rather than empty.
            if (infoJsonObject.has("nearby_taxi")) {
                JSONArray jsonArray = infoJsonObject.getJSONArray("nearby_taxi");
                ArrayList<TaxiInfo> nearbyTaxiList = new ArrayList<TaxiInfo>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject taxiJsonObject = jsonArray.getJSONObject(i);
                    TaxiInfo taxiInfo = TaxiInfo.fromJson(taxiJsonObject);
                    // Entries that TaxiInfo.fromJson returns as null are skipped, so the list can
                    // be shorter than the array; three elements with one rejected give a list of
                    // two.
                    if (taxiInfo != null) {
                        nearbyTaxiList.add(taxiInfo);
                    }
                }
                nearbyInfo.setNearbyTaxis(nearbyTaxiList);
            }
        } catch (JSONException e) {

            e.printStackTrace();

            return null;
        }

        return nearbyInfo;
    }

    /**
     * 将NearbyInfo转成JSONObject
     */
    public static JSONObject toJson(NearbyInfo nearbyInfo) {
        JSONObject nearbyJson = null;
        if (nearbyInfo == null) {
            return null;
        }

        try {
            nearbyJson = new JSONObject();
            nearbyJson.put("taxi_num", nearbyInfo.taxiNum);
            nearbyJson.put("min_distance", nearbyInfo.minDistance);
            // A null addPriceInfo or taxi list is passed to the converters as is, and their
            // handling of null decides what gets written.
            nearbyJson.put("is_add_price", AddPriceInfo.toJSON(nearbyInfo.getAddPriceInfo()));
            nearbyJson.put("support_type", nearbyInfo.getSupportType());
            nearbyJson.put("src_type", nearbyInfo.getSrcType());

            nearbyJson.put("nearby_taxi", TaxiInfo.toJsonArray(nearbyInfo.getNearbyTaxis()));

        } catch (JSONException e) {
            // A JSONException is only printed, and the object built so far is still returned.
            e.printStackTrace();
        }

        return nearbyJson;
    }

}
