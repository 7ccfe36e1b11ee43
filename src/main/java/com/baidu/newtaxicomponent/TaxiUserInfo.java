/*
 * Process-wide singleton holding the passenger's taxi session: route, coordinates, order id and
 * type, driver reply, nearby pricing info and login credentials. toJson takes a snapshot of most
 * of these fields. fromJson writes such a snapshot back into the instance it is called on and
 * returns that instance, for example getInstance().fromJson(json). getMocLng, getMocLat and
 * getCityId re-read live location services on every call and keep the last good value when that
 * fails. Creating the instance notifies TaxiPageStateManager.
 */
package com.baidu.newtaxicomponent;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.location.LocationManager;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.state.TaxiPageStateManager;
import com.baidu.newtaxicomponent.models.ActivityInfo;
import com.baidu.newtaxicomponent.models.DriverKpiInfo;
import com.baidu.newtaxicomponent.models.NearbyInfo;
import com.baidu.newtaxicomponent.models.PassUserInfo;
import com.baidu.newtaxicomponent.models.ReplyInfo;
import com.baidu.newtaxicomponent.models.SosInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiUserInfo {

	/**
	 * Created lazily by getInstance and replaceable through setInstance; both methods are
	 * synchronized on the class.
	 */
	private static TaxiUserInfo instance;

	private String inputType;
	private String routeStart;
	private String routeEnd;
	private double lat = 0;
	private double lng = 0;
	private int limit = 0;

	private int orderType;
	private int reserveTime;

	private int mapLevel = 0;
	private String userTel = "";

	private String bduss = "";
	private PassUserInfo passBduss;
	private boolean locationSuccess = false;
	private NearbyInfo nearbyInfo;
	private ReplyInfo driverReply;
	/**
	 * Starts as "-1", but fromJson falls back to "" when the key is missing.
	 */
	private String orderId ="-1";
	/**
	 * Each call asks LocationManager for the current location and caches its longitude. If the
	 * lookup throws or returns null, the exception that results is caught and the last cached
	 * value is returned. That value is 0 until a lookup succeeds or setMocLng is called.
	 */
	public double getMocLng() {
		try {
			LocationManager.LocData locData = LocationManager.getInstance().getCurLocation(null);
			mocLon = locData.longitude;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mocLon;
	}

	/**
	 * A value set here lasts only until the next successful getMocLng, which overwrites it.
	 */
	public void setMocLng(double mocLon) {
		this.mocLon = mocLon;
	}

	public double getMocLat() {
		try {
			LocationManager.LocData locData = LocationManager.getInstance().getCurLocation(null);
			mocLat = locData.latitude;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mocLat;
	}

	public void setMocLat(double mocLat) {
		this.mocLat = mocLat;
	}
	
	private double mocLon = 0;
	private double mocLat = 0;
	private String addressForGeo;
	/**
	 * Computed once at construction from APIProxy. Appending to a StringBuilder turns the id into
	 * its string form, so 42 becomes "42".
	 */
	private String cityId = new StringBuilder().append(
			APIProxy.settings().getLocationCityId()).toString();
	private boolean serviceEnabled = true;
	private DriverKpiInfo kpi;
	public DriverKpiInfo getKpi() {
		return kpi;
	}

	public void setKpi(DriverKpiInfo kpi) {
		this.kpi = kpi;
	}

	public boolean isServiceEnabled() {
		return serviceEnabled;
	}

	public void setServiceEnabled(boolean serviceEnabled) {
		this.serviceEnabled = serviceEnabled;
	}

	private SosInfo sosInfo;
	private String endAddr;
	private ActivityInfo activityInfo;
	/**
	 * 1 is also the default that fromJson uses.
	 */
	private int userUiState = 1;
	
	private boolean isSupportCity = false;
	/**
	 * Replaced as a whole by readSupportCityList; toJson stores it as support_city_id_list.
	 */
	private ArrayList<String> supportCityIds = new ArrayList<String>();
	private int addPricePosition;

	public void setSosInfo(SosInfo sosInfo) {
		this.sosInfo = sosInfo;
	}

	public SosInfo getSosInfo() {
		return sosInfo;
	}

	public void setEndAddr(String endAddr) {
		this.endAddr = endAddr;
	}

	public String getEndAddr() {
		return this.endAddr;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public int getOrderType() {
		return this.orderType;
	}

	public void setReserveTime(int reserveTime) {
		this.reserveTime = reserveTime;
	}

	public String getUserTel() {
		return this.userTel;
	}

	public void setUserTel(String userTel) {
		this.userTel = userTel;
	}

	public void setPassBduss(PassUserInfo passBduss) {
		this.passBduss = passBduss;
	}

	public PassUserInfo getPassBduss() {
		return this.passBduss;
	}

	public String getBduss() {
		return this.bduss;
	}

	public void setBduss(String bduss) {
		this.bduss = bduss;
	}

	/**
	 * Creation is synchronized and lazy, so concurrent first calls share one instance and the
	 * constructor's state-manager notice runs once per created instance.
	 */
	public static synchronized TaxiUserInfo getInstance() {
		if (instance == null) {
			instance = new TaxiUserInfo();
		}
		return instance;
	}

	/**
	 * A null argument is ignored, and the current instance is kept.
	 */
	public static synchronized void setInstance(TaxiUserInfo userInfo) {
		if (userInfo != null) {
			instance = userInfo;
		}
	}

	public void setActivityInfo(ActivityInfo activityInfo) {
		this.activityInfo = activityInfo;
	}

	public ActivityInfo getActivityInfo() {
		return this.activityInfo;
	}

	/**
	 * Only fromJson assigns mapLevel in this class, with a default of 15 there, while a fresh
	 * instance holds 0.
	 */
	public int getMapLevel() {
		return this.mapLevel;
	}

	public int getUserUiState() {
		return this.userUiState;
	}

	public void setUserUiState(int serUiStatus) {
		this.userUiState = serUiStatus;
	}

	/**
	 * The constructor is private, so instances come only from getInstance, and each one created
	 * calls onUserInfoCreated.
	 */
	private TaxiUserInfo() {
		TaxiPageStateManager.getInstance().onUserInfoCreated();
		
	}
	
	public void setLng(double mLastLng) {
		this.lng = mLastLng;
	}

	public void setLat(double mLastLat) {
		this.lat = mLastLat;
	}

	public void setLimit(int mLimit) {
		this.limit = mLimit;
	}
	
	/**
	 * JSONObject.put drops keys whose value is null, and fromJson then uses its defaults. A NaN or
	 * infinite coordinate throws, and the object returned then holds only keys put before that
	 * one. kpi, sosInfo, endAddr, activityInfo and serviceEnabled are not saved.
	 */
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("address_for_geo", addressForGeo);
			// Writes the cached coordinate fields directly. getMocLat and getMocLng are not
			// called, so the values are whatever the last refresh or setter left.
			jsonObject.put("moc_lat", mocLat);
			jsonObject.put("moc_lon", mocLon);
			// Likewise this is the cached cityId, not a fresh getCityId lookup.
			jsonObject.put("city_id", cityId);
			jsonObject.put("drive_reply", ReplyInfo.toJson(driverReply));
			jsonObject.put("is_support_city", isSupportCity);
			jsonObject.put("input_type", inputType);
			jsonObject.put("route_start", routeStart);
			jsonObject.put("route_end", routeEnd);
			jsonObject.put("lat", lat);
			jsonObject.put("lng", lng);
			jsonObject.put("limit", limit);
			jsonObject.put("location_success", locationSuccess);
			jsonObject.put("map_level", mapLevel);
			jsonObject.put("nearby_info", NearbyInfo.toJson(nearbyInfo));
			jsonObject.put("order_id", orderId);
			jsonObject.put("support_city_id_list", buildCityListArray());
			jsonObject.put("user_tel", userTel);
			jsonObject.put("user_ui_state", userUiState);
			jsonObject.put("add_price_position", addPricePosition);
			jsonObject.put("order_type", orderType);
			jsonObject.put("reserve_time", reserveTime);
			jsonObject.put("bduss", bduss);
			jsonObject.put("pass_bduss", PassUserInfo.toJson(passBduss));
			// the JSON holds session credentials, so only the event is logged
			DebugLog.logError("taxidev","saveToJsonString");
		} catch(JSONException e) {
			e.printStackTrace();
		} 
		return jsonObject;
	}
	
	/**
	 * Returns null when the list is null, which leaves the key out of the JSON. Otherwise it
	 * copies the ids in order, each index i to position i.
	 */
	private JSONArray buildCityListArray() {
		JSONArray result = null;
		if (supportCityIds == null) {
			return result;
		}
		result = new JSONArray();
		try {
			int len = supportCityIds.size();
			for (int i=0; i<len; i++) {
				result.put(i, supportCityIds.get(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A missing or non-array support_city_id_list leaves the current list unchanged. Otherwise
	 * every element is read with optString and the whole list is replaced.
	 */
	private void readSupportCityList(JSONObject jsonObject) {
		if (jsonObject == null) return;
		JSONArray jsonArray;
		jsonArray = jsonObject.optJSONArray("support_city_id_list");
		if (jsonArray == null) return;
		ArrayList<String> result = new ArrayList<>();
		int len = jsonArray.length();
		for (int i=0; i<len; i++) {
			result.add(jsonArray.optString(i));
		}
		supportCityIds =result;
	}
	/**
	 * Overwrites this instance and returns it. Each missing scalar key resets its field to the
	 * default given here rather than keeping the old value. Only supportCityIds survives a missing
	 * key, and kpi, sosInfo, endAddr, activityInfo and serviceEnabled are not touched.
	 */
	public TaxiUserInfo fromJson(JSONObject jsonObject) {
		// the JSON holds session credentials, so only the event is logged
		DebugLog.logError("taxidev","createFromJson");
		addressForGeo=jsonObject.optString("address_for_geo", "");
		mocLat=jsonObject.optDouble("moc_lat", 0d);
		mocLon=jsonObject.optDouble("moc_lon", 0d);
		// Restored here, but getCityId replaces it with the live APIProxy id whenever that lookup
		// succeeds.
		cityId=jsonObject.optString("city_id", "-1");
		isSupportCity=jsonObject.optBoolean("is_support_city", false);
		inputType=jsonObject.optString("input_type", "");
		routeStart=jsonObject.optString("route_start", "");
		routeEnd=jsonObject.optString("route_end", "");
		lat=jsonObject.optDouble("lat", 0d);
		lng=jsonObject.optDouble("lng", 0d);
		limit=jsonObject.optInt("limit", 0);
		locationSuccess=jsonObject.optBoolean("location_success", false);
		mapLevel = jsonObject.optInt("map_level",15);
		orderId=jsonObject.optString("order_id", "");
		userTel=jsonObject.optString("user_tel", "");
		userUiState=jsonObject.optInt("user_ui_state", 1);
		addPricePosition=jsonObject.optInt("add_price_position",0);
		orderType=jsonObject.optInt("order_type", 0);
		reserveTime=jsonObject.optInt("reserve_time",0);
		bduss=jsonObject.optString("bduss", "");
		readSupportCityList(jsonObject);
		// ------------object------------
		JSONObject nearbyInfoJson = jsonObject.optJSONObject("nearby_info");
		nearbyInfo=NearbyInfo.createFromJson(nearbyInfoJson);
		JSONObject driveReplyJson=jsonObject.optJSONObject("drive_reply");
		driverReply=ReplyInfo.parseReplyInfo(driveReplyJson);
		
		JSONObject passBdussJson = jsonObject.optJSONObject("pass_bduss");
		passBduss = PassUserInfo.createFromJson(passBdussJson);
		return this;
	}

	public ReplyInfo getDriverReply() {
		return driverReply;
	}

	public void setDriverReply(ReplyInfo driverReply) {
		this.driverReply = driverReply;
	}

	/**
	 * Returns an empty string when there is no driver reply.
	 */
	public String getDriverPhone() {
		return driverReply == null ? "" : driverReply.getPhone();
	}


	/**
	 * These three delegate to nearbyInfo and give null, null and false when none is set.
	 */
	public int[] getAddPriceArray() {
		return nearbyInfo == null ? null : nearbyInfo.getAddPriceArray();
	}
	
	public ArrayList<String> getAddPriceTexts() {
		return nearbyInfo == null ? null : nearbyInfo.getAddPriceTexts();
	}
	
	public boolean isAddPriceEnabled(){
		return nearbyInfo == null ? false : nearbyInfo.isAddPriceEnabled();
	}

	public void setNearbyInfo(NearbyInfo nearbyInfo) {
		DebugLog.logError("taxidev","call setNearbyInfo");
		this.nearbyInfo = nearbyInfo;
	}

	public NearbyInfo getNearbyInfo() {
		return nearbyInfo;
	}

	public void setLocationSuccess(boolean locationSuccess) {
		this.locationSuccess = locationSuccess;
	}
	
	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		DebugLog.logError("test", "setOrderId:"+orderId);
		this.orderId = orderId;
	}

	public String getAddressForGeo() {
		return addressForGeo;
	}

	public void setAddressForGeo(String addressForGeo) {
		this.addressForGeo = addressForGeo;
	}

	/**
	 * Refreshes cityId from APIProxy on each call. On an exception it returns the last cached
	 * value, which may be one restored by fromJson.
	 */
	public String getCityId() {
		try {
			cityId = new StringBuilder().append(
					APIProxy.settings().getLocationCityId()).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}     
		return cityId;
	}

	public void setRouteStart(String mLastRouteStart) {
		this.routeStart = mLastRouteStart;
	}

	public void setRouteEnd(String mLastRouteEnd) {
		this.routeEnd = mLastRouteEnd;
	}
	public void setInputType(String mLastInputType) {
		this.inputType = mLastInputType;
	}

	/**
	 * Persisted by toJson and restored by fromJson, with a default of 0.
	 */
	public void setAddPricePosition(int addPricePosition) {
		this.addPricePosition=addPricePosition;
	}
	public int getAddPricePosition() {
		return addPricePosition;
	}
}
