/*
 * Drives the screen shown while the user waits for an accepted driver to arrive. It binds views
 * and click handlers, polls the driver's realtime position every 10 seconds through a Handler, and
 * ends the order by submitting a comment code. startPolling resets the distance and time views,
 * zeroes existTime, records the start time, posts the first poll message, then loads order status;
 * that response overwrites existTime, which shortens the poll loop's 45-minute window. Realtime
 * results update these views and TaxiPage's map, and arrival stops the poll. A successful comment
 * submission cancels polling and returns TaxiPage to its home view.
 */
package com.baidu.taxicomponent.taximain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.component.ComConstant;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiManager;
import com.baidu.taxicomponent.TaxiPrefs;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.api.RequestParamFactory;
import com.baidu.taxicomponent.api.ResponseCallback;
import com.baidu.taxicomponent.api.TaxiApiClient;
import com.baidu.taxicomponent.api.TaxiUrls;
import com.baidu.taxicomponent.util.FavoritesHelper;
import com.baidu.taxicomponent.util.TaxiLog;
import com.baidu.taxicomponent.http.AsyncHttpClient;
import com.baidu.taxicomponent.http.BaseResponseHandler;
import com.baidu.taxicomponent.http.RequestParams;
import com.baidu.taxicomponent.model.PayInfoItem;
import com.baidu.taxicomponent.model.RealtimeTaxiInfo;
import com.baidu.taxicomponent.model.ReplyInfo;
import com.baidu.taxicomponent.model.ServerError;
import com.baidu.taxicomponent.state.PageStateListener;
import com.baidu.taxicomponent.state.model.GetOnPageState;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.taxisetting.pay.TaxiPayPage;
import com.baidu.taxicomponent.taxitip.RingtonePlayer;
import com.baidu.taxicomponent.taxitip.ToastHelper;
import com.baidu.taxicomponent.taxitip.VibratorHelper;

