/*
 * Turns one live update for a taxi, read from the response's "info" object, into coordinates,
 * heading, distance, remaining time, an arrival flag and driver-abandon details. The coordinates
 * are required: if either cannot be parsed as a number, the whole result is null. The other fields
 * are optional and keep their defaults when absent. Both JSONException and NumberFormatException
 * end in a null return, and a null input is logged before returning null.
 */
package com.baidu.newtaxicomponent.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeTaxiInfo extends JsonHelper {

	private double lng;
	private double lat;
	private int angle;
	private String distance;
	/**
	 * Holds the raw server code. isArrived() treats only the value 1 as arrived, so 0, 2 or any
	 * other number reads as not arrived.
	 */
	private int arrived;

	private String restTime;

	private int driverAbandon;

	private String abandonReason;

	public int getDriverAbandon() {
		return driverAbandon;
	}

	public void setDriverAbandon(int driverAbandon) {
		this.driverAbandon = driverAbandon;
	}

	public void setAbandonReason(String abandonReason) {
		this.abandonReason = abandonReason;
	}

	public String getRestTime() {
		return restTime;
	}

	public void setRestTime(String restTime) {
		this.restTime = restTime;
	}

	public void setAngle(int angle) {
		this.angle = angle;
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
		return 1 == arrived;
	}

	public void setArrived(int arrived) {
		this.arrived = arrived;
	}

	public static RealtimeTaxiInfo fromJson(JSONObject jsonObject) {
		RealtimeTaxiInfo realtimeTaxiInfo = null;
		if (jsonObject == null) {
			Log.e("RealtimeTaxiInfo",
					"ReplyInfo createFormJSON jsonobject is null");
			realtimeTaxiInfo = null;
		} else {
			try {
				JSONObject infoJsonObject = jsonObject.getJSONObject("info");
				realtimeTaxiInfo = new RealtimeTaxiInfo();

				// Parsed from string form. If the helper gives back the empty fallback,
				// Double.parseDouble("") throws NumberFormatException, and the catch below turns
				// that into a null result.
				double lng = Double.parseDouble(getStringOrDefault(
						infoJsonObject, "lng", ""));
				realtimeTaxiInfo.setLng(lng);

				double lat = Double.parseDouble(getStringOrDefault(
						infoJsonObject, "lat", ""));
				realtimeTaxiInfo.setLat(lat);

				// Guarded by has(), so a missing heading leaves angle at 0 instead of failing. A
				// value that is present but not an integer, such as "12.5", still throws
				// NumberFormatException and nulls the result.
				if (infoJsonObject.has("angle")) {
					int angle = Integer.parseInt(getStringOrDefault(
							infoJsonObject, "angle", ""));
					realtimeTaxiInfo.setAngle(angle);
				}

				String distance = getStringOrDefault(infoJsonObject,
						"distance", "");
				realtimeTaxiInfo.setDistance(distance);

				String restTime = getStringOrDefault(infoJsonObject,
						"rest_time", "");
				realtimeTaxiInfo.setRestTime(restTime);

				// The fallback is 1, so when the helper cannot supply is_arrived, the taxi is
				// reported as arrived.
				int arrived = getIntOrDefault(infoJsonObject, "is_arrived", 1);
				realtimeTaxiInfo.setArrived(arrived);

				// Set only when the key exists; otherwise driverAbandon keeps its field default of
				// 0.
				if (infoJsonObject.has("driver_abandon")) {
					int driverAbandon = getIntOrDefault(infoJsonObject,
							"driver_abandon", 0);
					realtimeTaxiInfo.setDriverAbandon(driverAbandon);
				}

				if (infoJsonObject.has("abandon_reason")) {
					String abandonReasonString = getStringOrDefault(
							infoJsonObject, "abandon_reason", "");
					realtimeTaxiInfo.setAbandonReason(abandonReasonString);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				realtimeTaxiInfo = null;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				realtimeTaxiInfo = null;
			}
		}
		return realtimeTaxiInfo;
	}

}
