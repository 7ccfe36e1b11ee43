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
        String url = "http://client.maps.example/dache/userinfo";
        return url;
    }

    /**
     * 获取支付参数
     */
    public static String getPaySignUrl() {
        String url = "http://client.maps.example/dache/paysign";
        return url;
    }

    /**
     * 取消订单
     */
    public static String getCancelOrderUrl() {
        String url = "http://client.maps.example/dache/cancelorder";
        return url;
    }

    /**
     * 我的订单
     */
    public static String getMyOrderUrl() {
        String url = "http://client.maps.example/detail?qt=myorder";
        return url;
    }

    /**
     * 附近的出租车
     */
    public static String getNearbyUrl() {
        String url = "http://client.maps.example/detail?qt=nearby";
        return url;
    }

    /**
     * 下单
     */
    public static String getUserReqUrl() {
        String url = "http://client.maps.example/detail?qt=userreq";
        return url;
    }

    /**
     * 评论订单
     */
    public static String getOrderCommentUrl() {
        String url = "http://client.maps.example/detail?qt=ordercomment";
        return url;
    }

    /**
     * 司机反馈
     */
    public static String getDriverReplyUrl() {
        String url = "http://client.maps.example/detail?qt=driverreply";
        return url;
    }

    /**
     * 出租车位置
     */
    public static String getTaxiPosUrl() {
        String url = "http://client.maps.example/detail?qt=taxipos";
        return url;
    }

    /**
     * 发送验证码
     */
    public static String getSendCodeUrl() {
        String url = "http://client.maps.example/detail?qt=sendcode";
        return url;
    }

    /**
     * 校验验证码
     */
    public static String getVerifyCodeUrl() {
        String url = "http://client.maps.example/detail?qt=verifycode";
        return url;
    }

    /**
     * 重新提交订单
     */
    public static String getAddPriceReqUrl() {
        String url = "http://client.maps.example/detail?qt=addpricereq";
        return url;
    }

    /**
     * 订单状态
     */
    public static String getOrderStatusUrl() {
        String url = "http://client.maps.example/detail?qt=orderstatus";
        return url;
    }
    /**
     * 活动
     */
    public static String getActivityUrl(){
        String url = "http://client.maps.example/detail?qt=activity";
        return url;
    }
}
