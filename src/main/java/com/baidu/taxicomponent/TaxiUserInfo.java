/*
 * Process-wide holder of the current ride session: location and city, order id and type, UI state,
 * driver reply, nearby pricing info and payment parameters. getInstance creates it lazily and its
 * constructor notifies TaxiStateManager, while setInstance can install another object. toJson and
 * parseFromJson snapshot and restore most fields, but activityInfo, params, bduss and
 * surroundPoiAddress are not written, so after a restore they hold whatever the object already
 * held. getLocationLng, getLocationLat and getCityId re-query live services and overwrite the
 * cached values. requestAddressForGeo fetches an address asynchronously through a callback.
 */
package com.baidu.taxicomponent;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.location.LocationManager;
import com.baidu.taxicomponent.api.ResponseCallback;
import com.baidu.taxicomponent.http.AsyncHttpClient;
import com.baidu.taxicomponent.http.JsonResponseHandler;
import com.baidu.taxicomponent.model.ActivityInfo;
import com.baidu.taxicomponent.model.NearbyInfo;
import com.baidu.taxicomponent.model.PayParams;
import com.baidu.taxicomponent.model.ReplyInfo;
import com.baidu.taxicomponent.state.TaxiStateManager;
import com.baidu.taxicomponent.taximain.TaxiPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于记录用户的信息
 *
 */
public class TaxiUserInfo {

    /**
     * Null until the first getInstance; setInstance ignores null, so once set it is never cleared
     * in this class.
     */
    private static TaxiUserInfo instance;

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setReserveTime(int reserveTime) {
        this.reserveTime = reserveTime;
    }

    public int getReserveTime() {
        return reserveTime;
    }

    public String getSurroundPoiAddress() {
        return surroundPoiAddress;
    }

    public void setSurroundPoiAddress(String surroundPoiAddress) {
        this.surroundPoiAddress = surroundPoiAddress;
    }

    /**
     * 当前定位的经纬度
     */
    private double mocLng;
    /**
     * With mocLng, the last known device position. It starts at 0, getLocationLat/Lng refresh it,
     * and setBaiduMocLat/Lng and parseFromJson overwrite it.
     */
    private double mocLat;

    /**
     * 经纬度
     */
    private double lng;
    /**
     * Set only through setLat/setLng and parseFromJson, never from the location service.
     */
    private double lat;

    /**
     * 订单编号
     */
    private String orderId = "-1";
    /**
     * 城市编号
     */
    private String cityId = APIProxy.settings().getLocationCityId()+"";
    /**
     * 上一次的起点输入
     */
    private String routeStart;
    /**
     * 上一次的终点输入
     */
    private String routeEnd;
    /**
     * 上一次的输入类型
     */
    private String inputType;

    /**
     * 用户界面状态
     */
    private int userUiState = 1;
    /**
     * 地图显示等级
     */
    private int mapLevel = 0;
    /**
     * 限制状态
     */
    private int limit = 0;
    /**
     * 记录用户手机号码
     */
    private String userTel = "";
    private String bduss = "";

    /**
     * 是否获取到定位数据
     */
    private boolean locationSuccess = false;

    /**
     * 城市是否在支持列表中
     */
    private boolean isSupportCity = false;

    /**
     * 地理编码文字
     */
    private String addressForGeo;

    /**
     * 支持的城市id列表
     */
    private ArrayList<String> supportCityIdList = new ArrayList<>();

    /**
     * 司机信息
     */
    private ReplyInfo driverReply;

    /**
     * 附近地点信息
     */
    private NearbyInfo nearbyInfo;

    /**
     * 活动信息
     */
    private ActivityInfo activityInfo;

    /**
     * Held in memory only; toJson does not write it.
     */
    private PayParams params;

    // 订单类型
    private int orderType;
    // 预约时间
    private int reserveTime;
    // 周边地点地址
    private String surroundPoiAddress;

    //加价的位置
    private int addPricePosition;

    /**
     * 私有构造函数 外部只能通过{@link #getInstance()} 获取该实例
     */
    private TaxiUserInfo() {
        // Because the constructor is private and getInstance is its only caller, this notification
        // fires when the singleton is first built.
        TaxiStateManager.getInstance().onUserInfoCreate();
    }

    /**
     * 获取单例
     */
    public static synchronized TaxiUserInfo getInstance() {
        // Synchronized, so concurrent first calls still create a single instance.
        if (instance == null) {
            instance = new TaxiUserInfo();
        }
        return instance;
    }

    public static synchronized void setInstance(TaxiUserInfo info) {
        if (info != null) {
            instance = info;
        }
    }

    /**
     * 设置活动信息
     */
    public void setActivityInfo(ActivityInfo info) {
        this.activityInfo = info;
    }

    /**
     * 获取活动信息
     */
    public ActivityInfo getActivityInfo() {
        return this.activityInfo;
    }