import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxiReadyGetonPage implements TaxiManager, PageStateListener<GetOnPageState>, PageLifecycle {

    /**
     * Filled from the order-status response by parseOrderInfo, together with errorMessage, status
     * and existTime.
     */
    public int errno;
    public String errorMessage;
    public int status;
    /**
     * Age of the order in seconds, from the response's exist_time; it is multiplied by 1000
     * wherever it is compared with millisecond values.
     */
    public int existTime;
    private View readyGetonView;
    private View paymentNotifyView;
    /**
     * Single static handler for outside callers; message 0 sends taxiPage back to the home view.
     * The private constructor means no other instance of ReadyGetonHandler can be created from
     * outside.
     */
    public static ReadyGetonHandler sharedHandler = new ReadyGetonHandler();

    private TextView payAdTextView;
    private View payAdContainer;
    private View payButton;

    /**
     * Static, so every constructor call overwrites it and the most recently constructed page wins;
     * the static ReadyGetonHandler reads the same reference.
     */
    private static TaxiPage taxiPage;
    private RealtimeTaxiInfo realtimeInfo;
    /**
     * Wall-clock milliseconds at which startPolling began; the poll loop measures elapsed time
     * from here.
     */
    private long startPollTime;

    /**
     * Handles the reply to a submitted order comment. Errno 0 and -304 both count as success and
     * switch to the home view; any other errno shows a retry toast, and a null result shows a
     * server-error toast.
     */
    private ResponseCallback<ServerError> orderCommentCallback = new ResponseCallback<ServerError>() {

        @Override
        public void onSuccess(ServerError serverError) {
            try {
                taxiPage.dismissProgressDialog();

                // If views were never bound there is nothing to refresh, so the result is dropped
                // after closing the progress dialog.
                if (readyGetonView == null) {
                    TaxiLog.info("ReadyGeton", "mReadyGetonView == null");
                    return;
                }

                if (serverError == null) {
                    APIProxy.res().toast(R.string.taxi_server_error);
                } else {
                    int serverErrorCode = serverError.getErrno();
                    if ((serverErrorCode != 0) && (serverErrorCode != -304)) {
                        APIProxy.res().toast(R.string.taxi_network_error_retry);
                    } else {
                        taxiPage.showHomeView();
                        taxiPage.updateMyLocation();
                        taxiPage.requestNearbyTaxisDefault();
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int error) {
            taxiPage.dismissProgressDialog();
            APIProxy.res().toast(R.string.taxi_network_error_retry);
        }
    };

    private int pollCount = 0;
    /**
     * Receives each poll result. A non-null result is stored, shown in the distance and time views
     * and on the map, and stops polling once the taxi has arrived. A null result or an error only
     * swaps the zero placeholders for defaults.
     */
    private ResponseCallback<RealtimeTaxiInfo> realtimeCallback = new ResponseCallback<RealtimeTaxiInfo>() {

        @Override
        public void onSuccess(RealtimeTaxiInfo realtimeTaxiInfo) {
            if (realtimeTaxiInfo != null) {
                realtimeInfo = realtimeTaxiInfo;
                updateRealtimeInfo(realtimeTaxiInfo);
                taxiPage.showRealtimeTaxi(realtimeTaxiInfo);
                if (realtimeTaxiInfo.isArrived()) {
                    cancelPoll();
                }
            } else {
                setDefaultRealtimeView();
            }

        }

        @Override
        public void onError(int errorCode) {
            setDefaultRealtimeView();
        }
    };

    /**
     * Message 2001 is one poll tick, which re-posts itself every 10 seconds until the time window
     * closes or cancelPoll removes it.
     */
    private final Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2001:
                    // fetch realtime taxi info
                    TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
                    long currentTime = System.currentTimeMillis();
                    long diffTime = currentTime - startPollTime;
                    // The window is 45 minutes minus the order's age. For example, existTime = 600
                    // gives 2700000 - 600000 = 2100000 ms, so polling stops about 35 minutes after
                    // startPolling.
                    if (diffTime < 2700000L - existTime * 1000) {// 45分钟 2700000
                        // The next tick is queued before the request starts, so the 10-second
                        // cadence does not depend on how long the request takes.
                        sendEmptyMessageDelayed(2001, 10000);
                        fetchRealtimeTaxiInfo(userInfo.getOrderId());
                        TaxiLog.info("ReadyGeton",
                                "currentTime = " + currentTime + "mStartPollTaxiposTime = " + startPollTime + "diffTime = " + diffTime);
                    } else {
                        // When the window ends, the order is auto-submitted with code "4" only if
                        // its age exceeds 1350 s. With existTime = 1500, 1500000 > 1350000 and it
                        // submits; with existTime = 0 the loop just stops.
                        if (existTime * 1000 > 1350000L) {// 22分30秒 1350000
                            submitOrderComment(userInfo.getOrderId(), "4");
                        }
                    }

                    break;
            }
        }
    };

    private void fetchRealtimeTaxiInfo(String orderId) {
        TaxiApiClient.getInstance().requestRealtimeTaxi(orderId, realtimeCallback);
    }

    /**
     * Writes the server-formatted distance and remaining time strings into the two views.
     */
    private void updateRealtimeInfo(RealtimeTaxiInfo realtimeTaxiInfo) {

        if (readyGetonView == null) {
            TaxiLog.info("ReadyGeton", "mReadyGetonView == null");
            return;
        }

        TextView distanceTextview =
                (TextView) readyGetonView.findViewById(R.id.taxi_ready_geton_distance_textview);
        TextView watingtimeTextview =
                (TextView) readyGetonView.findViewById(R.id.taxi_ready_geton_watingtime_textview);
        if (realtimeTaxiInfo != null) {
            distanceTextview.setText(realtimeTaxiInfo.getDistance());
            watingtimeTextview.setText(realtimeTaxiInfo.getRestTime());
        }
    }

    /**
     * The argument only gates the update against null. The texts themselves come from the reply
     * stored in TaxiUserInfo.
     */
    public void updateDriverReply(ReplyInfo driverReply) {
        TextView driverNameTextView =
                (TextView) readyGetonView.findViewById(R.id.taxi_ready_geton_driver_name_textview);
        TextView noCompanyTextView =
                (TextView) readyGetonView.findViewById(R.id.taxi_ready_geton_no_company_textview);
        TextView orderPraiseTextView =
                (TextView) readyGetonView.findViewById(R.id.taxi_ready_geton_order_praise_textview);

        if (readyGetonView == null || driverReply == null) {
            return;
        }

        ReplyInfo replyInfo = TaxiUserInfo.getInstance().getDriverReply();

        driverNameTextView.setText(replyInfo.getDriverName());
        noCompanyTextView.setText(replyInfo.getTaxiDescription());
        orderPraiseTextView.setText(replyInfo.getOrderAndPraiseText());
    }

    @Override
    public void onPause() {
        // Stops the poll loop while the page is paused; onResume restarts it when this page is the
        // current UI state.
        cancelPoll();
    }

    /**
     * Always reports the state as not applied, and applyState and setPageState ignore it.
     */
    @Override
    public boolean isStateApplied(GetOnPageState stateHolder) {

        return false;
    }

    @Override
    public void applyState(GetOnPageState stateHolder) {
    }

    @Override
    public void setPageState(GetOnPageState stateHolder) {

    }

    /**
     * Replaces the static taxiPage shared by every instance and by sharedHandler.
     */
    public TaxiReadyGetonPage(TaxiPage taxiPage) {
        TaxiReadyGetonPage.taxiPage = taxiPage;
    }

    /**
     * Must run before show, refreshReplyView or polling, because those use the view fields
     * assigned here. A null container is only logged, leaving every field null.
     */
    public void bindViews(View container) {
        if (container == null) {
            TaxiLog.error("ReadyGeton", "container = null");
        } else {
            readyGetonView = container.findViewById(R.id.taxi_main_ready_geton);
            paymentNotifyView = container.findViewById(R.id.payment_notify_dlg_container);
            View enterBackgroundButton =
                    readyGetonView
                            .findViewById(R.id.taxi_ready_geton_enter_background_button);
            payButton =
                    readyGetonView.findViewById(R.id.taxi_ready_geton_pay_button);
            View locationImageView =
                    readyGetonView.findViewById(R.id.taxi_ready_geton_location_imageview);
            View callImageView =
                    readyGetonView.findViewById(R.id.taxi_ready_geton_call_imageview);
            View finishOrderImageView =
                    readyGetonView.findViewById(R.id.taxi_ready_geton_finish_order_button);
            payAdContainer = readyGetonView
                    .findViewById(R.id.taxi_ready_geton_pay_ad_imageview_container);
            // The banner text view is looked up inside the banner container, not the page root.
            payAdTextView = (TextView) payAdContainer
                    .findViewById(R.id.taxi_ready_geton_pay_ad_textview);

            payAdContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaxiHelper.addControlLog("MCTaxiMainPG.taxi_pay_banner_clk");
                    // A banner tap opens the payment notice overlay.
                    showPaymentNotify();
                }
            });

            enterBackgroundButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TaxiHelper.addControlLog("MCTaxiMainPG.taxi_geton");

                    TaxiHelper.openMapFramePage();
                }
            });

            payButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TaxiHelper.addControlLog("MCTaxiMainPG.taxi_pay_button_clk");


                    ReplyInfo replyInfo = TaxiUserInfo.getInstance().getDriverReply();

                    // Opens the payment page only when the stored reply carries payment items.
                    navigateToPay(replyInfo, "from_pay_button");
                }
            });

            locationImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    taxiPage.updateMyLocation();
               }
            });

            callImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TaxiHelper.addControlLog("MCTaxiMainPG.taxi_tel_clk");

                    TaxiUserInfo taxiUserInfo = TaxiUserInfo.getInstance();
                    String driverTel = taxiUserInfo.getDriverPhone();
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    if (driverTel != null && driverTel.length() > 0) {
                        Intent intent =
                                new Intent("android.intent.action.DIAL", Uri.parse("tel:"
                                        + driverTel));
                        APIProxy.res().getBaseActivity().startActivity(intent);
                    } else {
                        TaxiLog.info("ReadyGeton", "driver tel is empty");
                    }
                }
            });

            finishOrderImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showFinishOrderDialog();
                }
            });
        }
    }

    /**
     * Maps each dialog button to a comment code: the got-on button sends "4", driver-no-show sends
     * "5", and the agreement button sends "6". Any click, even on another id, dismisses the
     * dialog. Nothing is shown without an activity.
     */
    private void showFinishOrderDialog() {
        FragmentActivity activity = taxiPage.getActivity();
        if (activity != null) {
            final TaxiFinishOrderDialog dialog = new TaxiFinishOrderDialog(activity);
            dialog.show();
            dialog.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TaxiUserInfo userInfo = TaxiUserInfo.getInstance();

                    int id = view.getId();
                    if (id == R.id.taxi_finishorder_dialog_goton_button) {
                        submitOrderComment(userInfo.getOrderId(), "4");
                    } else if (id == R.id.taxi_finishorder_dialog_driver_nocome_button) {
                        submitOrderComment(userInfo.getOrderId(), "5");
                    } else if (id == R.id.taxi_finishorder_dialog_agreement_button) {
                        submitOrderComment(userInfo.getOrderId(), "6");
                    }
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * 跳到支付页面
     **/
    private void navigateToPay(ReplyInfo replyInfo, String payFrmSource) {
        // With an empty payment list nothing happens. The source key is set only for the two known
        // source strings, and the param-error flag is always true.
        if (replyInfo.getPayInfoList().size() != 0) {
            Bundle payBundle = new Bundle();
            payBundle.putString("key_driver_name", replyInfo.getDriverName());
            payBundle.putString("key_taxi_no", replyInfo.getTaxiNo());
            payBundle.putString("key_ordernum_and_pasienum", replyInfo.getOrderAndPraiseText());
            payBundle.putInt("key_create_time", replyInfo.getCreateTime());

            if (TextUtils.equals(payFrmSource, "from_pay_button")) {
                payBundle.putString("key_paypage_source", "from_pay_button");
            } else if (TextUtils.equals(payFrmSource, "from_already_geton_button")) {
                payBundle.putString("key_paypage_source", "from_already_geton_button");
            }
            payBundle.putBoolean("key_payparam_error", true);
            APIProxy.navi().navigateTo(TaxiPayPage.class, payBundle);
        }
    }

    /**
     * The first time an order comment is sent, a one-time dialog offers a launcher shortcut. OK,
     * Cancel and back-cancel all send the comment, but only OK also opens payment for code "4". On
     * later calls the comment is sent at once and code "4" goes to payment.
     */
    private void submitOrderComment(final String orderId, final String commentType) {

        if (TaxiPrefs.isAddShortcutTipShown(taxiPage.getActivity()) == false) {

            // pop up a dlg to ask user
            // asking if the shortcut should be added.
            AlertDialog alertDialog =
                    new AlertDialog.Builder(taxiPage.getActivity())
                            .setPositiveButton(R.string.taxi_ok,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TaxiHelper.addControlLog("MCTaxiSettingPG.add_shortcut_clk");

                                    // True when the launcher already holds a matching shortcut.
                                    // The shortcut is added and the install count logged only when
                                    // this is false.
                                    boolean hasShortcut = addShortcutIfNeeded();
                                    if (!hasShortcut) {
                                        TaxiHelper.addControlLog("MCTaxiSettingPG.add_shortcut_installed_count");
                                    }
                                    sendOrderComment(orderId, commentType,
                                            orderCommentCallback);
                                    // Added only when the launcher does not have it yet.
                                    if (!hasShortcut) {
                                        addShortcut();
                                    }
                                    dialog.dismiss();
                                    if (TextUtils.equals(commentType, "4")) {
                                        ReplyInfo replyInfo =
                                                TaxiUserInfo.getInstance()
                                                        .getDriverReply();
                                        navigateToPay(replyInfo, "from_already_geton_button");
                                    }
                                }
                            })
                            .setNegativeButton(R.string.taxi_cancel,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendOrderComment(orderId, commentType,
                                            orderCommentCallback);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    sendOrderComment(orderId, commentType,
                                            orderCommentCallback);
                                }
                            }).create();
            View vv = APIProxy.res().inflate(R.layout.taxi_add_shortcut_dialog_tip, null);
            alertDialog.setView(vv);
            // Touching outside the dialog cannot dismiss it, so the user must press a button or
            // back; each of these paths sends the comment.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            // The flag is stored as soon as the dialog is shown, so the prompt appears at most
            // once, whichever button is chosen.
            TaxiPrefs.setAddShortcutTipShown(taxiPage.getActivity(), true);
        } else {
            sendOrderComment(orderId, commentType, orderCommentCallback);
            if (TextUtils.equals(commentType, "4")) {
                ReplyInfo replyInfo =
                        TaxiUserInfo.getInstance().getDriverReply();
                navigateToPay(replyInfo, "from_already_geton_button");
            }
        }
    }
    /**
     * Asks the host settings API to place a launcher shortcut for this component, using the shared
     * resource id as its icon.
     */
    public void addShortcut(){
        APIProxy.settings().addShortcut("taxi",
                "百度打车",
                ComConstant.RESOURCES.TAXI_SHORTCUT_RESOURCE_ID);
    }
    /**
     * Builds the same launch intent the shortcut would use and asks FavoritesHelper whether one
     * exists. A URI parse failure returns false, so the caller then adds the shortcut.
     */
    private boolean addShortcutIfNeeded() {
        String param = "component?comName=taxi&param={\"from\":\"taxi_shortcut_openapi\"}";
        Intent shortcutIntent = null;
        try {
            shortcutIntent = Intent.getIntent("intent://map/" + param
                    + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }

        return FavoritesHelper.hasFavorite(taxiPage.getActivity(), "百度打车",
                shortcutIntent);
    }

    /**
     * Cancels polling before sending, so no realtime result arrives after the order is closed. A
     * null orderId falls back to the current order in TaxiUserInfo.
     */
    private void sendOrderComment(String orderId, String commentType,
            ResponseCallback<ServerError> handleOrderComment) {
        cancelPoll();

        if (orderId == null) {
            orderId = TaxiUserInfo.getInstance().getOrderId();
        }

        final AsyncHttpClient asyncHttpClient;
        asyncHttpClient =
                TaxiApiClient.getInstance().submitOrderComment(orderId, commentType,
                        handleOrderComment);
        // A null client means no request was started, so no progress dialog is shown.
        if (asyncHttpClient != null) {
            taxiPage.showProgressDialog(R.string.taxi_loading_sending,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (taxiPage.getActivity() != null) {
                                // Cancelling the progress dialog aborts the in-flight request.
                                asyncHttpClient.cancelRequests(taxiPage.getActivity(), true);
                            }
                        }
                    });
        }
    }

    @Override
    public boolean onBackPressed(Bundle bundle) {
        // Always reports the back press as consumed.
        return true;
    }

    public void cancelPoll() {
        if (pollHandler != null) {
            pollHandler.removeMessages(2001);
        }
    }

    /**
     * The order of steps matters. Views are reset to "0" so setDefaultRealtimeView can recognize
     * placeholders, old ticks are cleared, and existTime is zeroed so the first tick uses the full
     * 45-minute window. The tick is posted before loadOrderInfo updates existTime.
     */
    public void startPolling() {
        resetRealtimeView();
        cancelPoll();
        existTime = 0;
        startPollTime = System.currentTimeMillis();

        if (pollHandler != null) {
            pollHandler.sendEmptyMessage(2001);
        }

        loadOrderInfo();
    }

    /**
     * Fetches the order's age and status for the current order id. The order is sent home if it is
     * already 45 minutes old or older.
     */
    public void loadOrderInfo() {
        String orderID = TaxiUserInfo.getInstance().getOrderId();

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        RequestParams params = RequestParamFactory.getOrderIdParams(orderID);
        asyncHttpClient.post(taxiPage.getActivity(), TaxiUrls.getOrderStatusUrl(),
                params, new BaseResponseHandler() {

                    @Override
                    public void onSuccess(int code, String body) {
                        super.onSuccess(code, body);
                        parseOrderInfo(body);
                        //时间判断
                        if ((existTime * 1000) >= 2700000L) {
                            cancelPoll();
                            taxiPage.showHomeView();
                            taxiPage.requestNearbyTaxisDefault();
                        }
                    }

                    @Override
                    @Deprecated
                    public void onFailure(Throwable error) {
                        super.onFailure(error);
                    }
                });

    }

    /**
     * With org.json, a missing key throws JSONException instead of returning null. A response
     * without "info" is therefore caught, leaving existTime and status at their earlier values,
     * while errno and errmsg may already be updated.
     */
    private void parseOrderInfo(String responseBody) {

        if (responseBody != null) {

            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                errno = jsonObject.getInt("errno");
                errorMessage = jsonObject.getString("errmsg");

                if (jsonObject.getJSONObject("info") != null) {
                    existTime =
                            jsonObject.getJSONObject("info").getInt(
                                    "exist_time");
                    status =
                           jsonObject.getJSONObject("info").getInt(
                                    "status");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void show() {

        if (readyGetonView != null) {
            readyGetonView.setVisibility(View.VISIBLE);
            // Showing the page also refreshes the payment banner from the stored reply.
            refreshReplyView();
            TaxiLog.error("dev9", "readygeton show");
        }
    }
    /**
     * Shows or hides the payment banner and button depending on whether the stored reply has
     * payment items. It then highlights the first run of digits or dots in the banner text,
     * enlarging it and coloring it red. For "save 10 now" the match "10" is at index 5, so
     * characters 5 to 7 are styled. With no match the first two characters are styled.
     */
    public void refreshReplyView() {
        ReplyInfo replyInfo = TaxiUserInfo.getInstance().getDriverReply();
        if (replyInfo == null) {
            return;
        }
        
        //处理是否显示支付横幅
        if(replyInfo.getPayInfoList().size()==0){
            payAdContainer.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
        }else {
            payAdContainer.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.VISIBLE);
        }
        try {
            if (TaxiUserInfo.getInstance().getDriverReply() == null
                    || TaxiUserInfo.getInstance().getDriverReply().getPayInfoList() == null
                    || TaxiUserInfo.getInstance().getDriverReply().getPayInfoList().size() == 0) {
                return;
            }
            String temp = ((PayInfoItem) TaxiUserInfo.getInstance().getDriverReply().getPayInfoList().get(0))
                    .getBannerText();
            Pattern p = Pattern.compile("[0-9\\.]+");
            Matcher m = p.matcher(temp);
            SpannableString msp = new SpannableString(temp);
            int index = 0;
            if (m.find()) {
                index = temp.indexOf(m.group());
            }
            msp.setSpan(new ForegroundColorSpan(Color.RED), index, index + 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            msp.setSpan(new RelativeSizeSpan(1.5f), index, index + 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            payAdTextView.setText(msp);
            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills and shows the overlay by splitting the first item's toast text around the first
     * occurrence of a marker character. With the marker at index 6, the upper line gets characters
     * 0 to 4 and the middle line gets characters 6 onward. Text without the marker makes substring
     * throw, which is caught, and the overlay stays hidden. A tap on the overlay hides it.
     */
    private void showPaymentNotify() {

        try {
            String text = "";

            Activity context = APIProxy.res().getBaseActivity();
            ReplyInfo replyInfo = TaxiUserInfo.getInstance().getDriverReply();

            if (replyInfo.getPayInfoList() != null && replyInfo.getPayInfoList().size() != 0) {
                text = ((PayInfoItem) replyInfo.getPayInfoList().get(0)).getToastText();
            }

            paymentNotifyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paymentNotifyView.setVisibility(View.GONE);
                }
            });
            TextView upTv = (TextView) paymentNotifyView.findViewById(R.id.tv_payment_up);
            TextView middleTv = (TextView) paymentNotifyView.findViewById(R.id.tv_payment_middle);
            TaxiLog.error("dev9", "text:" + text + "context:" + context);
            int pos = text.indexOf("立");
            upTv.setText(text.substring(0,pos - 1));
            middleTv.setText(text.substring(pos, text.length()));
            paymentNotifyView.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Vibrates, plays the default ringtone and toasts the driver's integral text, falling back to
     * a fixed message when that text is empty; all of it is skipped without an activity.
     */
    public void showReceivedTip() {
        Activity context = taxiPage.getActivity();
        if (context != null) {
            showVibrate();
            showSoundTip();

            String integral = TaxiUserInfo.getInstance().getDriverReply().getIntegral();
            if (TextUtils.isEmpty(integral)) {
                ToastHelper.showToastRes(context, R.string.taxi_driver_receive_dorder_tip);
            } else {
                ToastHelper.showToast(context, integral);
            }
        }
    }

    private void showVibrate() {
        Activity context = taxiPage.getActivity();
        if (context != null) {
            // Vibrates for 500 ms; the activity is only used as a presence check.
            VibratorHelper.vibrate(APP_CONTEXT, 500);
        }
    }

    private void showSoundTip() {
        Activity context = taxiPage.getActivity();
        if (context != null) {
            RingtonePlayer.playDefaultRingtone(context);
        }

    }

    @Override
    public void hide() {
        // Hiding stops polling so no realtime updates reach a hidden page.
        cancelPoll();
        if (readyGetonView != null) {
            readyGetonView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getPageType() {
        // Also the UI state value onResume checks before restarting polling.
        return 16;
    }

    @Override
    public void onResume() {
        if (TaxiUserInfo.getInstance().getUserUiState() == 16) {
            startPolling();
        }
    }

    /**
     * Sets both views to "0", the placeholder that setDefaultRealtimeView looks for.
     */
    private void resetRealtimeView() {
        if (readyGetonView != null) {
            TextView distanceTextview =
                    (TextView) readyGetonView.findViewById(R.id.taxi_ready_geton_distance_textview);
            TextView watingtimeTextview =
                    (TextView) readyGetonView
                            .findViewById(R.id.taxi_ready_geton_watingtime_textview);
            distanceTextview.setText("0");
            watingtimeTextview.setText("0");
        }
    }

    // 实时位置信息不可用时，用默认值替换显示的0
    private void setDefaultRealtimeView() {
        if (readyGetonView != null) {
            TextView distanceTextview =
                    (TextView) readyGetonView.findViewById(R.id.taxi_ready_geton_distance_textview);
            TextView watingtimeTextview =
                    (TextView) readyGetonView
                            .findViewById(R.id.taxi_ready_geton_watingtime_textview);
            // Only the "0" placeholder is replaced, so values already received from the server are
            // kept.
            if (distanceTextview.getText().toString().trim().equals("0")) {
                distanceTextview.setText("1.2");
            }
            if (watingtimeTextview.getText().toString().trim().equals("0")) {
                watingtimeTextview.setText("1");
            }

        }
    }

    public static class ReadyGetonHandler extends Handler {
        private ReadyGetonHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // taxiPage stays null until an instance is constructed, and a message that
                    // arrives earlier does nothing.
                    if (taxiPage != null) {
                        taxiPage.showHomeView();
                        taxiPage.updateMyLocation();
                        taxiPage.requestNearbyTaxisDefault();
                    }
                    break;
            }
        }
    }
}
