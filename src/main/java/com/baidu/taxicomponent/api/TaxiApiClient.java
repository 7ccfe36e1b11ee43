/*
 * Sends the taxi feature's HTTP requests and turns each JSON reply into calls on a
 * ResponseCallback or one of its sub-interfaces. Each request method builds parameters with
 * RequestParamFactory, takes a URL from TaxiUrls, and wraps the caller's callback in an anonymous
 * JsonResponseHandler. It hands both to sendRequest or sendRequestIfOnline, which check
 * connectivity first and send nothing when offline. Handlers mostly read the reply's errno through
 * ServerError to pick a callback. The TaxiUserInfo singleton is shared state: submitting an order
 * records its type and reserve time there, and resubmitUserReq later reads them back along with
 * the stored order id and city id.
 */
package com.baidu.taxicomponent.api;

import android.text.TextUtils;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.component.comcore.exception.ComException;
import com.baidu.mapframework.component.comcore.impl.message.DefaultComRequestFactory;
import com.baidu.mapframework.component.comcore.impl.message.params.ComBaseParams;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.http.AsyncHttpClient;
import com.baidu.taxicomponent.http.JsonResponseHandler;
import com.baidu.taxicomponent.http.RequestParams;
import com.baidu.taxicomponent.util.TaxiLog;
import com.baidu.taxicomponent.model.CancelOrder;
import com.baidu.taxicomponent.model.CheatInfo;
import com.baidu.taxicomponent.model.PayParams;
import com.baidu.taxicomponent.model.RealtimeTaxiInfo;
import com.baidu.taxicomponent.model.RepeatedOrderInfo;
import com.baidu.taxicomponent.model.ReplyInfo;
import com.baidu.taxicomponent.model.ServerError;
import com.baidu.taxicomponent.model.SuccessInfo;
import com.baidu.taxicomponent.state.util.ToastUtils;
import com.baidu.taxicomponent.taximain.TaxiPage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for Taxi API
 */
public class TaxiApiClient {

    /**
     * Holds the one instance; stays null until the first getInstance call.
     */
    private static TaxiApiClient instance;

    /**
     * Synchronized on the class, so concurrent first callers cannot each create an instance; with
     * the private constructor this is the only way to get one.
     */
    public synchronized static TaxiApiClient getInstance() {
        if (instance == null) {
            instance = new TaxiApiClient();
        }
        return instance;
    }

    private TaxiApiClient() {
    }

    /**
     * 公共的网络请求方法，先检查网络，无网络时提示并返回null
     */
    public AsyncHttpClient sendRequest(String url, RequestParams requestParams,
            JsonResponseHandler jsonHttpResponseHandler) {
        TaxiPage.getAppContext();
        // When no network is available the user sees a short toast and no client is created, so
        // callers must handle a null return, and the handler receives no calls at all.
        if (!APIProxy.sys().isNetworkAvailable()) {
            ToastUtils.showShortToast("当前网络无法使用，请稍候重试");
            return null;
        }
        AsyncHttpClient client = null;
        // A new AsyncHttpClient is made for every request, and the returned reference is the
        // client that executed this one request.
        client = new AsyncHttpClient();
        client.execute(url, requestParams, jsonHttpResponseHandler);
        return client;
    }

    /**
     * 公共的网络请求方法，先检查网络，无网络时提示并返回false
     */
    public boolean sendRequestIfOnline(String url, RequestParams requestParams,
            JsonResponseHandler jsonHttpResponseHandler) {
        TaxiPage.getAppContext();
        // Same connectivity gate as sendRequest, but the outcome is a boolean: false means nothing
        // was sent and only the toast fired; true means execute was called, not that the server
        // answered.
        if (!APIProxy.sys().isNetworkAvailable()) {
            ToastUtils.showShortToast("当前网络无法使用，请稍候重试");
            return false;
        }

        AsyncHttpClient client = null;
        client = new AsyncHttpClient();
        client.execute(url, requestParams, jsonHttpResponseHandler);
        return true;
    }

