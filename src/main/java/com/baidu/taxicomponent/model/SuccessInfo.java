/*
 * Parses the server reply to a successful order submission, reading the order id, the passenger's
 * success count and the allowed limit from the nested "info" object.
 */
package com.baidu.taxicomponent.model;

import android.util.Log;

import com.baidu.taxicomponent.util.TaxiLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 乘客发单成功时，服务端返回的一些关于本条乘客订单的信息, 放在json里info字段
 */
public class SuccessInfo extends JsonUtils {

    /**
     * 发单乘客已成功发单数
     */
    private int successNum;
    /**
     * 下单成功后服务器生成的订单id
     */
    private String orderId;
    
    /**
     * 允许发单的数量
     */
    private int limit;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * 通过json创建对象
     */
    public static SuccessInfo createFromJson(JSONObject jsonObject) {
        SuccessInfo successInfo = null;
        if (jsonObject == null) {
            Log.e("SuccessInfo", "SuccessInfo createFormJSON jsonobject is null");
            return successInfo;
        }
        try {
            // The whole response is logged before parsing, so it appears even when parsing then
            // fails.
            TaxiLog.debug("devlog", "send response:"+jsonObject.toString());
            // Only a missing or non-object "info" makes the result null; every field inside it is
            // read with a default.
            JSONObject infoJsonObject = jsonObject.getJSONObject("info");
            successInfo = new SuccessInfo();
            int successNum = getIntOrDefault(infoJsonObject, "success_num", 0);
            successInfo.setSuccessNum(successNum);
            
            int limit = getIntOrDefault(infoJsonObject, "limit", 0);
            successInfo.setLimit(limit);

            // The default here is "-1" rather than the empty string used by the other parsers, so
            // a check for an empty id will not catch a missing one.
            String orderId = getStringOrDefault(infoJsonObject, "order_id", "-1");
            successInfo.setOrderId(orderId);
        } catch (JSONException e) {
            successInfo = null;
            e.printStackTrace();
        }

        return successInfo;
    }

}
