/*
 * Parses the payment parameters for an order from the info object of a response into a plain
 * holder. Every field except errText is read through getStringOrDefault with "" passed as the
 * default. The getJSONObject call for info is the one step here that throws on a missing key, and
 * that case, like a null input, returns null.
 */
package com.baidu.taxicomponent.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *  * 订单支付信息主题
 * <pre>
 * partner 合作伙伴身份标识
 * seller 卖家支付宝账号
 * out_trade_no 唯一订单号，需要传给支付接口
 * subject 订单名称
 * body 订单描述
 * total_fee 订单价格
 * notify_url 订单完成后回调的URL,由后台返回
 * sign 用于校验的签名
 * sign_type 签名类型
 * err_text 失败提示文案
 * </pre>	
 * 
 */
public class PayParams extends JsonUtils {

	private String partner;
	private String seller;
	private String outTradeNo;
	private String subject;
	private String body;
	private String totalFee;
	private String notifyUrl;
	private String sign;
	private String signType;
	/**
	 * Stays null unless the response contains err_text.
	 */
	private String errText;

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getSeller() {
		return seller;
	}

	public void setSeller(String seller) {
		this.seller = seller;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setTotalFee(String totalFree) {
		this.totalFee = totalFree;
	}


	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getSignType() {
		return signType;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}
	
	public String getErrText() {
		return errText;
	}
	
	public void setErrText(String errText) {
		this.errText = errText;
	}

	/**
	 * 从json中解析获取支付信息
	 * 
	 * @param jsonObject 
	 * json的info字段包括以下信息：
		 * <pre>
		 * partner 合作伙伴身份标识
		 * seller 卖家支付宝账号
		 * out_trade_no 唯一订单号，需要传给支付接口
		 * subject 订单名称
		 * body 订单描述
		 * total_fee 订单价格
		 * notify_url 订单完成后回调的URL,由后台返回
		 * sign 用于校验的签名
		 * sign_type 签名类型
		 * err_text 失败提示文案
		 * </pre>	
	 * @return 支付信息
	 */
	public static PayParams createFromJSON(JSONObject jsonObject) {
		if (jsonObject == null) {
			Log.e("PayParams", "ReplyInfo createFormJSON jsonobject is null");
			return null;
		}
		PayParams payParams = null;
		try {
			// getJSONObject throws when info is absent or not an object. payParams is only created
			// after this call, so the catch returns null.
			JSONObject infoJsonObject = jsonObject.getJSONObject("info");
			payParams = new PayParams();
			String partner = getStringOrDefault(infoJsonObject, "partner", "");
			payParams.setPartner(partner);

			String seller = getStringOrDefault(infoJsonObject, "seller", "");
			payParams.setSeller(seller);

			String outTradeNo = getStringOrDefault(infoJsonObject, "out_trade_no", "");
			payParams.setOutTradeNo(outTradeNo);

			String subject = getStringOrDefault(infoJsonObject, "subject", "");
			payParams.setSubject(subject);

			String body = getStringOrDefault(infoJsonObject, "body", "");
			payParams.setBody(body);

			// total_fee is kept as the string received; no numeric parsing or checking happens
			// here.
			String totalFee = getStringOrDefault(infoJsonObject, "total_fee", "");
			payParams.setTotalFee(totalFee);

			String notifyUrl = getStringOrDefault(infoJsonObject, "notify_url", "");
			payParams.setNotifyUrl(notifyUrl);

			String sign = getStringOrDefault(infoJsonObject, "sign", "");
			payParams.setSign(sign);

			String signType = getStringOrDefault(infoJsonObject, "sign_type", "");
			payParams.setSignType(signType);

			// The has() guard means a missing err_text leaves errText null rather than receiving
			// the default passed to the helper, so callers can tell an absent key from a present
			// one.
			if (infoJsonObject.has("err_text")) {
				String errText = getStringOrDefault(infoJsonObject, "err_text", "");
				payParams.setErrText(errText);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			payParams = null;
		}

		return payParams;
	}


}