    /**
     * 请求支付参数
     */
    public boolean requestPayParams(String orderId, String money, int payType,
            final ResponseCallback<PayParams> handleData) {
        // Reads the pay-sign reply in two stages from the same JSON object: a ServerError for the
        // errno, then PayParams for the payload.
        JsonResponseHandler paySignHttpResponseHandler = new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                TaxiLog.debug("paydev", "requestPayParams: " + response);

                ServerError serverError =
                        ServerError.createFromJson(response);

                // If either parse yields null, no callback fires for this reply.
                if (serverError != null) {
                    PayParams payParams = PayParams.createFromJSON(response);

                    // Params are stored in TaxiUserInfo before the errno is checked, so a reply
                    // with a non-zero errno still replaces the stored params whenever it parses.
                    if (payParams != null) {
                        TaxiUserInfo.getInstance().setParams(payParams);
                    }

                    if (payParams != null) {
                        // Example: errno 0 with parsable params calls onSuccess with them; errno
                        // -5 with parsable params calls onError(-5), the params already stored.
                        if (serverError.getErrno() != 0) {
                            handleData.onError(serverError.getErrno());
                        } else {
                            handleData.onSuccess(payParams);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                super.onFailure(e, errorResponse);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                if (handleData != null) {
                    handleData.onError(-1);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (handleData != null) {
                    handleData.onError(-1);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        };

        String url = TaxiUrls.getPaySignUrl();
        RequestParams params = RequestParamFactory.getPayParams(orderId, money,
                payType);
        // Returns false without sending when offline, and handleData then receives no callback.
        return sendRequestIfOnline(url, params, paySignHttpResponseHandler);
    }

    /**
     * 取消订单
     */
    public AsyncHttpClient cancelOrder(String orderId,
            String cityId, final CancelOrderCallback<CancelOrder> handleData) {
        JsonResponseHandler cancelOrderJsonHttpResponseHandler = new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                ServerError serverError =
                        ServerError.createFromJson(response);
                // A reply that yields no ServerError produces no callback.
                if (serverError != null) {
                    int errno = serverError.getErrno();
                    if (errno == 0) {
                        handleData.onError(errno);
                    } else {
                        // For any non-zero errno, CancelOrder is built from that errno and the
                        // whole reply, and both go to onCancelOrder.
                        CancelOrder cancelOrder = CancelOrder.createFromJson(errno,
                                response);
                        handleData.onCancelOrder(errno, cancelOrder);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                // All three failure shapes report -1; the array case also runs the base handler
                // first.
                super.onFailure(e, errorResponse);
                if (handleData != null) {
                    handleData.onError(-1);
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                if (handleData != null) {
                    handleData.onError(-1);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (handleData != null) {
                    handleData.onError(-1);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        };

        String url = TaxiUrls.getCancelOrderUrl();
        RequestParams params = RequestParamFactory.getCityOrderParams(orderId, cityId);
        // Returns null when offline, in which case no handler method ever runs.
        return sendRequest(url, params, cancelOrderJsonHttpResponseHandler);
    }

    /**
     * 重新提交订单
     */
    public AsyncHttpClient resubmitUserReq(int addPrice,
            final ResponseCallback<SuccessInfo> handleData) {
        // The order to update comes from TaxiUserInfo, not from arguments: order id and city id
        // must already be set there, and order type and reserve time are whatever the last
        // submitUserReqDetailed call stored. Only addPrice comes from the caller.
        TaxiUserInfo taxiUserInfo = TaxiUserInfo.getInstance();
        String orderId = taxiUserInfo.getOrderId();
        String cityId = taxiUserInfo.getCityId();
        int orderType = taxiUserInfo.getOrderType();
        int reserveTime = taxiUserInfo.getReserveTime();
        // Parameters are built before sending, so changes made to TaxiUserInfo after this call do
        // not alter the request.
        RequestParams params = RequestParamFactory.getOrderUpdateParams(orderId,
                addPrice, cityId, orderType, reserveTime);

        JsonResponseHandler userReqJsonHttpResponseHandler = new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                TaxiLog.debug("test", "resubmitUserReq: " + response);

                // 存储Reply信息
                ServerError serverError =
                        ServerError.createFromJson(response);
                // Errno -602 ends handling early: the callback gets onError(-602), then the reply
                // is parsed as ReplyInfo and stored as the driver reply. Both steps sit inside the
                // null check, so with no callback nothing is stored.
                if (serverError != null && serverError.getErrno() == -602) {
                    if (handleData != null) {
                        handleData.onError(-602);
                        TaxiUserInfo taxiUserInfo = TaxiUserInfo.getInstance();
                        ReplyInfo replyInfo = ReplyInfo.createFromJson(response);
                        taxiUserInfo.setDriverReply(replyInfo);
                    }
                    return;
                }

                // 存储SuccessInfo信息
                SuccessInfo successInfo = SuccessInfo.createFromJson(response);
                // An order id of "-1" is handled like an unparsable reply and reported as
                // onError(-1).
                if (null == successInfo || "-1".equals(successInfo.getOrderId())) {
                    if (handleData != null) {
                        handleData.onError(-1);
                    }
                    return;
                }
                String orderId = successInfo.getOrderId();
                int limit = successInfo.getLimit();
                TaxiUserInfo taxiUserInfo = TaxiUserInfo.getInstance();
                // The new order id and limit overwrite the stored ones before onSuccess, so the
                // callback and any later resubmit see the updated order.
                taxiUserInfo.setOrderId(orderId);
                taxiUserInfo.setLimit(limit);
                if (handleData != null) {
                    handleData.onSuccess(successInfo);
                }
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                // Failures in this method report 0, while a reply without a usable order reports
                // -1, so the two cases reach onError with different codes.
                super.onFailure(e, errorResponse);
                if (handleData != null) {
                    handleData.onError(0);
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                if (handleData != null) {
                    handleData.onError(0);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (handleData != null) {
                    handleData.onError(0);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        };

        String url = TaxiUrls.getAddPriceReqUrl();
        // Returns null when offline; the parameters already built are then discarded.
        return sendRequest(url, params, userReqJsonHttpResponseHandler);
    }

    /**
     * 提交订单
     *
     * @param inputType    输入的类型
     * @param phone        手机号码
     * @param bduss        用户的bduss
     * @param handleData   订单的反馈
     */
    public AsyncHttpClient submitUserReq(String lng, String lat,
            String cityId, String inputType,
            String routeStart, String routeEnd,
            String phone, int addPrice, String bduss,
            final OrderRequestCallback<SuccessInfo> handleData) {
        // Delegates with orderType and reserveTime both 0; those zeros are also written to
        // TaxiUserInfo and so become what a later resubmitUserReq sends.
        return submitUserReqDetailed(lng, lat, cityId, inputType, routeStart, routeEnd,
                phone, addPrice, 0, 0, bduss, handleData);
    }

    public AsyncHttpClient submitUserReqDetailed(String lng, String lat,
                                         String cityId, String inputType,
                                         String routeStart, String routeEnd,
                                         String phone, int addPrice,
                                         int orderType, int reserveTime, String bduss,
                                         final OrderRequestCallback<SuccessInfo> handleData) {
        // A null or empty phone becomes the empty string before it reaches the parameter factory.
        if (TextUtils.isEmpty(phone)) {
            phone = "";
        }
        // These values are stored before the connectivity check, so they are recorded even when
        // sendRequest later finds no network and sends nothing.
        TaxiUserInfo.getInstance().setLastInputType(inputType);
        TaxiUserInfo.getInstance().setLastRouteStart(routeStart);
        TaxiUserInfo.getInstance().setLastRouteEnd(routeEnd);
        TaxiUserInfo.getInstance().setOrderType(orderType);
        TaxiUserInfo.getInstance().setReserveTime(reserveTime);

        RequestParams params = RequestParamFactory.getCreateOrderParams(lng, lat,  cityId, inputType,
                routeStart, routeEnd, phone, addPrice, orderType, reserveTime, bduss);

        // Extends DefaultErrorResponseHandler but overrides all three onFailure methods, so every
        // failure goes through notifyFailure: a toast plus onError(-1).
        JsonResponseHandler userReqJsonHttpResponseHandler =
                new DefaultErrorResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);

                        ServerError serverError =
                                ServerError.createFromJson(response);

                        // Everything below, including the toasts, runs only when a callback was
                        // supplied.
                        if (handleData != null) {
                            // A reply with no parsable ServerError is treated like a network
                            // error: long toast and onError(-1).
                            if (serverError == null) {
                                ToastUtils.showLongToast(ServerError.getNetworkErrorMessage());
                                handleData.onError(-1);
                                return;
                            } else {
                                int errno = serverError.getErrno();
                                // The errno picks the callback: 0 parses a SuccessInfo, -720 goes
                                // to onRepeatedOrder with a RepeatedOrderInfo, -700 and -701 go to
                                // onCheatOrder with a CheatInfo, and any other value, -126
                                // included, reaches onError unchanged.
                                switch (errno) {
                                    case -126:
                                        handleData.onError(errno);
                                        return;

                                    case 0:
                                        SuccessInfo successInfo = SuccessInfo.createFromJson(response);
                                        // Example: errno 0 with order id "-1", or a SuccessInfo
                                        // that fails to parse, reports onError(-1) instead of
                                        // success.
                                        if (null == successInfo
                                                || "-1".equals(successInfo.getOrderId())) {
                                            handleData.onError(-1);
                                        } else {
                                            handleData.onSuccess(successInfo);
                                        }

                                        break;

                                    case -720:
                                        RepeatedOrderInfo repeatedOrderInfo =
                                                RepeatedOrderInfo.createFromJSON(response);
                                        handleData.onRepeatedOrder(errno, repeatedOrderInfo);
                                        break;

                                    case -701:
                                    case -700:
                                        CheatInfo cheatInfo =
                                                CheatInfo.parseFromJson(response);
                                        handleData.onCheatOrder(errno, cheatInfo);
                                        break;

                                    default:
                                        handleData.onError(errno);

                                        // Errno -105 also shows a fixed unsupported-city toast
                                        // after onError; an exception from that toast call is
                                        // printed and ignored, so the switch still ends normally.
                                        if (errno == -105) {
                                            try {
                                                APIProxy.res().toast("当前城市不支持打车");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        notifyFailure(handleData);
                    }

                    @Override
                    public void onFailure(Throwable e, JSONArray errorResponse) {
                        notifyFailure(handleData);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        notifyFailure(handleData);
                    }

                    // Shared by the three failure overrides; unlike the success path, the toast
                    // shows even when the callback is null.
                    private void notifyFailure(ResponseCallback<SuccessInfo> handleData) {
                        ToastUtils.showLongToast(ServerError.getNetworkErrorMessage());
                        if (handleData != null) {
                            handleData.onError(-1);
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }
                };

        String url = TaxiUrls.getUserReqUrl();
        // Returns null when offline, so neither onSuccess nor notifyFailure runs.
        return sendRequest(url, params, userReqJsonHttpResponseHandler);
    }

    /**
     * 获取用户信息
     *
     * @param handleData 返回数据的回调
     */
    public boolean requestUserInfo(String bduss,
            final ResponseCallback<TaxiUserInfo> handleData) {
        JsonResponseHandler responseHandler = new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                TaxiLog.debug("taxidev", "onSuccess:" + response.toString());
                TaxiLog.debug("taxidev", "response:" + response.toString());
                // The phone is read from the nested info object; a missing info object or phone
                // key throws JSONException, which reports onError(-1) and leaves the stored number
                // untouched. Example: a reply of {"info":{"phone":"X"}} stores X and passes the
                // shared TaxiUserInfo to onSuccess.
                String tel = "";
                try {
                    tel = response.getJSONObject("info").getString("phone");
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (handleData != null) {
                        handleData.onError(-1);
                    }
                    return;
                }
                TaxiLog.debug("taxidev", "tel:" + tel);
                TaxiUserInfo taxiUserInfo = TaxiUserInfo.getInstance();
                taxiUserInfo.setUserTel(tel);
                if (handleData != null) {
                    handleData.onSuccess(taxiUserInfo);
                }
            }

            // Only the object-shaped failure is overridden to report -1; the other failure shapes
            // go to JsonResponseHandler's own methods.
            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
                if (handleData != null) {
                    handleData.onError(-1);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        };

        String url = TaxiUrls.getUserInfoUrl();
        RequestParams params = RequestParamFactory.getBdussParams(bduss);
        // Returns false without sending when offline.
        return sendRequestIfOnline(url, params, responseHandler);
    }

    /**
     * 提交订单的评论
     *
     * @param orderId     订单的ID
     * @param commentType 订单的评论
     * @param handleData  评论结果
     */
    public AsyncHttpClient submitOrderComment(String orderId,
            String commentType, final ResponseCallback<ServerError> handleData) {
        JsonResponseHandler responseHandler = new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                // The parsed ServerError goes to onSuccess as it is, whatever its errno and even
                // if parsing returned null, so the caller must inspect it.
                ServerError serverError =
                        ServerError.createFromJson(response);
                if (handleData != null) {
                    handleData.onSuccess(serverError);
                }
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                // Every failure shape reports -1; the array case also runs the base handler first.
                super.onFailure(e, errorResponse);
                if (handleData != null) {
                    handleData.onError(-1);
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                if (handleData != null) {
                    handleData.onError(-1);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (handleData != null) {
                    handleData.onError(-1);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        };

        String url = TaxiUrls.getOrderCommentUrl();
        RequestParams params = RequestParamFactory.getCommentParams(orderId, commentType);
        // Returns null when offline, with no callback.
        return sendRequest(url, params, responseHandler);
    }

    /**
     * 司机的留言
     *
     * @param orderId 订单的ID
     * @param bduss   百度的账号
     * @param handleData 结果的回调
     */
    public boolean requestDriverReply(String orderId, String bduss,
            final ResponseCallback<ReplyInfo> handleData) {
        JsonResponseHandler responseHandler = new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                TaxiLog.debug("taxidev", "DriverReply: " + response);
                ReplyInfo driverReplyInfo =
                        ReplyInfo.createFromJson(response);
                // A reply that parses to null gets no callback, and this handler never calls
                // onError, so a failed request also leaves the caller without a callback.
                if (driverReplyInfo != null) {
                    if (handleData != null) {
                        handleData.onSuccess(driverReplyInfo);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                super.onFailure(e, errorResponse);
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        };

        TaxiLog.debug("test", "orderId: " + orderId);
        String url = TaxiUrls.getDriverReplyUrl();
        RequestParams params = RequestParamFactory.getOrderBdussParams(orderId,bduss);
        // Returns false without sending when offline.
        return sendRequestIfOnline(url, params, responseHandler);
    }

    /**
     * 请求实时的出租车信息
     */
    public boolean requestRealtimeTaxi(String orderId,final ResponseCallback<RealtimeTaxiInfo> handleData) {
        JsonResponseHandler responseHandler = new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                RealtimeTaxiInfo realtimeTaxiInfo =
                        RealtimeTaxiInfo.createFromJSON(response);
                // As with the driver reply, only a parsable reply produces a callback; failures
                // and null parses call nothing on handleData.
                if (realtimeTaxiInfo != null) {
                    if (handleData != null) {
                        handleData.onSuccess(realtimeTaxiInfo);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                super.onFailure(e, errorResponse);
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        };

        String url = TaxiUrls.getTaxiPosUrl();
        RequestParams params = RequestParamFactory.getOrderParams(orderId);
        // Returns false without sending when offline.
        return sendRequestIfOnline(url, params, responseHandler);
    }

    /**
     * Form-encodes a value as UTF-8, so "a b&c" becomes "a+b%26c". Null stays null, and the catch
     * falls back to the raw value, though every Java platform must support UTF-8.
     */
    public static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * 绑定电话
     */
    public void bindPhone() {
        // Builds a phone-binding page address from account and device values and asks the main map
        // component to open it in its user-center web view; nothing is returned to the caller.
        TaxiLog.debug("taxidev", "bindPhone");

        // 绑定手机号成功后返回地址
        final String bindSucUrl = "bdapi://taxiBindSuccess";
        StringBuilder sb = new StringBuilder();
        sb.append("http://i.maps.example/api/page/verify/mobile?");
        // jurl carries the address the page returns to after binding, and it is appended without
        // encoding.
        sb.append("jurl=").append(bindSucUrl);
        String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
        // Only bduss and the device name are URL-encoded; the other system values are appended
        // exactly as the system API returns them.
        sb.append("&bduss=").append(encodeParam(bduss));
        sb.append("&mb=")
                .append(encodeParam(ComAPIManager.getComAPIManager().getSystemAPI().getDeviceName()));
        sb.append("&os=").append(
                ComAPIManager.getComAPIManager().getSystemAPI().getOsName());
        sb.append("&sv=").append(
                ComAPIManager.getComAPIManager().getSystemAPI().getAppVersion());
        sb.append("&net=").append(
                ComAPIManager.getComAPIManager().getSystemAPI().getNetworkType());
        sb.append("&resid=").append(
                ComAPIManager.getComAPIManager().getSystemAPI().getResId());
        sb.append("&cuid=").append(
                ComAPIManager.getComAPIManager().getSystemAPI().getCuid());
        sb.append("&channel=").append(
                ComAPIManager.getComAPIManager().getSystemAPI().getChannel());
        // Screen size and dpi are each sent as a "(x,y)" pair, for example a 1080 by 1920 screen
        // gives "(1080,1920)".
        sb.append("&screen=").append(
                "("
                        + ComAPIManager.getComAPIManager().getSystemAPI()
                        .getScreenWidth()
                        + ","
                        + ComAPIManager.getComAPIManager().getSystemAPI()
                        .getScreenHeight() + ")");
        sb.append("&dpi=").append(
                "("
                        + ComAPIManager.getComAPIManager().getSystemAPI()
                        .getScreenXDpi()
                        + ","
                        + ComAPIManager.getComAPIManager().getSystemAPI()
                        .getScreenYDpi() + ")");
        sb.append("&ver=").append(
                ComAPIManager.getComAPIManager().getSystemAPI()
                        .getOsVersion());
        sb.append("&ctm=1386838081.576000");
        sb.append("&loc=");
        sb.append("&c=");

        // 日志中隐去登录凭证
        String logUrl = sb.toString();
        // Only the logged copy hides bduss: every occurrence of its text becomes ***, while the
        // URL dispatched below keeps it. The isEmpty guard also keeps a null bduss from reaching
        // replace.
        if (!TextUtils.isEmpty(bduss)) {
            logUrl = logUrl.replace(bduss, "***");
        }
        TaxiLog.debug("taxidev", "url:" + logUrl);

        // The request goes to the mainmap component's DISPATCH action, aimed at the
        // user_center_webview_page target, with the full built URL under webview_url and a fixed
        // title under webview_title.
        ComRequest comRequest = new DefaultComRequestFactory().newComRequest(
                "mainmap", "DISPATCH");
        ComBaseParams comBaseParams = new ComBaseParams();
        comBaseParams.setTargetParameter("user_center_webview_page");
        comBaseParams.putBaseParameter("webview_url", sb.toString());
        comBaseParams.putBaseParameter("webview_title", "绑定手机号");
        comRequest.setParams(comBaseParams);
        try {
            ComponentManager.getComponentManager().dispatch(comRequest);
        } catch (ComException e) {
        }
    }
}