    public String getUserTel() {
        return userTel;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public String getBduss() {
        return bduss;
    }

    public void setBduss(String bduss) {
        this.bduss = bduss;
    }


    public int getMapLevel() {
        return mapLevel;
    }

    public int getUserUiState() {
        return userUiState;
    }

    public void setUserUiState(int serUiStatus) {
        this.userUiState = serUiStatus;
    }

    public void setLng(double lon) {
        this.lng = lon;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int mLimit) {
        this.limit = mLimit;
    }

    /**
     * Keys mirror parseFromJson, including the "drive_reply" and "moc_lon" spellings, so a change
     * here needs the same change there. If a put throws, for instance on a NaN coordinate, the
     * exception is caught and the object is returned with only the keys written before it.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("address_for_geo", addressForGeo);
            json.put("moc_lat", mocLat);
            json.put("moc_lon", mocLng);
            json.put("city_id", cityId);

            json.put("drive_reply", ReplyInfo.toJson(driverReply));
            json.put("is_support_city", isSupportCity);
            json.put("input_type", inputType);
            json.put("route_start", routeStart);
            json.put("route_end", routeEnd);

            json.put("lat", lat);
            json.put("lng", lng);
            json.put("limit", limit);
            json.put("location_success", locationSuccess);
            json.put("map_level", mapLevel);

            json.put("nearby_info", NearbyInfo.toJSON(nearbyInfo));
            json.put("order_id", orderId);
            json.put("support_city_id_list", getSupportCityIdList());
            json.put("user_tel", userTel);
            json.put("user_ui_state", userUiState);

            json.put("add_price_position", addPricePosition);
            json.put("order_type", orderType);
            json.put("reserve_time", reserveTime);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private JSONArray getSupportCityIdList() {
        if (supportCityIdList == null) {
            return null;
        } else {
            JSONArray result = new JSONArray();
            try {
                int size = supportCityIdList.size();
                for (int i = 0; i < size; i++) {
                    result.put(i, supportCityIdList.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Leaves the current list unchanged when the key is missing or not an array. Otherwise it
     * builds a new list, reading entries with optString, so [110, "131"] becomes ["110", "131"].
     */
    private void parseSupportCityIdList(JSONObject json) {
        if (json != null) {
            JSONArray jsonArray = json.optJSONArray("support_city_id_list");
            if (jsonArray != null) {
                ArrayList<String> list = new ArrayList<String>();
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    list.add(jsonArray.optString(i));
                }
                this.supportCityIdList = list;
            }
        }
    }

    /**
     * Every key is read with a default, so keys absent from the input reset their fields rather
     * than keeping old values: map_level becomes 15, order_id "", user_ui_state 1, city_id "-1".
     * Fields that toJson does not write are left as they were. Returns this, so
     * getInstance().parseFromJson(json) refills the singleton in place.
     */
    public TaxiUserInfo parseFromJson(JSONObject json) {
        addressForGeo = json.optString("address_for_geo", "");
        mocLat = json.optDouble("moc_lat", 0);
        mocLng = json.optDouble("moc_lon", 0);
        cityId = json.optString("city_id", "-1");

        isSupportCity = json.optBoolean("is_support_city", false);
        inputType = json.optString("input_type", "");
        routeStart = json.optString("route_start", "");
        routeEnd = json.optString("route_end", "");

        lat = json.optDouble("lat", 0);
        lng = json.optDouble("lng", 0);
        limit = json.optInt("limit", 0);
        locationSuccess = json.optBoolean("location_success", false);
        mapLevel = json.optInt("map_level", 15);

        orderId = json.optString("order_id", "");
        userTel = json.optString("user_tel", "");
        userUiState = json.optInt("user_ui_state", 1);

        addPricePosition = json.optInt("add_price_position", 0);

        orderType = json.optInt("order_type", 0);
        reserveTime = json.optInt("reserve_time", 0);

        // 解析支持的城市id列表
        parseSupportCityIdList(json);

        //解析附近地点信息
        JSONObject nearbyJSON = json.optJSONObject("nearby_info");
        nearbyInfo = NearbyInfo.createFromJSON(nearbyJSON);

        JSONObject driverReplyJSON = json.optJSONObject("drive_reply");
        driverReply = ReplyInfo.parseFromJson(driverReplyJSON);

        return this;
    }

    public PayParams getParams() {
        return params;
    }

    public void setParams(PayParams params) {
        this.params = params;
    }

    public ReplyInfo getDriverReply() {
        return driverReply;
    }

    public void setDriverReply(ReplyInfo driverReply) {
        this.driverReply = driverReply;
    }

    /**
     * "" when no driver reply is held, so callers need no null check.
     */
    public String getDriverPhone() {
        if (driverReply == null) {
            return "";
        }
        return driverReply.getPhone();
    }

