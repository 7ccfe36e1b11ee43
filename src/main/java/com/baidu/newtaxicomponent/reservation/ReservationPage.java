/*
 * Runs the reservation-order screen: the user picks a start, a destination, a reservation time of
 * today or tomorrow and an optional add-price, then submits. The chosen day offset, hour and
 * minute are kept in fields and turned into epoch seconds each time the time is validated and each
 * time the order is sent. On submit, the inputs are checked in a fixed order, the button is
 * disabled, and LoginManager decides whether the order goes out with a BDUSS or with a phone
 * number. orderCallback re-enables the button, records the result in the shared TaxiUserInfo and
 * navigates back. rootView is set to null in onDestroyView, and the callbacks test it so that late
 * responses skip view work.
 */
package com.baidu.newtaxicomponent.reservation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiConsts;
import com.baidu.newtaxicomponent.TaxiOrderListener;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.login.LoginManager;
import com.baidu.newtaxicomponent.models.CheatInfo;
import com.baidu.newtaxicomponent.models.RepeatedOrderInfo;
import com.baidu.newtaxicomponent.models.ServerError;
import com.baidu.newtaxicomponent.models.SuccessInfo;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.network.TripCallback;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.taxitip.TaxiBanedTipDialog;
import com.baidu.newtaxicomponent.views.TaxiPriceSelectBar;
import com.baidu.taxicomponent.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class ReservationPage extends TaxiBasePage implements TaxiConsts {

    /**
     * Inflated once and reused when the view is created again, until onDestroyView clears it. The
     * async callbacks treat null as meaning the view is gone.
     */
    private RelativeLayout rootView;

    /**
     * Supplies the title, the two address hints and the submit label used in initViews.
     */
    private ReservationInfo textProvider = new TaxiReservationInfo();

    /**
     * Set when the server answers -1002 and the phone-binding request is started.
     */
    private boolean needBdussLogin = false;
    /**
     * Checked on -1002: if it is true, that response only resets it and does not call bindPhone
     * again.
     */
    private boolean bdussRetried = false;

    private TextView fromWhereView;
    private TextView goWhereView;
    private TextView reservationTimeView;
    private Button submitButton;
    private ListView historyListView;
    /**
     * The address texts live in fields so they survive a view recreation. initViews replaces one
     * of them from the backward arguments.
     */
    private String fromWhereText = "";
    private String goWhereText = "";

    /**
     * Stays 0 until an item in the price bar is selected, and is sent as payMoney.
     */
    private int addPrice = 0;
    /**
     * Day offset from today. dayLabel shows 0 as today and any other value as tomorrow.
     */
    private int reserveDay = 0;
    private int reserveHour = 0;
    private int reserveMinute = 0;
    private TaxiDateTimeDialog timeDialog;
    /**
     * Null until a time is picked. refreshReservationTime uses it to set the selected state of the
     * time view, and submit checks that state.
     */
    String reservationTimeText;

    /**
     * Receives the picked day offset, hour and minute.
     */
    TaxiDateTimeDialog.OnDateTimeSelectedListener timeSelectListener = new TaxiDateTimeDialog.OnDateTimeSelectedListener() {

        @Override
        public void onDateTimeSelected(int d, int h, int m) {
            if (reservationTimeView != null) {
                reservationTimeView.setSelected(true);
                reserveDay = d;
                reserveHour = h;
                reserveMinute = m;
                // The return value is discarded here. The timestamp is computed again at
                // validation and send time, relative to the day on which those run.
                computeReserveTimestamp(reserveDay, reserveHour, reserveMinute);
                // For example, d=1, h=9, m=5 gives "明天 09:05".
                reservationTimeText = dayLabel(d) + " " + formatTwoDigits(h) + ":" + formatTwoDigits(m);
                refreshReservationTime();
            }
        }
    };

    /**
     * Overrides nothing and is passed to the dialog only as its today callback.
     */
    TaxiDateTimeDialog.OnTodaySelectedListener timeDialogCallback = new TaxiDateTimeDialog.OnTodaySelectedListener() {
    };

    private TaxiUserInfo userInfo = TaxiUserInfo.getInstance();

    /**
     * The layout is inflated only the first time, but initViews runs on every call so views and
     * listeners are bound again.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = (RelativeLayout) APIProxy.res().inflate(R.layout.new_taxi_reservation_textinput,
                    container, false);
        }

        initViews();

        return rootView;
    }

    private void initViews() {
        ImageView backImageView = (ImageView) rootView
                .findViewById(R.id.taxi_inputtext_back_imageview);
        TextView titleTextView = (TextView) rootView
                .findViewById(R.id.taxi_textinput_title_textview);
        reservationTimeView = (TextView) rootView.findViewById(R.id.taxi_reservation_time_textview);
        reservationTimeView.setVisibility(View.VISIBLE);
        fromWhereView = (TextView) rootView
                .findViewById(R.id.taxi_from_where_textview);
        goWhereView = (TextView) rootView
                .findViewById(R.id.taxi_go_where_textview);
        View addpriceBgView = rootView
                .findViewById(R.id.taxi_addprice_bg_linearlayout);

        submitButton = (Button) rootView
                .findViewById(R.id.taxi_submit_textorder_button);

        // Alpha 0, so the add-price background is fully transparent.
        addpriceBgView.setBackgroundColor(0x00FFFFFF);

        initHistoryList();
        initAddPriceBar();
        titleTextView.setText(textProvider.getTitle());
        fromWhereView.setHint(textProvider.getFromHint());
        goWhereView.setHint(textProvider.getGoHint());
        submitButton.setText(textProvider.getSubmitText());

        backImageView.setOnClickListener(clickListener);
        reservationTimeView.setOnClickListener(clickListener);
        fromWhereView.setOnClickListener(clickListener);
        goWhereView.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);

        // The suggestion page returns the chosen address here. Any "where" value other than
        // "from_where", including null, fills the destination, and the other field keeps its
        // earlier text.
        Bundle argBundle = getBackwardArguments();
        if (argBundle != null) {
            String where = argBundle.getString("where");
            String whereText = argBundle.getString("key_where_text");
            if ("from_where".equals(where)) {
                fromWhereText = whereText;
            } else {
                goWhereText = whereText;
            }
        }
        fromWhereView.setText(fromWhereText);
        goWhereView.setText(goWhereText);
        // Restores the shown time and its selected state after the view is recreated.
        refreshReservationTime();
    }

    /**
     * The selected state doubles as the "time chosen" flag that submit checks.
     */
    private void refreshReservationTime() {
        if (reservationTimeText != null && reservationTimeText.length() > 0) {
            reservationTimeView.setText(reservationTimeText);
            reservationTimeView.setSelected(true);
        } else {
            reservationTimeView.setSelected(false);
        }
    }

    private void initHistoryList() {
        historyListView = (ListView) rootView
                .findViewById(R.id.taxi_textinput_history_listview);
        historyListView.setVisibility(View.GONE);
    }

    /**
     * When add-price is disabled, the row is made INVISIBLE, so it still takes its space in the
     * layout.
     */
    private void initAddPriceBar() {
        if (rootView != null) {
            View addPriceLinerLayout = rootView
                    .findViewById(R.id.taxi_addprice_linearlayout);

            final TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
            if (!userInfo.isAddPriceEnabled()) {
                addPriceLinerLayout.setVisibility(View.INVISIBLE);
            } else {
                addPriceLinerLayout.setVisibility(View.VISIBLE);
                final int[] addPrices = userInfo.getAddPriceArray();
                ArrayList<String> addPriceList = userInfo.getAddPriceTexts();
                TaxiPriceSelectBar.OnPriceSelectListener disSelBarOnClickInterface = new TaxiPriceSelectBar.OnPriceSelectListener() {

                    @Override
                    public void onItemSelected(int index) {
                        // The index is checked against the price array, so selecting a label that
                        // has no matching price leaves addPrice unchanged.
                        if (addPrices != null && index >= 0 && index < addPrices.length) {
                            addPrice = addPrices[index];
                        }
                    }
                };
                LayoutInflater inflater = APIProxy.res().getInflater();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;

                View view = inflater.inflate(
                        R.layout.new_taxi_price_selectbar, null);
                TaxiPriceSelectBar disSelectBar = null;

                // If the inflated view is not a TaxiPriceSelectBar, the row is hidden and a stat
                // is reported. The page then keeps working with addPrice 0.
                try {
                    disSelectBar = (TaxiPriceSelectBar) view
                            .findViewById(R.id.taxi_disSelectBar);
                    disSelectBar.setData(addPriceList,
                            disSelBarOnClickInterface, 0, 0);
                    view.setLayoutParams(params);
                    view.setFocusable(true);
                    view.setVisibility(View.VISIBLE);
                    FrameLayout addPriceContainer = (FrameLayout) rootView.findViewById(R.id.taxi_addprice_container);
                    addPriceContainer.addView(view);
                } catch (ClassCastException e) {
                    addPriceLinerLayout.setVisibility(View.INVISIBLE);

                    // statistics
                    TaxiUtils.reportStat("Error.Taxi.AddPirceCast");

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A new dialog is built on every show, wired to both listeners.
     */
    private void createTimeDialog() {
        timeDialog = new TaxiDateTimeDialog(getActivity(),
                timeDialogCallback,
                timeSelectListener,
                R.style.TaxiTimeDialog, true, true, true);
    }

    /**
     * For example, 7 becomes "07" and 12 stays "12".
     */
    private String formatTwoDigits(int i) {
        return i < 10 ? "0" + i : "" + i;
    }

    private String dayLabel(int d) {
        return d == 0 ? "今天" : "明天";
    }

    private void showTimeDialog() {
        createTimeDialog();
        timeDialog.show();
    }

    /**
     * The day offset is added first so that Calendar handles month and year rollover. Then the
     * hour and minute are set with seconds at 0. The milliseconds taken from now are dropped by
     * dividing by 1000, and the result is in epoch seconds. For example, day 1 at 23:30 on the
     * last day of a month gives 23:30 on the first day of the next month.
     */
    private int computeReserveTimestamp(int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance(Locale.CHINESE);
        cal.add(Calendar.DAY_OF_YEAR, day);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);

        cal.set(year, month, date, hour, minute, 0);
        long time = cal.getTimeInMillis();
        String formatTime = formatCreateTime(time);
        return (int)(time / 1000);
    }

    /**
     * 3540 seconds is 59 minutes. If it is now 10:00:30 and the pick is 11:00 today, the gap is
     * 3570, which is allowed. A pick of 10:59 gives 3510, which is rejected.
     */
    private boolean isReservationAllowed() {
        int reservationTime = computeReserveTimestamp(reserveDay, reserveHour, reserveMinute);
        int nowTime = (int)(System.currentTimeMillis() / 1000);

        return reservationTime - nowTime >= 3540;
    }

    /**
     * Formats the time in the default time zone, with two spaces between the date and the time.
     */
    private String formatCreateTime(long timeStamp) {
        // timeStamp -> "yyyy-MM-dd  HH:mm:ss"
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd  HH:mm:ss");
        Date date = new Date();
        date.setTime(timeStamp);
        String createTime = simpleDateFormat.format(date);
        return createTime;
    }

    /**
     * Shared by the back image, the time view, both address views and the submit button, and
     * dispatched on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle;
            final int id = v.getId();
            switch (id) {
                case R.id.taxi_inputtext_back_imageview:// 返回键
                    APIProxy.navi().goBack();
                    break;

                case R.id.taxi_from_where_textview:// 出发地
                    // The current text is passed so the suggestion page can prefill it. The choice
                    // comes back through the backward arguments read in initViews.
                    bundle = new Bundle();
                    bundle.putString("who_launch_page", "who_launch_page_reservation");
                    bundle.putString("where", "from_where");
                    bundle.putString("key_where_text", fromWhereText);
                    APIProxy.navi().navigateTo(ReservationTextInputSugPage.class, bundle);
                    break;
                case R.id.taxi_go_where_textview:// 目的地
                    bundle = new Bundle();
                    bundle.putString("who_launch_page", "who_launch_page_reservation");
                    bundle.putString("where", "go_where");
                    bundle.putString("key_where_text", goWhereText);
                    APIProxy.navi().navigateTo(ReservationTextInputSugPage.class, bundle);
                    break;
                case R.id.taxi_reservation_time_textview:
                    showTimeDialog();
                    break;
                case R.id.taxi_submit_textorder_button:
                    // 提交按钮
                    if (fromWhereView.getText().toString().length() <= 0) {
                        APIProxy.res().toast(R.string.taxi_reservation_input_from);
                    } else if ("null".equalsIgnoreCase(fromWhereView.getText().toString())) {
                        APIProxy.res().toast(R.string.taxi_textinput_error);
                    } else if (goWhereView.getText().toString().length() <= 0) {
                        APIProxy.res().toast(R.string.taxi_reservation_input_go);
                    } else if ("null".equalsIgnoreCase(goWhereView.getText().toString())) {
                        APIProxy.res().toast(R.string.taxi_textinput_error);
                    } else if (!reservationTimeView.isSelected()) {
                        APIProxy.res().toast(R.string.taxi_reservation_input_reservation_time);
                    } else if (!isReservationAllowed()) {
                        APIProxy.res().toast(R.string.taxi_reservation_ahead_of_onehour);
                    } else {
                        // Disabled to block repeated submits while logging in and sending. The
                        // order callbacks enable it again.
                        submitButton.setEnabled(false);
                        LoginManager.getInstance().login(ReservationPage.this, null, new LoginManager.LoginCallback() {
                            @Override
                            public void onResult(int loginState, boolean verifyed) {
                                // 1: logged in with BDUSS, 2: logged in with phone number
                                if (loginState == 1) {
                                    sendOrderWithBduss(verifyed);
                                } else if (loginState == 2){
                                    sendOrderWithPhone(verifyed);
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Handles the create-order response. Each branch first checks rootView, except onResult, which
     * touches the views before that check.
     */
    TripCallback<SuccessInfo> orderCallback = new TripCallback<SuccessInfo>() {
        @Override
        public void onResult(SuccessInfo data) {
            dismissProgressDialog();
            submitButton.setEnabled(true);
            // The order id and limit go into the shared user info, and UI state 4 is set before
            // navigating back.
            String orderId = data.getOrderId();
            TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
            userInfo.setOrderId(orderId);
            userInfo.setLimit(data.getLimit());
            userInfo.setUserUiState(4);
            if (rootView != null) {
                APIProxy.navi().goBack();
            }
        }

        @Override
        public void onStatusCode(int code) {
            if (rootView != null) {
                submitButton.setEnabled(true);
                // -126 and -1001 show specific toasts. On -1002, bindPhone is called unless
                // bdussRetried was already set. Any other code shows the generic server error.
                if (-126 == code) {
                    APIProxy.res().toast(R.string.taxi_reservation_check_phone_time_setting);
                } else if (code == -1001) {
                    APIProxy.res().toast(getResources().getString(R.string.bduss_timeout));
                } else if (code == -1002) {
                    if (bdussRetried) {
                        bdussRetried = false;
                    } else {
                        needBdussLogin = true;
                        TaxiApi.getInstance().bindPhone();
                    }
                } else {
                    APIProxy.res().toast(getResources().getString(R.string.taxi_server_error_tip));
                }
                dismissProgressDialog();
            }
        }

        @Override
        public void onCheatOrder(int status, CheatInfo data) {
            if (rootView != null) {
                dismissProgressDialog();
                submitButton.setEnabled(true);
                ServerError.dispatchCheatError(status, cheatListener, data);
            }
        }

        @Override
        public void onRepeatedOrder(int code, RepeatedOrderInfo data) {
            if (rootView != null) {
                dismissProgressDialog();
                if (data != null) {
                    submitButton.setEnabled(true);
                    TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
                    // Last status 1 maps to UI state 4 and 2 maps to 32. Any other status leaves
                    // the UI state unchanged but still navigates back.
                    switch (data.getLastStatus()) {
                        case 1:
                            userInfo.setUserUiState(4);
                            break;
                        case 2:
                            userInfo.setUserUiState(32);
                            break;
                    }
                    APIProxy.navi().goBack();
                }
            }
        }
    };

    /**
     * A ban just goes back when OK is pressed. A warning first resets the UI
     * state to 4.
     */
    private TaxiOrderListener cheatListener = new TaxiOrderListener() {
        // Shows the ban tip. Pressing OK navigates back without changing the UI state.
        @Override
        public void onBanned(CheatInfo error) {
            View.OnClickListener okListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    APIProxy.navi().goBack();
                }
            };

            showCheatTip(error, okListener);
        }

        @Override
        public void onWarned(CheatInfo error) {
            View.OnClickListener okListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaxiUserInfo.getInstance().setUserUiState(4);
                    if (rootView != null) {
                        APIProxy.navi().goBack();
                    }
                }
            };
            showCheatTip(error, okListener);
        }
    };

    // dataType 0: send with BDUSS, otherwise send with phone number
    private void sendOrder(final int dataType, boolean verifyed){
        // The request fields come from the shared user info. inputType "1" and orderType 1 are
        // fixed, and the reservation time is computed again here.
        TaxiUserInfo info = TaxiUserInfo.getInstance();
        if (info != null) {
            String lng = String.valueOf(info.getMocLng());
            String lat = String.valueOf(info.getMocLat());
            String cityId = info.getCityId();
            String inputType = "1";
            String routeStart = fromWhereView.getText().toString();
            String routeEnd = goWhereView.getText().toString();
            String mobile = "";
            String BDUSS = "";
            // BDUSS mode sends an empty mobile. Phone mode sends an empty BDUSS and takes the
            // number from user info, falling back to the saved preference when that is empty.
            if (dataType == 0) {
                BDUSS = info.getBduss();
            } else {
                mobile = info.getUserTel();
                if (TextUtils.isEmpty(mobile)) {
                    mobile = TaxiPrefs.getPhoneNum(getActivity());
                }
            }
            int orderType = 1;
            int reserveTime = computeReserveTimestamp(reserveDay, reserveHour, reserveMinute);
            int payMoney = addPrice;
            final AsyncHttpClient asyncHttpClient = requestOrder(lng, lat, cityId, inputType, routeStart,
                    routeEnd, mobile, payMoney, orderType, reserveTime, BDUSS, orderCallback);
            // The progress dialog appears only when the login was not already verified and a
            // request was created. Cancelling it cancels that request.
            if (!verifyed && asyncHttpClient != null) {
                showProgressCancelable(R.string.taxi_loading_sending, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // getActivity returns null once the page is detached, and the cancel is
                        // skipped in that case.
                        if (getActivity() != null)
                            asyncHttpClient.cancelRequests(getActivity(), true);
                    }
                });
            }
        }
    }

    private void sendOrderWithBduss(boolean verifyed){
        // Clears the stored phone number before sending with BDUSS, so the phone identity is not
        // kept alongside it.
        TaxiPrefs.setPhoneNum(getActivity(), "");
        TaxiUserInfo.getInstance().setUserTel("");
        DebugLog.logDebug("devuser2", "sendOrderWithBduss");
        sendOrder(0, verifyed);
        // Runs after the order request has started. The flag is then cleared, so the user info is
        // refreshed with type 0 only once while the flag stays unset.
        if (TaxiUserInfo.getInstance().isServiceEnabled()) {
            TaxiApi.getInstance().refreshUserInfo(0);
            TaxiUserInfo.getInstance().setServiceEnabled(false);
        }
    }

    private void sendOrderWithPhone(boolean verifyed){
        DebugLog.logDebug("devuser2", "sendOrderWithPhone");
        sendOrder(1, verifyed);
        // Same one-time refresh as the BDUSS path, but with type 1.
        if (TaxiUserInfo.getInstance().isServiceEnabled()) {
            TaxiApi.getInstance().refreshUserInfo(1);
            TaxiUserInfo.getInstance().setServiceEnabled(false);
        }
    }

    /**
     * Passes everything straight to TaxiApi and returns its client, which sendOrder uses to cancel
     * the request.
     */
    private AsyncHttpClient requestOrder(String lng, String lat, String cityId, String inputType,
                                         String routeStart, String routeEnd, String mobile, int payMoney,
                                         int orderType, int reserveTime, String bduss, TripCallback<SuccessInfo> handleData) {
        return TaxiApi.getInstance().createOrderWithType(lng, lat, cityId, inputType,
                routeStart, routeEnd, mobile, payMoney, orderType, reserveTime,
                bduss, handleData);
    }
    
    /**
     * Shows the ban or warning tip with the given OK action.
     */
    private void showCheatTip(CheatInfo cheatInfo, View.OnClickListener okListener) {
        TaxiBanedTipDialog.showBanedTip(getActivity(), cheatInfo, okListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logDebug("devuser2", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Clearing rootView makes the next onCreateView inflate a fresh layout. It also tells pending
     * callbacks that the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }
}
