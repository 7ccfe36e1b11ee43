/*
 * Represents a taxi's position, driver, plate, company and photo, read from a flat JSON object
 * with no "info" wrapper, and writes a list of them back to a JSON array. Coordinates are the only
 * required fields in fromJson. The string fields use defaulting reads outside the try, so they
 * cannot make parsing fail. toJson is private and serves only toJsonArray.
 */
package com.baidu.newtaxicomponent.models;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiInfo extends JsonHelper {
	private double lng;
	private double lat;
	private String driverName;
	private String taxiNo;
	private String taxiCompany;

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
	 * Returns null for a null input, or when lng or lat is missing or non-numeric; the return
	 * inside the catch skips the remaining fields.
	 */
	public static TaxiInfo fromJson(JSONObject jsonObject) {
		TaxiInfo taxiInfo = null;
		if (jsonObject == null) {
			Log.e("TaxiInfo", "TaxiInfo createFormJSON jsonobject is null");
			taxiInfo = null;
		} else {
			taxiInfo = new TaxiInfo();
			double lng;
			double lat;
			try {
				lng = jsonObject.getDouble("lng");
				taxiInfo.setLng(lng);
				lat = jsonObject.getDouble("lat");
				taxiInfo.setLat(lat);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			
			String driverName = getStringOrDefault(jsonObject, "driver_name", "");
			taxiInfo.setDriverName(driverName);
			String taxiNo = getStringOrDefault(jsonObject, "taxi_no", "");
			taxiInfo.setTaxiNo(taxiNo);
			String taxiCompany = getStringOrDefault(jsonObject, "taxi_company", "");
			taxiInfo.setTaxiCompany(taxiCompany);
			// photo_url is optional. Without it photoUrl stays null, and toJson then leaves the
			// key out, because org.json's put removes a mapping whose value is null.
			if (jsonObject.has("photo_url")) {
				String photoUrl = getStringOrDefault(jsonObject, "photo_url", "");
				taxiInfo.setPhotoUrl(photoUrl);	
			}
		}
		return taxiInfo;
	}

	/**
	 * Writes the same keys that fromJson reads, reading the fields directly, so its output can be
	 * parsed back by fromJson.
	 */
	private static JSONObject toJson(TaxiInfo taxiInfo) {
		JSONObject taxiJson = null;
		if (taxiInfo == null) {
			taxiJson = null;
		} else {
			taxiJson = new JSONObject();
			try {
				taxiJson.put("driver_name", taxiInfo.driverName);
				taxiJson.put("taxi_no", taxiInfo.taxiNo);
				taxiJson.put("taxi_company", taxiInfo.taxiCompany);
				taxiJson.put("lng", taxiInfo.lng);
				taxiJson.put("lat", taxiInfo.lat);
				taxiJson.put("photo_url", taxiInfo.photoUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return taxiJson;
	}

	/**
	 * Null elements are skipped, but the indices are not compacted. For [a, null, c], a goes to
	 * index 0 and nothing is written at 1; put(2, c) then pads index 1 with null, giving length 3
	 * with a null gap. A trailing null element just shortens the array. A JSONException stops the
	 * loop and returns what was written so far.
	 */
	public static JSONArray toJsonArray(List<TaxiInfo> taxiArray) {
		JSONArray jsonArray = null;
		if (taxiArray == null) {
			jsonArray = null;
		} else {
			jsonArray = new JSONArray();
			try {
				int size = taxiArray.size();
				JSONObject taxiJson = null;
				for (int i = 0; i < size; ++i) {
					taxiJson = toJson(taxiArray.get(i));
					if (taxiJson != null) {
						jsonArray.put(i, taxiJson);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonArray;
	}
}
