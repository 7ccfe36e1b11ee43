/*
 * Starts a payment through the BaiduPay SDK and reports the outcome through a PayResultListener.
 * startPay turns a PayOrderInfo into a key=value order string and adds the wallet login type and
 * token when the wallet reports a login. It then passes both to doPay on the host's base activity.
 * The SDK callback becomes either a success carrying the caller's money string or a failure
 * carrying the SDK result code. One lazily created shared instance serves all callers.
 */
package com.baidu.newtaxicomponent.pay;

import com.baidu.android.pay.BaiduPay;
import com.baidu.android.pay.PayCallBack;
import com.baidu.components.api.extra.APIProxy;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.models.PayOrderInfo;
import com.baidu.wallet.api.BaiduWallet;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class PayOrderManager {
    private static PayOrderManager instance;

    /**
     * Synchronized so that two threads calling this together for the first time still create only
     * one instance.
     */
    public static synchronized PayOrderManager getInstance() {
        if (instance == null) {
            instance = new PayOrderManager();
        }
        return instance;
    }

    public interface PayResultListener {
        void onPaySuccess(String money);
        void onPayFailure(int code);
    }

    /**
     * money must be a decimal string that BigDecimal accepts, because buildOrderInfo parses it
     * before the SDK is called. When payOrderInfo is null, the SDK receives an empty order string.
     */
    public void startPay(final String money, String orderNo, PayOrderInfo payOrderInfo, final PayResultListener listener) {
        String orderInfo = buildOrderInfo("baidutaxi","1", money, orderNo, payOrderInfo);
        DebugLog.logInfo("devuser1", orderInfo);
        Map<String, String> ext = new HashMap<String, String>();
        // When the wallet is not logged in, ext stays an empty map and the SDK gets no user type
        // or token.
        if (BaiduWallet.getInstance().isLogin()) {
            ext.put("userType", String.valueOf(BaiduWallet.getInstance().getLoginType()));
            ext.put("tokenValue", BaiduWallet.getInstance().getLoginToken());
        }

        BaiduPay.getInstance().doPay(APIProxy.res().getBaseActivity(), orderInfo, new PayCallBack() {
            @Override
            public void onPayResult(int result, String desc) {
                DebugLog.logError("devuser1", "rsult=" + result + "#desc=" + desc);
                // Only result 0 counts as success, and the money passed back is the caller's
                // original string. Every other result is forwarded unchanged as the failure code,
                // so listener must not be null.
                if (result == 0) {
                    listener.onPaySuccess(money);
                } else {
                    listener.onPayFailure(result);
                }
            }

            @Override
            public boolean isHideLoadingDialog() {
                return false;
            }
        }, ext);

    }

    /**
     * unitPrice and underCount are parsed as BigDecimal, so a non-numeric value throws
     * NumberFormatException. The returned string is built only from payOrderInfo and is empty when
     * payOrderInfo is null.
     */
    private String buildOrderInfo(String serviceCode, String underCount, String unitPrice, String orderNo, PayOrderInfo payOrderInfo) {
        BigDecimal totalPrice = new BigDecimal(unitPrice);
        BigDecimal  unitCount = new BigDecimal(underCount);
        totalPrice = totalPrice.multiply(unitCount);

        return payOrderInfo == null ? "" : createOrderInfo(payOrderInfo);
    }

    /**
     * Joins the fields as key=value pairs separated by & in a fixed, alphabetical key order.
     * Values are appended as the getters return them, with no URL encoding, so a null getter
     * result becomes the text "null".
     */
    private String createOrderInfo(PayOrderInfo orderInfo) {
        StringBuffer orderInfoBuff = new StringBuffer();
        orderInfoBuff.append("currency=").append(orderInfo.getCurrency()).
                append("&extra=").append(orderInfo.getExtra()).
                append("&goods_desc=").append(orderInfo.getGoodsDesc()).
                append("&goods_name=").append(orderInfo.getGoodsName()).
                append("&goods_url=").append(orderInfo.getGoodsUrl()).
                append("&input_charset=").append(orderInfo.getInputCharset()).
                append("&order_create_time=").append(orderInfo.getOrderCreateTime()).
                append("&order_no=").append(orderInfo.getOrderNo()).
                append("&pay_type=").append(orderInfo.getPayType()).
                append("&return_url=").append(orderInfo.getReturnUrl()).
                append("&service_code=").append(orderInfo.getServiceCode()).
                append("&sign_method=").append(orderInfo.getSignMethod()).
                append("&sp_no=").append(orderInfo.getSpNo()).
                append("&total_amount=").append(orderInfo.getTotalAmount()).
                append("&transport_amount=").append(orderInfo.getTransportAmount()).
                append("&unit_amount=" + orderInfo.getUnitAmount()).
                append("&unit_count=" + orderInfo.getUnitCount()).
                append("&version=").append(orderInfo.getVersion());
        // sign is appended after all the alphabetically ordered fields, so it always comes last in
        // the string.
        orderInfoBuff.append("&sign=").append(orderInfo.getSign());
        return orderInfoBuff.toString();
    }
}