    /**
     * Null, not an empty array, when no nearby info is held; isAddPrice is false in that case.
     */
    public int[] getAddPriceAmounts() {
        return nearbyInfo == null ? null : nearbyInfo.getAddPriceAmounts();
    }

    public ArrayList<String> getAddPriceLabels() {
        return nearbyInfo == null ? null : nearbyInfo.getAddPriceLabels();
    }

    public boolean isAddPrice(){
        return nearbyInfo == null ? false : nearbyInfo.isAddPrice();
    }

    public void setNearbyInfo(NearbyInfo nearbyInfo) {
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
        this.orderId = orderId;
    }

    /**
     * Each call asks LocationManager for the current position and caches its longitude. If that
     * fails, including a null LocData raising NullPointerException, the previous value is
     * returned, which is 0 until set or restored.
     */
    public double getLocationLng() {
        LocationManager.LocData locData = null;
        try {
            locData = LocationManager.getInstance().getCurLocation(null);
            mocLng = locData.longitude;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mocLng;
    }

    public void setBaiduMocLng(double baiduMocLng) {
        this.mocLng = baiduMocLng;
    }

    /**
     * Same pattern as getLocationLng, updating mocLat from a separate query.
     */
    public double getLocationLat() {

        LocationManager.LocData locData = null;
        try {
            locData = LocationManager.getInstance().getCurLocation(null);
            mocLat = locData.latitude;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mocLat;
    }

    public void setBaiduMocLat(double baiduMocLat) {
        this.mocLat = baiduMocLat;
    }

    public String getAddressForGeo() {
        return addressForGeo;
    }

    public void setAddressForGeo(String addressForGeo) {
        this.addressForGeo = addressForGeo;
    }

    /**
     * Re-reads the location city id on every call and stores it as a string, e.g. 131 becomes
     * "131"; the restored or initial value is returned only if that read throws.
     */
    public String getCityId() {
        try {
            cityId = APIProxy.settings().getLocationCityId()+"";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cityId;
    }

    public void setLastRouteStart(String mLastRouteStart) {
        this.routeStart = mLastRouteStart;
    }

    public void setLastRouteEnd(String mLastRouteEnd) {
        this.routeEnd = mLastRouteEnd;
    }

    public void setLastInputType(String mLastInputType) {
        this.inputType = mLastInputType;
    }

    public void setAddPricePosition(int position) {
        this.addPricePosition = position;
    }

    public int getAddPricePositionValue() {
        return addPricePosition;
    }

    /**
     * Returns false, after a toast, only when an app context exists and the network is down; the
     * callback is not invoked then. With no context the network check is skipped. Otherwise the
     * request is queued, true means only that, and the result arrives later through handleData.
     */
    public boolean requestAddressForGeo(double xLng, double yLat, final ResponseCallback<String> handleData) {

        Context context = TaxiPage.getAppContext();
        if (context != null && !APIProxy.sys().isNetworkAvailable()) {
            Toast.makeText(context, R.string.taxi_network_invailable, Toast.LENGTH_LONG).show();
            return false;
        }

        // Longitude goes into x and latitude into y, formatted by Java's double-to-string
        // conversion.
        String url = "http://api.map.baidu.com/?qt=rgc&x=" + xLng + "&y=" + yLat +
                "&dis_poi=100&poi_num=0&ie=utf-8&oue=1&res=api&callback=";

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                try {
                    // The result is the address, a comma, then the first surrounding POI name,
                    // e.g. "A Road,B Tower", or "A Road, " when there is none.
                    StringBuilder result = new StringBuilder();

                    JSONObject content = response.getJSONObject("content");
                    String address = content.getString("address");

                    result.append(address);
                    result.append(",");

                    JSONArray surround_poi = content.getJSONArray("surround_poi");
                    // opt returns null on an empty array instead of throwing, which the branch
                    // below relies on.
                    JSONObject o = (JSONObject) surround_poi.opt(0);
                    if (o == null) {
                        // 没有周边地点时追加一个空格
                        result.append(" ");
                    } else {
                        String poi = o.getString("name");
                        result.append(poi);
                    }

                    String resultString = result.toString();
                    handleData.onSuccess(resultString);
                } catch (JSONException e) {
                    // A missing content, address or surround_poi key, or a first POI without a
                    // name, lands here and is reported as onError(0).
                    Log.e("UserInfo", "getAddressForGeo error");
                    e.printStackTrace();
                    handleData.onError(0);
                }

            }

            @Override
            public void onFailure(Throwable error, JSONArray errorResponse) {
                super.onFailure(error, errorResponse);
                // Transport failures report the same code 0 as parse failures, so the callback
                // cannot tell them apart.
                handleData.onError(0);
            }

            @Override
            public void onStart() {
                super.onStart();
            }

        });
        return true;
    }


}
