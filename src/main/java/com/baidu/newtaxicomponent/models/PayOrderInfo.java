/*
 * Holds the parameters of a payment request for a trip order. These cover service and merchant
 * codes, the linked order number and creation time, and goods name, description and URL. They also
 * cover amounts and count, currency, return URL, pay type, charset, version, signing method, extra
 * data and signature. createFromJson takes them from the "info" object of a server response. Every
 * value is kept as the string that was sent, including amounts, and nothing here does arithmetic
 * or signing.
 */
package com.baidu.newtaxicomponent.models;

import com.baidu.newtaxicomponent.cache.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrderInfo extends JsonHelper{

    //服务代码
    private String serviceCode;

    /**
     * Read from "sp_no"; stays null when the response omits it.
     */
    private String spNo;

    /** 关联订单创建时间 */
    private String orderCreateTime;

    /** 关联订单 orderid */
    private String orderNo;

    /** 商品名称 */
    private String goodsName;

    /** 商品描述 */
    private String goodsDesc;

    /**
     * 商品总价格
     */
    private String totalAmount;

    /**
     * 金额的币种
     */
    private String currency;

    /** 返回页面url */
    private String returnUrl;

    /** 支付方式 */
    private String payType;

    /**
     * 输入字符集
     */
    private String inputCharset;

    /**
     * 版本
     */
    private String version;

    /**
     * 签名时使用的算法
     */
    private String signMethod;

    /**
     * 扩展信息
     */
    private String extra;

    /**
     * 签名后的结果
     */
    private String sign;

    private String goodsUrl;  //物品url

    private String transportAmount;  //运费

    private String unitAmount;  //单价

    private String unitCount; //商品数量

    public void setTransportAmount(String amount){transportAmount = amount;}
    public String getTransportAmount(){return transportAmount;}

    public void setGoodsUrl(String url){goodsUrl = url;}
    public String getGoodsUrl(){return goodsUrl;}


    public String getUnitAmount() {
        return unitAmount;
    }

    public void setUnitAmount(String amount) {
        unitAmount = amount;
    }

    public String getUnitCount() {
        return unitCount;
    }

    public void setUnitCount(String count) {
        unitCount = count;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String code) {
        serviceCode = code;
    }


    public String getSpNo() {
        return spNo;
    }

    public void setSpNo(String no) {
        spNo = no;
    }

    public String getOrderCreateTime() {
        return orderCreateTime;
    }

    public void setOrderCreateTime(String time) {
        orderCreateTime = time;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String no) {
        orderNo = no;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String name) {
        goodsName = name;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String desc) {
        goodsDesc = desc;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    /**
     * Stores the amount string unchanged, with no parsing or rounding, so whatever text the server
     * sent reaches callers as is.
     */
    public void setTotalAmount(String amout) {
        totalAmount = amout;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String cur) {
        currency = cur;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String url) {
        returnUrl = url;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String type) {
        payType = type;
    }

    public String getInputCharset() {
        return inputCharset;
    }

    public void setInputCharset(String set) {
        inputCharset = set;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String ver) {
        version = ver;
    }

    public String getSignMethod() {
        return signMethod;
    }

    public void setSignMethod(String method) {
        signMethod = method;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String ext) {
        extra = ext;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sig) {
        sign = sig;
    }


    /**
     * A null input gives null. Otherwise the result is either an instance read from "info" or null
     * when "info" is missing or not an object.
     */
    public static PayOrderInfo createFromJson(JSONObject jsonObject) {

        if (jsonObject == null) {

            return null;
        }

        // Stays null until the try block creates the instance, so an early failure returns nothing
        // partial.
        PayOrderInfo orderInfo = null;

        try {
            DebugLog.logError("devtag11","call PayOrderInfo:"+jsonObject.toString());
            orderInfo = new PayOrderInfo();

            // getJSONObject throws JSONException when "info" is missing or not an object, and the
            // catch turns that into a null result.
            JSONObject infoJsonObject = jsonObject.getJSONObject("info");

            // Every key is guarded by has(), so an absent key leaves its field null rather than
            // "", and callers must null-check each getter. For example, a response whose "info"
            // holds only "order_no" and "total_amount" gives non-null values for those two and
            // null for every other getter.
            if (infoJsonObject.has("service_code")) {
                String str = getStringOrDefault(infoJsonObject, "service_code", "");
                orderInfo.setServiceCode(str);
            }
            if (infoJsonObject.has("sp_no")) {
                String str = getStringOrDefault(infoJsonObject, "sp_no", "");
                orderInfo.setSpNo(str);
            }
            if (infoJsonObject.has("order_create_time")) {
                String str = getStringOrDefault(infoJsonObject, "order_create_time", "");
                orderInfo.setOrderCreateTime(str);
            }

            if (infoJsonObject.has("order_no")) {
                String str = getStringOrDefault(infoJsonObject, "order_no", "");
                orderInfo.setOrderNo(str);
            }
            if (infoJsonObject.has("goods_name")) {
                String str = getStringOrDefault(infoJsonObject, "goods_name", "");
                orderInfo.setGoodsName(str);
            }
            if (infoJsonObject.has("goods_desc")) {
                String str = getStringOrDefault(infoJsonObject, "goods_desc", "");
                orderInfo.setGoodsDesc(str);
            }
            // The amount is read as text through getStringOrDefault; any conversion to a number is
            // up to the caller.
            if (infoJsonObject.has("total_amount")) {
                String str = getStringOrDefault(infoJsonObject, "total_amount", "");
                orderInfo.setTotalAmount(str);
            }
            if (infoJsonObject.has("currency")) {
                String str = getStringOrDefault(infoJsonObject, "currency", "");
                orderInfo.setCurrency(str);
            }
            if (infoJsonObject.has("return_url")) {
                String str = getStringOrDefault(infoJsonObject, "return_url", "");
                orderInfo.setReturnUrl(str);
            }
            if (infoJsonObject.has("pay_type")) {
                String str = getStringOrDefault(infoJsonObject, "pay_type", "");
                orderInfo.setPayType(str);
            }
            if (infoJsonObject.has("input_charset")) {
                String str = getStringOrDefault(infoJsonObject, "input_charset", "");
                orderInfo.setInputCharset(str);
            }
            if (infoJsonObject.has("version")) {
                String str = getStringOrDefault(infoJsonObject, "version", "");
                orderInfo.setVersion(str);
            }
            if (infoJsonObject.has("sign_method")) {
                String str = getStringOrDefault(infoJsonObject, "sign_method", "");
                orderInfo.setSignMethod(str);
            }
            if (infoJsonObject.has("extra")) {
                String str = getStringOrDefault(infoJsonObject, "extra", "");
                orderInfo.setExtra(str);
            }
            // Only the signature string is stored; nothing in this class computes it or checks it
            // against signMethod.
            if (infoJsonObject.has("sign")) {
                String str = getStringOrDefault(infoJsonObject, "sign", "");
                orderInfo.setSign(str);
            }
            if (infoJsonObject.has("sign")) {
                String str = getStringOrDefault(infoJsonObject, "sign", "");
                orderInfo.setSign(str);
            }
            // unit_amount, unit_count, goods_url and transport_amount follow the same rule:
            // present keys become strings and absent keys leave null.
            if (infoJsonObject.has("unit_amount")) {
                String str = getStringOrDefault(infoJsonObject, "unit_amount", "");
                orderInfo.setUnitAmount(str);
            }
            if (infoJsonObject.has("unit_count")) {
                String str = getStringOrDefault(infoJsonObject, "unit_count", "");
                orderInfo.setUnitCount(str);
            }
            if (infoJsonObject.has("goods_url")) {
                String str = getStringOrDefault(infoJsonObject, "goods_url", "");
                orderInfo.setGoodsUrl(str);
            }
            if (infoJsonObject.has("transport_amount")) {
                String str = getStringOrDefault(infoJsonObject, "transport_amount", "");
                orderInfo.setTransportAmount(str);
            }


        } catch (JSONException e) {
            // The has() guards keep absent keys from raising JSONException, so in practice this
            // path comes from a bad or missing "info".
            e.printStackTrace();
            return null;
        }

        // An empty "info" object still gives an instance, one whose getters all return null.
        return orderInfo;
    }
}
