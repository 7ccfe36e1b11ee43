/*
 * Parses a paged list of a user's trips. MyOrderInfo.createFromJson reads, from the "info" object,
 * the total trip count, the count in this response and the "order_info" array, and it passes each
 * array element to MyOrderItem.createFromJson. MyOrderItem holds one trip's driver, vehicle,
 * route, status, payment and rating details. Both parsers return null on failure instead of
 * throwing. The outer list is assigned in one step after all items are read, so callers get either
 * a MyOrderInfo with its full list or null.
 */
package com.baidu.newtaxicomponent.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的所有行程的结构
 *
 */
public class MyOrderInfo extends JsonHelper {

    /**
     * 订单信息
     */
    private List<MyOrderItem> orderInfoList = new ArrayList<MyOrderInfo.MyOrderItem>();
    /**
     * 总行程数量
     */
    private int totalNum;
    /**
     * 当次请求拉取到的订单数量
     */
    private int orderNum;

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int total) {
        totalNum = total;
    }

    public void setOrderNum(int num) {
        orderNum = num;
    }

    public List<MyOrderItem> getOrderInfoList() {
        return orderInfoList;
    }


    /**
     * Stores the given list reference as is; passing null makes getOrderInfoList return null.
     */
    public void setOrderInfoList(List<MyOrderItem> orderInfo) {
        orderInfoList = orderInfo;
    }

    public static MyOrderInfo createFromJson(JSONObject jsonObject) {


        // A null argument is logged and gives null.
        if (jsonObject == null) {
            Log.e("MyOrderInfo", "MyOrderInfo createFormJSON jsonobject is null");
            return null;
        }

        MyOrderInfo myOrderInfo = null;

        try {
            myOrderInfo = new MyOrderInfo();

            // "info", "total_num" and "order_info" are read with the throwing getters, so if any
            // of them is missing or has the wrong type the catch below makes the whole result
            // null. "order_num" is optional and defaults to 0.
            JSONObject infoJsonObject = jsonObject.getJSONObject("info");

            int totalNum = infoJsonObject.getInt("total_num");
            myOrderInfo.setTotalNum(totalNum);

            int orderNum = getIntOrDefault(infoJsonObject, "order_num", 0);
            myOrderInfo.setOrderNum(orderNum);

            JSONArray orderInfoArray = infoJsonObject.getJSONArray("order_info");

            ArrayList<MyOrderItem> orderInfoList = new ArrayList<MyOrderInfo.MyOrderItem>();

            // An empty "order_info" array gives an empty list, not null.
            for (int i = 0; i < orderInfoArray.length(); i++) {
                JSONObject myOrorderItemJSONObject = orderInfoArray.getJSONObject(i);

                // MyOrderItem.createFromJson returns null for an element it can't parse, and that
                // null is still added, so the list size always equals the array length but entries
                // may be null. For example, a three-element array whose second item has a
                // "pay_info" that is not an object yields [item, null, item].
                MyOrderItem myOrorderItem = MyOrderItem.createFromJson(myOrorderItemJSONObject);

                orderInfoList.add(myOrorderItem);
            }

            myOrderInfo.setOrderInfoList(orderInfoList);

        } catch (Exception e) {

            // Catching Exception covers JSONException and any runtime error from the item parser;
            // both print the stack trace and end in a null result.
            e.printStackTrace();

            return null;

        }


        return myOrderInfo;

    }

    /**
     * One trip as returned in "order_info". Fields read without a has() guard in createFromJson
     * are always set, to "" or 0 when absent. Guarded fields keep their Java defaults, null or 0,
     * when the key is missing.
     */
    public static class MyOrderItem {

        /**
         * 订单id
         */
        private String orderId;
        /**
         * 订单生成时间
         */
        private int createTime;
        /**
         * 应答时间
         */
        private int replyTime;
        /**
         * 司机姓名
         */
        private String driverName;
        /**
         * 司机电话
         */
        private String driverPhone;
        /**
         * 车牌号
         */
        private String taxiNo;
        /**
         * 车公司
         */
        private String taxiCompany;
        /**
         * 接单数量
         */
        private int orderNum;
        /**
         * 乘客点赞数
         */
        private int praiseNum;
        /**
         * 司机平均总评分
         */
        private String driverAverageRate;
        /**
         * 订单类别
         */
        private int orderType;
        /**
         * 预约叫车的出发时间
         */
        private int reserveTime;
        /**
         * 订单状态
         */
        private int status;
        /**
         * 订单支付状态
         */
        private int payStatus;

        /**
         * 出发地和目的地
         */
        private String routeStart;
        /**
         * Filled from "route_end", defaulting to "" like routeStart.
         */
        private String routeEnd;

        /**
         * 音频播放url
         */
        private String audioUrl;

        /**
         * 预约超时时间
         */
        private int reserveTimeout;

        public PayInfo getPayInfo() {
            return payInfo;
        }

        public void setPayInfo(PayInfo info) {
            payInfo = info;
        }

        /**
         * Stays null unless the JSON has a "pay_info" key.
         */
        private PayInfo payInfo;
        /**
         *  用户评价成功后显示的内容
         */
        private String hisRateInfo;
        /**
         *  用户评价成功后，显示用户打的星级
         */
        private int hisRateStarLevel;

        public String getHisRateInfo() {
            return hisRateInfo;
        }

        public void setHisRateInfo(String info) {
            hisRateInfo = info;
        }

        public int getHisRateStarLevel() {
            return hisRateStarLevel;
        }

        public void setHisRateStarLevel(int level) {
            hisRateStarLevel = level;
        }


        /**
         *  未上车原因
         */
        private int notGetonReason;

        public int getNotGetonReason() {
            return notGetonReason;
        }
        public void setNotGetonReason(int reason) {
            notGetonReason = reason;
        }

        public int getReserveTimeout() {
            return reserveTimeout;
        }

        public void setReserveTimeout(int timeout) {
            reserveTimeout = timeout;
        }

        public String getRouteStart() {
            return routeStart;
        }

        public void setRouteStart(String start) {
            routeStart = start;
        }

        public String getRouteEnd() {
            return routeEnd;
        }

        public void setRouteEnd(String end) {
            routeEnd = end;
        }

        public String getAudioUrl() {
            return audioUrl;
        }

        public void setAudioUrl(String url) {
            audioUrl = url;
        }

        /**
         * Kept as the raw string from "driver_average_rate", whereas DriverKpiInfo stores the
         * average rating as an int.
         */
        public void setDriverAverageRate(String rate) {
            driverAverageRate = rate;
        }

        public int getOrderNum() {
            return orderNum;
        }

        public void setOrderNum(int num) {
            orderNum = num;
        }

        public String getTaxiCompany() {
            return taxiCompany;
        }

        public void setTaxiCompany(String company) {
            taxiCompany = company;
        }

        public int getPayStatus() {
            return payStatus;
        }

        public void setPayStatus(int status) {
            payStatus = status;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }


        public int getOrderType() {
            return orderType;
        }

        public void setOrderType(int orderType) {
            this.orderType = orderType;
        }

        public int getReserveTime() {
            return reserveTime;
        }

        public void setReserveTime(int reserveTime) {
            this.reserveTime = reserveTime;
        }


        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public int getCreateTime() {
            return createTime;
        }

        public void setCreateTime(int createTime) {
            this.createTime = createTime;
        }

        public void setReplyTime(int replyTime) {
            this.replyTime = replyTime;
        }


        public String getDriverName() {
            return driverName;
        }

        public void setDriverName(String driverName) {
            this.driverName = driverName;
        }

        public String getDriverPhone() {
            return driverPhone;
        }

        public void setDriverPhone(String driverPhone) {
            this.driverPhone = driverPhone;
        }

        public String getTaxiNo() {
            return taxiNo;
        }

        public void setTaxiNo(String taxiNo) {
            this.taxiNo = taxiNo;
        }

        /**
         * Copies each key into the matching field. A null input is logged and yields null, and any
         * exception while parsing discards the partly filled item and returns null.
         */
        public static MyOrderItem createFromJson(JSONObject jsonObject) {


            if (jsonObject == null) {
                Log.e("MyOrderInfo", "MyOrderItem createFormJSON jsonobject is null");
                return null;
            }

            MyOrderItem myOrderItem = null;

            try {
                myOrderItem = new MyOrderItem();

                // Unguarded reads: order_id, driver_name, driver_phone, taxi_no, route_start and
                // route_end default to "", and create_time, reply_time, order_type, status and
                // pay_status default to 0.
                String orderId = getStringOrDefault(jsonObject, "order_id", "");
                myOrderItem.setOrderId(orderId);

                int createTime = getIntOrDefault(jsonObject, "create_time", 0);
                myOrderItem.setCreateTime(createTime);

                int replyTime = getIntOrDefault(jsonObject, "reply_time", 0);
                myOrderItem.setReplyTime(replyTime);

                String driverName = getStringOrDefault(jsonObject, "driver_name", "");
                myOrderItem.setDriverName(driverName);

                String driverPhone = getStringOrDefault(jsonObject, "driver_phone", "");
                myOrderItem.setDriverPhone(driverPhone);

                String taxiNo = getStringOrDefault(jsonObject, "taxi_no", "");
                myOrderItem.setTaxiNo(taxiNo);

                // Guarded by has(), so an absent key leaves taxiCompany null rather than "". For
                // example, an item without "taxi_company" gives getTaxiCompany() == null, while a
                // missing "driver_name" gives getDriverName() == "".
                if (jsonObject.has("taxi_company")) {
                    String company = getStringOrDefault(jsonObject, "taxi_company", "");
                    myOrderItem.setTaxiCompany(company);
                }

                if (jsonObject.has("order_num")) {
                    int orderNum = getIntOrDefault(jsonObject, "order_num", 0);
                    myOrderItem.setOrderNum(orderNum);
                }


                if (jsonObject.has("praise_num")) {
                    int praiseNum = getIntOrDefault(jsonObject, "praise_num", 0);
                    myOrderItem.setPraiseNum(praiseNum);
                }

                if (jsonObject.has("driver_average_rate")) {
                    String driverAverageRateString = getStringOrDefault(jsonObject, "driver_average_rate", "");
                    myOrderItem.setDriverAverageRate(driverAverageRateString);
                }

                int orderType = getIntOrDefault(jsonObject, "order_type", 0);
                myOrderItem.setOrderType(orderType);

                //reserve_time字段可能没有，需要判断key值
                if (jsonObject.has("reserve_time")) {

                    // When the key is absent, reserveTime stays 0, the same value the default
                    // would give, so an absent time and a time of 0 look alike to readers.
                    int reserveTime = getIntOrDefault(jsonObject, "reserve_time", 0);
                    myOrderItem.setReserveTime(reserveTime);

                }

                int status = getIntOrDefault(jsonObject, "status", 0);
                myOrderItem.setStatus(status);

                int pay_status = getIntOrDefault(jsonObject, "pay_status", 0);
                myOrderItem.setPayStatus(pay_status);

                String routeStartString = getStringOrDefault(jsonObject, "route_start", "");
                myOrderItem.setRouteStart(routeStartString);

                String routeEndString =  getStringOrDefault(jsonObject, "route_end", "");
                myOrderItem.setRouteEnd(routeEndString);

                // audioUrl stays null when the key is absent; only a present key produces a
                // string.
                if (jsonObject.has("audio_url")) {
                    String audioUrl = getStringOrDefault(jsonObject, "audio_url", "");
                    myOrderItem.setAudioUrl(audioUrl);
                }

                if (jsonObject.has("reserve_timeout")) {
                    int reserveTimeout = getIntOrDefault(jsonObject, "reserve_timeout", 0);
                    myOrderItem.setReserveTimeout(reserveTimeout);
                }

                // The rating text and star level are set only when the server includes them;
                // otherwise they remain null and 0.
                if (jsonObject.has("his_rate_info")) {
                    String str = getStringOrDefault(jsonObject, "his_rate_info", "");
                    myOrderItem.setHisRateInfo(str);
                }

                if (jsonObject.has("his_rate_star_level")) {
                    int level = getIntOrDefault(jsonObject, "his_rate_star_level", 0);
                    myOrderItem.setHisRateStarLevel(level);
                }

                if (jsonObject.has("not_geton_reason")) {
                    int reason = getIntOrDefault(jsonObject, "not_geton_reason", 0);
                    myOrderItem.setNotGetonReason(reason);
                }
                if (jsonObject.has("pay_info")) {
                    // The cast throws ClassCastException when "pay_info" is not an object, and the
                    // catch below then makes the whole item null. Turning the object into a
                    // PayInfo is left to PayInfo.fromJSON.
                    JSONObject json = (JSONObject) jsonObject.get("pay_info");
                    PayInfo payInfo = PayInfo.fromJSON(json);
                    myOrderItem.setPayInfo(payInfo);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }


            return myOrderItem;
        }

        /**
         * Called from createFromJson only when "praise_num" is present; otherwise praiseNum stays
         * 0.
         */
        public void setPraiseNum(int praiseNum) {
            this.praiseNum = praiseNum;
        }
    }


}
