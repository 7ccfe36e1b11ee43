/*
 * Returns fixed HTTP endpoint strings for the taxi service, one per static method, with no state
 * or parameters. Three methods return addresses with their own paths; the other eleven share one
 * detail endpoint and differ only in the qt query value. TaxiApiClient takes its request URLs from
 * here.
 */
package com.baidu.taxicomponent.api;

/**
 * 网络请求的Url
 */
public class TaxiUrls {

    /**
     * 获取用户信息
     * 电话号码
     */
    public static String getUserInfoUrl() {
        // One of the three path-based endpoints; requestUserInfo sends its bduss parameters here.
        return "http://client.maps.example/dache/userinfo";
    }

    /**
     * 获取支付参数
     */
    public static String getPaySignUrl() {
        return "http://client.maps.example/dache/paysign";
    }

    /**
     * 取消订单
     */
    public static String getCancelOrderUrl() {
        return "http://client.maps.example/dache/cancelorder";
    }

    /**
     * 我的订单
     */
    public static String getMyOrderUrl() {
        return "http://client.maps.example/detail?qt=myorder";
    }

    /**
     * 附近的出租车
     */
    public static String getNearbyUrl() {
        return "http://client.maps.example/detail?qt=nearby";
    }

    /**
     * 下单
     */
    public static String getUserReqUrl() {
        // submitUserReqDetailed sends new orders here, while price raises on an existing order go
        // to the addpricereq address instead.
        return "http://client.maps.example/detail?qt=userreq";
    }

    /**
     * 评论订单
     */
    public static String getOrderCommentUrl() {
        return "http://client.maps.example/detail?qt=ordercomment";
    }

    /**
     * 司机反馈
     */
    public static String getDriverReplyUrl() {
        return "http://client.maps.example/detail?qt=driverreply";
    }

    /**
     * 出租车位置
     */
    public static String getTaxiPosUrl() {
        return "http://client.maps.example/detail?qt=taxipos";
    }

    /**
     * 发送验证码
     */
    public static String getSendCodeUrl() {
        return "http://client.maps.example/detail?qt=sendcode";
    }

    /**
     * 校验验证码
     */
    public static String getVerifyCodeUrl() {
        return "http://client.maps.example/detail?qt=verifycode";
    }

    /**
     * 重新提交订单
     */
    public static String getAddPriceReqUrl() {
        // Used by resubmitUserReq, whose parameters come from the order stored in TaxiUserInfo.
        return "http://client.maps.example/detail?qt=addpricereq";
    }

    /**
     * 订单状态
     */
    public static String getOrderStatusUrl() {
        return "http://client.maps.example/detail?qt=orderstatus";
    }
    /**
     * 活动
     */
    public static String getActivityUrl(){
        return "http://client.maps.example/detail?qt=activity";
    }
}
