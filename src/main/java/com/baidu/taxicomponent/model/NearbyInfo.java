/*
 * Holds a nearby-taxi snapshot and converts it to and from JSON: taxi count, nearest distance,
 * surcharge details, supported order types, source platform and a list of TaxiInfo. createFromJSON
 * accepts either a wrapper with an info object or the fields at top level. Because of that, the
 * flat object written by toJSON, which uses the same keys, can be parsed back. The add-price
 * accessors delegate to AddPriceInfo and answer null or false when no surcharge object was parsed.
 */
package com.baidu.taxicomponent.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyInfo extends JsonUtils {

	// 可用出租车数量
	private int taxiNum;
	// 距离最近的司机距离
	private String minDistance;
	// 加价信息
	private AddPriceInfo addPriceInfo;
	// 调用端可传入，0：都不支持，1：仅实时支持，2：仅预约支持，3：都支持；默认值为1
	private String supportType;
	// 平台来源
	private String srcType;

	// 最近的几个司机位置信息
	private ArrayList<TaxiInfo> nearbyTaxiList;

	public int getTaxiNum() {
		return taxiNum;
	}

	public void setTaxiNum(int taxi_num) {
		this.taxiNum = taxi_num;
	}

	public void setMinDistance(String min_distance) {
		this.minDistance = min_distance;
	}

	public AddPriceInfo getAddPriceInfo() {
		return addPriceInfo;
	}
	
	public int[] getAddPriceAmounts() {
		if (addPriceInfo == null) {
			return null;
		}
		return addPriceInfo.getPriceValues();
	}
	
	public ArrayList<String> getAddPriceLabels() {
		if (addPriceInfo == null) {
			return null;
		}
		return addPriceInfo.getPriceItems();
	}
	
	public boolean isAddPrice() {
		if (addPriceInfo == null) {
			return false;
		}
		return addPriceInfo.isFlagSet();
	}

	public void setAddPriceInfo(AddPriceInfo add_price_info) {
		this.addPriceInfo = add_price_info;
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
		this.supportType = support_type;
	}

	public ArrayList<TaxiInfo> getNearbyTaxiList() {
		return nearbyTaxiList;
	}

	public void setNearbyTaxiList(ArrayList<TaxiInfo> nearby_taxi) {
		this.nearbyTaxiList = nearby_taxi;
	}

	/**
	 * JSON解析为nearybyInfo型数据
	 * 
	 * @param jsonObject
	 * @return NearbyInfo
	 */
	public static NearbyInfo createFromJSON(JSONObject jsonObject) {
		if (jsonObject == null) {
			Log.e("NearybyInfo", "NearybyInfo createFormJSON jsonobject is null");
			return null;
		}

		NearbyInfo nearbyInfo = new NearbyInfo();

		try {
			// 若包含info字段，则从info字段中解析，否则直接解析传入的jsonobject
			JSONObject infoJsonObject = jsonObject;
			// Only an object under info is unwrapped; if info exists but is not an object,
			// getJSONObject throws and the result is null.
			if (jsonObject.has("info")) {
				infoJsonObject = jsonObject.getJSONObject("info");
			}

			int taxiNum = getIntOrDefault(infoJsonObject, "taxi_num", 0);
			nearbyInfo.setTaxiNum(taxiNum);
			
			String minDistance = getStringOrDefault(infoJsonObject, "min_distance", "");
			nearbyInfo.setMinDistance(minDistance);

			// When is_add_price is absent, addPriceInfo stays null. getAddPriceAmounts,
			// getAddPriceLabels and isAddPrice treat that as no surcharge.
			if (infoJsonObject.has("is_add_price")) {
				JSONObject addpricejsonObject = infoJsonObject.getJSONObject("is_add_price");
				AddPriceInfo addPriceInfo = AddPriceInfo.parseFromJson(addpricejsonObject);
				nearbyInfo.setAddPriceInfo(addPriceInfo);
			}

			// "1" is passed as the default, which matches the field comment's default of realtime
			// only.
			String supportType = getStringOrDefault(infoJsonObject, "support_type", "1");
			nearbyInfo.setSupportType(supportType);

			String srcType = getStringOrDefault(infoJsonObject, "src_type", "");
			nearbyInfo.setSrcType(srcType);

			// 逐条解析司机位置
			if (infoJsonObject.has("nearby_taxi")) {
				// nearbyTaxiList stays null, not empty, when nearby_taxi is absent. Elements for
				// which TaxiInfo.createFromJson returns null are dropped, so the list can be
				// shorter than the array.
				JSONArray jsonArray = infoJsonObject.getJSONArray("nearby_taxi");
				ArrayList<TaxiInfo> nearbyTaxiList = new ArrayList<TaxiInfo>();
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject taxiJsonObject = jsonArray.getJSONObject(i);
					TaxiInfo taxiInfo = TaxiInfo.createFromJson(taxiJsonObject);
					if (taxiInfo != null) {
						nearbyTaxiList.add(taxiInfo);
					}
				}

				nearbyInfo.setNearbyTaxiList(nearbyTaxiList);
			}

		} catch (JSONException e) {
			// Only JSONException is caught here, whereas MyOrderInfo catches every exception.
			e.printStackTrace();
			nearbyInfo = null;
		}

		return nearbyInfo;
	}
	
	/**
	 * 将NearbyInfo对象转成json格式的jsonObject
	 * 
	 * @param nearbyInfo
	 * @return ret 转化后的JsonObject
	 */
	public static JSONObject toJSON(NearbyInfo nearbyInfo) {
		if (nearbyInfo == null) {
			return null;
		}
		JSONObject ret = new JSONObject();

		try {
			ret.put("taxi_num", nearbyInfo.taxiNum);
			ret.put("min_distance", nearbyInfo.minDistance);
			ret.put("is_add_price", AddPriceInfo.toJson(nearbyInfo.getAddPriceInfo()));
			ret.put("support_type", nearbyInfo.getSupportType());
			ret.put("src_type", nearbyInfo.getSrcType());
			ret.put("nearby_taxi", TaxiInfo.toJsonArray(nearbyInfo.getNearbyTaxiList()));
		} catch (JSONException e) {
			// On a JSONException the partly filled object is still returned, not null.
			e.printStackTrace();
		}

		return ret;
	}
}
