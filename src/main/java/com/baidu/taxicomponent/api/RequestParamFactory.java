package com.baidu.taxicomponent.api;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.http.RequestParams;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.taximain.recording.RecordStorage;
import com.baidu.taxipassenger.jni.security.SecurityTokens;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 各接口的请求参数：公共字段、业务字段，最后加checksum
 */
public class RequestParamFactory {

    public static RequestParams getLocationParams(String lng, String lat, String cityId, String lite) {
        RequestParams params = getBaseParams();
        params.put("lng", lng);
        params.put("lat", lat);
        params.put("city_code", cityId);
        params.put("lite", lite);
        return sign(params);
    }

    public static RequestParams getCityWidthParams(String phone, String bduss, String cityId, int width) {
        RequestParams params = getBaseParams();
        params.put("phone", phone);
        params.put("bduss", bduss);
        params.put("city_code", cityId);
        params.put("width", String.valueOf(width));
        return sign(params);
    }

    public static RequestParams getPayParams(String orderId, String money, int payType) {
        RequestParams params = getBaseParams();
        params.put("order_id", orderId);
        params.put("total_fee", money);
        params.put("pay_type", String.valueOf(payType));
        return sign(params);
    }

    public static RequestParams getCityOrderParams(String orderId, String cityId) {
        RequestParams params = getBaseParams();
        params.put("order_id", orderId);
        params.put("city_code", cityId);
        return sign(params);
    }

    public static RequestParams getOrderUpdateParams(String orderId, int addPrice, String cityId,
            int orderType, int reserveTime) {
        RequestParams params = getBaseParams();
        params.put("order_id", orderId);
        params.put("add_price", String.valueOf(addPrice));
        params.put("city_code", cityId);
        params.put("order_type", String.valueOf(orderType));
        params.put("reserve_time", String.valueOf(reserveTime));
        return sign(params);
    }

    /**
     * 语音叫车（inputType为"2"）附带录音文件
     */
    public static RequestParams getCreateOrderParams(String lng, String lat, String cityId, String inputType,
            String routeStart, String routeEnd, String phone, int addPrice, int orderType, int reserveTime,
            String bduss) {
        RequestParams params = getBaseParams();
        if ("2".equals(inputType)) {
            try {
                params.put("audio", new File(RecordStorage.getAmrFilePath()));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        params.put("lng", lng);
        params.put("lat", lat);
        params.put("city_code", cityId);
        params.put("input_type", inputType);
        params.put("route_start", routeStart);
        params.put("route_end", routeEnd);
        params.put("phone", phone);
        params.put("add_price", String.valueOf(addPrice));
        params.put("order_type", String.valueOf(orderType));
        params.put("reserve_time", String.valueOf(reserveTime));
        params.put("bduss", bduss);
        return sign(params);
    }

    public static RequestParams getBdussParams(String bduss) {
        RequestParams params = getBaseParams();
        params.put("bduss", bduss);
        return sign(params);
    }

    public static RequestParams getCommentParams(String orderId, String type) {
        RequestParams params = getBaseParams();
        params.put("order_id", orderId);
        params.put("comment_type", type);
        return sign(params);
    }

    public static RequestParams getOrderBdussParams(String orderId, String bduss) {
        RequestParams params = getBaseParams();
        params.put("order_id", orderId);
        params.put("bduss", bduss);
        return sign(params);
    }

    public static RequestParams getOrderParams(String orderId) {
        return getOrderIdParams(orderId);
    }

    public static RequestParams getOrderIdParams(String orderId) {
        RequestParams params = getBaseParams();
        params.put("order_id", orderId);
        return sign(params);
    }

    public static RequestParams getPhoneParams(String phone) {
        RequestParams params = getBaseParams();
        params.put("phone", phone);
        return sign(params);
    }

    public static RequestParams getVerifyCodeParams(String phone, String code) {
        RequestParams params = getBaseParams();
        params.put("phone", phone);
        params.put("code", code);
        return sign(params);
    }

    public static RequestParams getPhoneAuthParams(String phone, String bduss, String maxId, String pageSize) {
        RequestParams params = getBaseParams();
        params.put("phone", phone);
        params.put("bduss", bduss);
        params.put("max_id", maxId);
        params.put("page_size", pageSize);
        return sign(params);
    }

    /**
     * 公共字段：t、sig、api、channel、os、version、cuid（cuid不编码）
     */
    private static RequestParams getBaseParams() {
        RequestParams params = new RequestParams();
        String t = String.valueOf(System.currentTimeMillis() / 1000);
        params.put("t", t);
        params.put("sig", SecurityTokens.createDacheToken("dache", t));
        params.put("api", "2");
        params.put("channel", "10001");
        params.put("os", getOsName());
        params.put("version", getAppVersion());
        params.put("cuid", APIProxy.sys().getCuid(), false);
        return params;
    }

    // checksum = md5("dache" + 逆序参数串 + 安全后缀)
    private static RequestParams sign(RequestParams params) {
        params.put("checksum", TaxiHelper.md5Hex("dache" + params.getReverseOrderString()
                + SecurityTokens.createPostfixKey()));
        return params;
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getChannel() {
        return APIProxy.sys().getChannel();
    }

    public static String getResId() {
        return APIProxy.sys().getResId();
    }

    public static String getAppVersion() {
        return APIProxy.sys().getAppVersion();
    }
}
