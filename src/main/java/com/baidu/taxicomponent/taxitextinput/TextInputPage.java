/*
 * Runs the taxi text-order screen, where the user fills in pickup and destination addresses, can
 * pick one of up to five stored routes, can choose an optional extra price and then submits an
 * order. Tapping either address opens a suggestion page through a static bundle, and
 * applyArguments reads that bundle back when the view is rebuilt. Submitting records the route and
 * then takes the phone path or the BDUSS path. orderCallback handles the server result. Error
 * -1002 leads to a bind-phone step whose resend happens in onResume. rootView is set to null on
 * view destruction, which tells async callbacks to skip UI work.
 */
package com.baidu.taxicomponent.taxitextinput;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.api.NewSearchCallback;
import com.baidu.mapframework.api.SearchResponce;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.mapframework.component.comcore.message.ComResponse;
import com.baidu.mapframework.component.comcore.message.ComResponseHandler;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiBasePage;
import com.baidu.taxicomponent.TaxiEventListener;
import com.baidu.taxicomponent.TaxiManager;
import com.baidu.taxicomponent.TaxiPrefs;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.api.OrderRequestCallback;
import com.baidu.taxicomponent.api.ResponseCallback;
import com.baidu.taxicomponent.api.TaxiApiClient;
import com.baidu.taxicomponent.http.AsyncHttpClient;
import com.baidu.taxicomponent.model.CheatInfo;
import com.baidu.taxicomponent.model.RepeatedOrderInfo;
import com.baidu.taxicomponent.model.ServerError;
import com.baidu.taxicomponent.model.SuccessInfo;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.taximain.TaxiPage;
import com.baidu.taxicomponent.taximain.TaxiProgressDialog;
import com.baidu.taxicomponent.taxitip.TaxiBanedTipDialog;
import com.baidu.taxicomponent.util.TaxiLog;
import com.baidu.taxicomponent.views.TaxiPriceSelectBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TextInputPage extends TaxiBasePage implements TaxiManager {

    /**
     * Shared between this page and the suggestion page. It holds which field is being edited
     * ("sug_where") and, once chosen, "sug_name". While it is non-null it takes priority over the
     * page arguments in applyArguments, and onDestroyView resets it to null.
     */
    private static Bundle sugBundle = null;

    public static void setSugBundle(Bundle bdl) {
        sugBundle = bdl;
    }

    public static Bundle getSugBundle() {
        return sugBundle;
    }

    private RelativeLayout rootView;
    /**
     * Set only when a -1002 error starts the bind-phone flow. onResume consumes it and resends
     * with BDUSS.
     */
    private boolean pendingBdussLogin = false;
    /**
     * Marks that the current request is the resend from onResume, so that a second -1002 does not
     * start another bind. Every order callback clears it.
     */
    private boolean retryingWithBduss = false;

    /**
     * fromLocation and goLocation hold the values the address views are filled from. They are
     * updated by suggestions, shortcuts, history picks and reverse geocoding.
     */
    private String fromLocation = TaxiUserInfo.getInstance().getAddressForGeo();
    private String goLocation = "";

    private String fromWhereText;
    private String goWhereText;

    private TextView fromWhereTextView;
    private TextView goWhereTextView;
    private Button submitButton;

    private ListView historyListView;
    private View historyFooterView;

    /**
     * Sent with every order. It stays 0 until an item in the price bar is selected.
     */
    private int addPrice = 0;

    /**
     * Stores the received text and shows it only while the view exists, because the page's views
     * may have been destroyed before the response arrives.
     */
    private ResponseCallback<String> fromCallback = new ResponseCallback<String>() {
        @Override
        public void onSuccess(String mInfo) {
            fromWhereText = mInfo;
            if (rootView != null) {
                fromWhereTextView.setText(fromWhereText);
            }
        }

        @Override
        public void onError(int error) {}
    };

    private ResponseCallback<String> goCallback = new ResponseCallback<String>() {
        @Override
        public void onSuccess(String mInfo) {
            goWhereText = mInfo;
            if (rootView != null) {
                goWhereTextView.setText(goWhereText);
            }
        }

        @Override
        public void onError(int error) {}
    };

    HistoryAdapter historyAdapter;
    private TaxiUserInfo userInfo = TaxiUserInfo.getInstance();

    /**
     * One listener is shared by the back image, both address views and the submit button, and it
     * dispatches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
            case R.id.taxi_go_where_textview:
                // The same bundle is stored statically and also passed as the navigation argument.
                // "sug_where_text" seeds the suggestion page with the current text of the field.
                Bundle bundle = new Bundle();
                bundle.putString("sug_where", "sug_go_where");
                bundle.putString("sug_where_text", goLocation);
                TextInputPage.setSugBundle(bundle);
                APIProxy.navi().navigateTo(TextInputSugPage.class, bundle);
                break;
            case R.id.taxi_from_where_textview:
                Bundle fromBundle = new Bundle();
                fromBundle.putString("sug_where", "sug_from_where");
                fromBundle.putString("sug_where_text", fromLocation);
                TextInputPage.setSugBundle(fromBundle);
                APIProxy.navi().navigateTo(TextInputSugPage.class, fromBundle);
                break;
            case R.id.taxi_submit_textorder_button:
                String textViewFromText = fromWhereTextView.getText().toString();
                String textViewToText = goWhereTextView.getText().toString();
                // The route is recorded before any send starts, so a route that fails or is
                // cancelled still appears in history.
                recordRoute(textViewFromText, textViewToText, getActivity());

                // 用户不存在时，显示登陆界面。登陆成功后再发单
                String phoneNum = TaxiPrefs.getPhoneNum(getActivity());
                // Only the case with no BDUSS and a saved phone number sends by phone. Every other
                // case, including both values empty, goes through trySendOrder, which may ask the
                // user to log in first.
                String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
                // 无 bduss 有 手机号，调用发单接口
                if (TextUtils.isEmpty(bduss) && !TextUtils.isEmpty(phoneNum)) {
                    sendOrderWithPhone();
                    // 有 bduss 无手机号码，未登陆 有手机号 已登陆
                } else {
                    TaxiLog.debug("taxi_dev", "新用户发单 新流程");
                    trySendOrder();
                }
                break;
            case R.id.taxi_inputtext_back_imageview:
                APIProxy.navi().goBack();
                break;
            default:
                break;
            }
        }

    };

    TaxiProgressDialog sendingDialog;

    /**
     * Receives the result of submitUserReq. Each outcome resets retryingWithBduss, closes the
     * sending dialog and re-enables submit before handling its own case.
     */
    com.baidu.taxicomponent.api.OrderRequestCallback<SuccessInfo> orderCallback = new OrderRequestCallback<SuccessInfo>() {
        @Override
        public void onSuccess(SuccessInfo info) {
            retryingWithBduss = false;
            dismissSendingDialog();
            String orderId = info.getOrderId();
            int sucNum = info.getSuccessNum();
            TaxiUserInfo taxiUser = TaxiUserInfo.getInstance();
            taxiUser.setOrderId(orderId);
            submitButton.setEnabled(true);
            // UI state 4 is also set by onWarned and by a repeated order with last status 1. The
            // navigation back only happens while the view still exists.
            taxiUser.setUserUiState(4);
            if (rootView != null) {
                APIProxy.navi().goBack();
            }
        }

        @Override
        public void onCheatOrder(int error, CheatInfo info) {
            retryingWithBduss = false;
            if (rootView != null) {
                dismissSendingDialog();
                submitButton.setEnabled(true);
                // orderCallbackEvent is passed as the listener, so the warned or banned dialogs
                // below are shown from here.
                ServerError.dispatchCheatError(error, orderCallbackEvent, info);
            }
        }

        @Override
        public void onRepeatedOrder(int error, RepeatedOrderInfo info) {
            retryingWithBduss = false;
            if (rootView != null) {
                dismissSendingDialog();
                submitButton.setEnabled(true);
                // A null info keeps the user on this page. A non-null info always goes back:
                // status 1 sets state 4, status 2 sets state 16, and any other status leaves the
                // state unchanged.
                if (info != null) {
                    TaxiUserInfo taxiUser = TaxiUserInfo.getInstance();
                    switch (info.getLastStatus()) {
                    case 1:
                        taxiUser.setUserUiState(4);
                        break;
                    case 2:
                        taxiUser.setUserUiState(16);
                        break;
                    default:
                        break;
                    }
                    APIProxy.navi().goBack();
                }
            }
        }

        @Override
        public void onError(int error) {
            // -1001 restarts the login-aware send path, and -1002 starts the bind-phone path
            // handled in onResume. Any other code only closes the dialog and re-enables submit.
            // The skip applies to this response only.
            boolean wasBdussResend = retryingWithBduss;
            retryingWithBduss = false;
            if (rootView != null) {
                dismissSendingDialog();
                submitButton.setEnabled(true);
                if (error == -1001) {
                    trySendOrder();
                } else if (error == -1002) {
                    if (!wasBdussResend) {
                        pendingBdussLogin = true;
                        TaxiApiClient.getInstance().bindPhone();
                    }
                }
            }
        }
    };

    /**
     * Each handler shows the cheat dialog with its own click action. A banned user's click only
     * goes back.
     */
    private TaxiEventListener orderCallbackEvent = new TaxiEventListener() {

        @Override
        public void onBanned(CheatInfo cheatInfo) {
            View.OnClickListener event = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    APIProxy.navi().goBack();
                }
            };
            showCheatDialog(cheatInfo, event);
        }

        @Override
        public void onWarned(CheatInfo cheatInfo) {
            // Unlike onBanned, this click also sets UI state 4 before going back, and it goes back
            // only while the view exists.
            View.OnClickListener event = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaxiUserInfo.getInstance().setUserUiState(4);
                    if (rootView != null) {
                        APIProxy.navi().goBack();
                    }
                }
            };
            showCheatDialog(cheatInfo, event);
        }

    };

    /**
     * Replaced by loadHistory in initHistoryList, so it can become null when no history is stored.
     * The item click checks for that.
     */
    private ArrayList<RouteNodes> historyList = new ArrayList<RouteNodes>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing rootView is reused, but initViews runs on every call, so listeners and texts
        // are bound again each time.
        if (rootView == null) {
            rootView = (RelativeLayout) APIProxy.res().inflate(R.layout.taxi_textinput, container, false);
        }
        initViews();
        return rootView;
    }

    /**
     * The order matters. fromLocation and goLocation are shown first, applyArguments then
     * overwrites them with suggestion or shortcut values, and only after that is submit enabled,
     * when both texts are non-empty.
     */
    private void initViews() {
        ImageView backImageView = (ImageView) rootView.findViewById(R.id.taxi_inputtext_back_imageview);
        fromWhereTextView = (TextView) rootView.findViewById(R.id.taxi_from_where_textview);
        goWhereTextView = (TextView) rootView.findViewById(R.id.taxi_go_where_textview);
        submitButton = (Button) rootView.findViewById(R.id.taxi_submit_textorder_button);

        initHistoryList();
        initAddPriceBar();
        fromWhereTextView.setText(fromLocation);
        goWhereTextView.setText(goLocation);

        TextView titleTextView = (TextView) rootView.findViewById(R.id.taxi_textinput_title_textview);
        if (isShortcutLaunch()) {
            titleTextView.setText(APIProxy.res().getString(R.string.taxi_shortcuts_calltaxi));
            submitButton.setText(APIProxy.res().getString(R.string.taxi_calltaxi));
        } else {
            titleTextView.setText(APIProxy.res().getString(R.string.taxi_inputtext));
            submitButton.setText(APIProxy.res().getString(R.string.taxi_submit_textorder));
        }

        backImageView.setOnClickListener(clickListener);
        fromWhereTextView.setOnClickListener(clickListener);
        goWhereTextView.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);

        applyArguments();

        if (fromWhereTextView.getText().toString().length() > 0
                && goWhereTextView.getText().toString().length() > 0) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * True only when the arguments carry one of the two shortcut launcher values. It changes the
     * title and button labels.
     */
    private boolean isShortcutLaunch() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String whoLancher = bundle.getString("who_launch_page");
            return "who_launch_page_shortcuts_home".equals(whoLancher)
                    || "who_launch_page_shortcuts_commonuse".equals(whoLancher);
        }
        return false;
    }

    /**
     * The footer is added before setAdapter, and it doubles as the clear-history button.
     */
    private void initHistoryList() {
        historyListView = (ListView) rootView.findViewById(R.id.taxi_textinput_history_listview);
        historyFooterView = APIProxy.res().inflate(R.layout.taxi_history_sug_footer, null);
        historyListView.addFooterView(historyFooterView);

        historyAdapter = new HistoryAdapter(getActivity());
        historyListView.setAdapter(historyAdapter);

        historyFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearHistory();
            }
        });

        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checking position against size ignores a tap on the footer, whose position
                // equals the list size. A null start or end keeps the current text of that field.
                if (historyList != null && position < historyList.size()) {
                    RouteNodes historyInfo = historyList.get(position);
                    String start = historyInfo.getStartNode();
                    String end = historyInfo.getEndNode();
                    if (fromWhereTextView != null && start != null) {
                        fromWhereTextView.setText(start);
                        fromLocation = start;
                    }
                    if (goWhereTextView != null && end != null) {
                        goWhereTextView.setText(end);
                        goLocation = end;
                    }

                    // This only enables submit and never disables it.
                    if (fromWhereTextView.getText().toString().length() > 0 && goWhereTextView.getText().toString().length() > 0) {
                        submitButton.setEnabled(true);
                    }
                }
            }
        });
        // loadHistory returns null when nothing is stored. In that case the list is hidden and the
        // footer shows the no-history text.
        historyList = loadHistory(getActivity());
        if (historyList != null && historyList.size() > 0) {
            historyAdapter.updateData(historyList);
            historyListView.setVisibility(View.VISIBLE);
        } else {
            historyAdapter.updateData(null);
            historyListView.setVisibility(View.GONE);
        }
    }

    /**
     * The bar is shown only when TaxiUserInfo enables extra prices. Its labels come from
     * getAddPriceLabels, and the amounts are matched to them by position.
     */
    private void initAddPriceBar() {
        if (rootView == null) {
            return;
        }
        View addPriceLinerLayout = rootView.findViewById(R.id.taxi_addprice_linearlayout);
        TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
        if (!userInfo.isAddPrice()) {
            addPriceLinerLayout.setVisibility(View.GONE);
        } else {
            addPriceLinerLayout.setVisibility(View.VISIBLE);
            final int[] addPrices = userInfo.getAddPriceAmounts();
            final ArrayList<String> addPriceList = userInfo.getAddPriceLabels();

            TaxiPriceSelectBar.OnItemSelectListener disSelBarOnClickInterface = new TaxiPriceSelectBar.OnItemSelectListener() {
                @Override
                public void onItemSelected(int position) {
                    // A position outside the amounts array leaves addPrice as it was. For example,
                    // with amounts {5, 10} a selection at position 1 sets addPrice to 10.
                    if (addPrices != null && position >= 0 && position < addPrices.length) {
                        addPrice = addPrices[position];
                    }
                }
            };

            LayoutInflater inflater = APIProxy.res().getInflater();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            View view = inflater.inflate(R.layout.taxi_price_selectbar, null);

            try {
                TaxiPriceSelectBar disSelectBar = (TaxiPriceSelectBar) view.findViewById(R.id.taxi_disSelectBar);
                disSelectBar.setData(addPriceList, disSelBarOnClickInterface, 0, 0);
                view.setLayoutParams(params);
                view.setFocusable(true);
                view.setVisibility(View.VISIBLE);
                FrameLayout addPriceContainer = (FrameLayout) rootView.findViewById(R.id.taxi_addprice_container);
                addPriceContainer.addView(view);
            } catch (ClassCastException e) {
                addPriceLinerLayout.setVisibility(View.GONE);
                TaxiHelper.addControlLog("Error.Taxi.AddPirceCast");
                e.printStackTrace();
            }
        }
    }

    /**
     * A pending suggestion bundle wins over the arguments. Shortcut arguments are applied only
     * when there is no suggestion bundle and TaxiPage.isCallTaxiShortcut accepts them.
     */
    private void applyArguments() {
        Bundle sugBundle = TextInputPage.getSugBundle();
        if (sugBundle != null) {
            applySugBundle(sugBundle);
        } else {
            Bundle bundle = getArguments();
            if(TaxiPage.isCallTaxiShortcut(bundle)){
                String fromWhereText = bundle.getString("taxi_from_where_text");
                String goWhereText = bundle.getString("taxi_go_where_text");
                // "地图上的点" is never copied into a field. The field is given a hint instead, so its
                // text stays as it was.
                if ("地图上的点".equals(fromWhereText)) {
                    fromWhereTextView.setHint("请输入起点地址");
                }
                if ("地图上的点".equals(goWhereText)) {
                    goWhereTextView.setHint("请输入终点地址");
                }
                if (!"地图上的点".equals(fromWhereText)) {
                    fromWhereTextView.setText(fromWhereText);
                    fromLocation = fromWhereText;
                }

                // "我的位置" is replaced by the reverse-geocoded address of the given location
                if ("我的位置".equals(fromWhereText)) {
                    // The doubles are truncated to int before the lookup. The field first shows
                    // "我的位置" and is replaced only if the geocode succeeds.
                    int lat = (int) bundle.getDouble("taxi_from_where_loc_lat");
                    int lng = (int) bundle.getDouble("taxi_from_where_loc_lng");
                    reverseGeocode(lng, lat);
                }

                // Either placeholder leaves the destination empty, so submit stays disabled until
                // the user fills it in.
                if ("地图上的点".equals(goWhereText) || "我的位置".equals(goWhereText)) {
                    // 空值

                } else {
                    goWhereTextView.setText(goWhereText);
                    goLocation = goWhereText;
                }
            }
        }
    }

    /**
     * Arguments are given as (lng, lat). On success the from field and fromLocation are
     * overwritten. An error response or an answer without "addr_detail" leaves them untouched.
     */
    public void reverseGeocode(int lng, int lat) {
        APIProxy.newSearch().reverseGeoCode(lng, lat, new NewSearchCallback() {

            @Override
            public void onSuccessResponce(SearchResponce response) {
                try {
                    JSONObject objJson = new JSONObject(response.json);
                    JSONObject addr_detail = objJson.optJSONObject("addr_detail");
                    if (addr_detail == null) {
                        return;
                    }
                    // The parts are joined without separators, and optString yields an empty
                    // string for a missing key, so missing parts simply drop out of the address.
                    StringBuilder sb = new StringBuilder();
                    sb.append(addr_detail.optString("city"));
                    sb.append(addr_detail.optString("district"));
                    sb.append(addr_detail.optString("street"));
                    sb.append(addr_detail.optString("street_number"));
                    fromWhereTextView.setText(sb.toString());
                    fromLocation = sb.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponce(SearchResponce response) {
            }
        });
    }

    /**
     * Only the field named by "sug_where" changes, and both views are then refreshed from the
     * fields.
     */
    private void applySugBundle(Bundle bundle) {
        if (bundle == null) {
            bundle = TextInputPage.getSugBundle();
        }
        if (bundle != null) {
            String sugName = bundle.getString("sug_name");
            // A missing name is treated as an empty string so the length checks below cannot fail
            // on null.
            if (sugName == null) {
                sugName = "";
            }
            String sugWhere = bundle.getString("sug_where");
            if ("sug_from_where".equals(sugWhere)) {
                // An empty suggestion for the pickup keeps the current pickup. For the destination
                // an empty name clears goLocation.
                if (sugName.length() == 0) {
                    sugName = fromLocation;
                }
                fromLocation = sugName;
            } else if ("sug_go_where".equals(sugWhere)) {
                goLocation = sugName;
            }
        } else {
            // This fallback is reached only when both the argument and the static bundle are null,
            // and it resets the pickup to the geocoded address.
            fromLocation = TaxiUserInfo.getInstance().getAddressForGeo();
        }

        fromWhereTextView.setText(fromLocation);
        goWhereTextView.setText(goLocation);
    }

    /**
     * Any earlier dialog is dismissed first, so at most one sending dialog is held. The dialog can
     * be cancelled by the user only when a cancel listener is given.
     */
    private void showSendingDialog(int strId, final DialogInterface.OnCancelListener l) {
        dismissSendingDialog();
        if (getActivity() == null) {
            return;
        }
        sendingDialog = new TaxiProgressDialog(getActivity());

        String message = getActivity().getString(strId);
        sendingDialog.setMessage(message);
        sendingDialog.setCancelable(l != null);
        sendingDialog.setOnCancelListener(l);
        String toastTip = getActivity().getString(R.string.taxi_loading_sending_tip);
        sendingDialog.setToastTip(toastTip);
        sendingDialog.show();
    }

    private void dismissSendingDialog() {
        if (sendingDialog != null && sendingDialog.isShowing()) {
            // The listener is removed before cancel(), so a programmatic dismissal does not run
            // the user-cancel action that aborts the HTTP request.
            sendingDialog.setOnCancelListener(null);
            sendingDialog.cancel();
            sendingDialog = null;
        }
    }

    /**
     * Type 0 sends with the stored BDUSS and an empty phone. Any other type sends with the phone,
     * taken from TaxiUserInfo or, if that is empty, from TaxiPrefs, and with an empty BDUSS. The
     * route texts come from the views rather than from fromLocation and goLocation.
     */
    private void sendOrder(int type) {
        TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
        if (userInfo != null) {

            String locationLng = new StringBuilder(String.valueOf(userInfo.getLocationLng())).toString();
            String locationLat = new StringBuilder(String.valueOf(userInfo.getLocationLat())).toString();
            String cityId = userInfo.getCityId();
            String inputFlag = "1";
            String routeStart = fromWhereTextView.getText().toString();
            String routeEnd = goWhereTextView.getText().toString();
            String phone = "";
            String bduss = "";
            if (type == 0) {
                bduss = userInfo.getBduss();
            } else {
                phone = userInfo.getUserTel();
                if (TextUtils.isEmpty(phone)) {
                    phone = TaxiPrefs.getPhoneNum(getActivity());
                }
            }

            final AsyncHttpClient asyncHttpClient = requestSendOrder(locationLng, locationLat, cityId, inputFlag,
                    routeStart, routeEnd, phone, addPrice, bduss, orderCallback);
            // If no client is returned, no request is in flight, so submit stays usable and no
            // dialog appears. Otherwise submit stays disabled until a callback or a cancel
            // re-enables it.
            submitButton.setEnabled(asyncHttpClient == null);
            if (asyncHttpClient != null) {
                showSendingDialog(R.string.taxi_loading_sending, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A user cancel aborts this page's requests and re-enables submit. It does
                        // nothing once the page is detached from its activity.
                        if (TextInputPage.this.getActivity() != null) {
                            asyncHttpClient.cancelRequests(TextInputPage.this.getActivity(), true);
                            submitButton.setEnabled(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Clearing the saved phone makes later submits fail the phone check in the click handler, so
     * they go through trySendOrder and BDUSS from then on.
     */
    private void sendOrderWithBduss() {
        if (this.getActivity() != null) {
            TaxiPrefs.savePhoneNum(this.getActivity(), "");
            TaxiUserInfo.getInstance().setUserTel("");
        }
        TaxiLog.debug("taxi_dev", "sendOrderWithBduss");
        sendOrder(0);
    }

    private void sendOrderWithPhone() {
        TaxiLog.debug("taxi_dev", "sendOrderWithPhone");
        sendOrder(1);
    }

    /**
     * If the user is not logged in, an SMS login is started and the order is sent from its
     * response handler. If the user is logged in, the order is sent at once. In both cases an
     * empty BDUSS sends nothing and shows no dialog.
     */
    private void trySendOrder() {
        TaxiLog.debug("taxi_dev", "trySendOrder");
        if (!ComAPIManager.getComAPIManager().getSettingsAPI().isLogin()) {
            TaxiLog.debug("taxi_dev", "无手机号 未登录");
            ComAPIManager.getComAPIManager().getSettingsAPI().goToSmsLogin(new ComResponseHandler<Object>() {
                public Object handleResponse(ComResponse response) {
                    TaxiHelper.addControlLog("MCTaxiPassPG.taxi_passlogin_success_clk");
                    String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
                    TaxiUserInfo.getInstance().setBduss(bduss);
                    TaxiLog.debug("taxi_dev", "bduss empty:" + TextUtils.isEmpty(bduss));
                    if (!TextUtils.isEmpty(bduss)) {
                        sendOrderWithBduss();
                    }
                    return this;
                }
            });
        } else {
            TaxiLog.debug("taxi_dev", "无手机号 已登录");
            String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
            TaxiUserInfo.getInstance().setBduss(bduss);
            TaxiLog.debug("taxi_dev", "bduss empty:" + TextUtils.isEmpty(bduss));
            if (!TextUtils.isEmpty(bduss)) {
                sendOrderWithBduss();
            }
        }
    }

    /**
     * Null texts are not recorded, and neither is a pair that is already stored, but empty strings
     * are. This is static, so any activity can record a route.
     */
    public static void recordRoute(String textViewFromText, String textViewToText, Activity activity) {
        if (textViewFromText != null && textViewToText != null) {
            RouteNodes historyInfo = new RouteNodes();
            historyInfo.setStartNode(textViewFromText);
            historyInfo.setEndNode(textViewToText);
            if (!containsHistory(historyInfo, activity)) {
                saveHistory(historyInfo, activity);
            }
        }
    }

    private AsyncHttpClient requestSendOrder(String locationLng, String locationLat, String cityId, String inputFlag,
            String routeStart, String routeEnd, String phone, int addPrice, String bduss,
            final OrderRequestCallback<SuccessInfo> handleData) {
        return TaxiApiClient.getInstance().submitUserReq(locationLng, locationLat, cityId, inputFlag,
                routeStart, routeEnd, phone, addPrice, bduss, handleData);
    }

    private void showCheatDialog(CheatInfo cheat, View.OnClickListener l) {
        TaxiBanedTipDialog.show(getActivity(), cheat, l);
    }

    /**
     * Shows routes newest first as "start [->] end". historyItems is the list passed to
     * updateData, not a copy.
     */
    private class HistoryAdapter extends BaseAdapter {

        private Context context;
        private List<RouteNodes> historyItems = null;

        public HistoryAdapter(Context context) {
            this.context = context;
        }

        /**
         * The footer text reflects whether there is anything to clear, and a null list counts as
         * empty.
         */
        private void updateData(List<RouteNodes> historyList) {
            if (historyFooterView != null) {
                TextView clearView = (TextView) historyFooterView.findViewById(R.id.clear_serarch_history_textview);
                if (historyList == null || historyList.size() == 0) {
                    clearView.setText(R.string.taxi_no_history);
                } else {
                    clearView.setText(R.string.taxi_clear_history);
                }
            }
            historyItems = historyList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // With no data the count is 0, so getView is never asked for an item.
            return historyItems == null ? 0 : historyItems.size();
        }

        @Override
        public Object getItem(int position) {
            return historyItems == null ? null : historyItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view without a ViewHolder tag is returned unchanged, which keeps its old
            // text.
            if (convertView == null || convertView.getTag() == null) {
                convertView = APIProxy.res().inflate(R.layout.taxi_textinput_history_listview_item, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.taxi_textinput_history_textview);
                convertView.setTag(holder);
            } else {
                Object tag = convertView.getTag();
                if (tag instanceof ViewHolder) {
                    holder = (ViewHolder) tag;
                } else {
                    return convertView;
                }
            }

            if (historyItems != null) {
                RouteNodes historyInfo = historyItems.get(position);
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                String start = historyInfo.getStartNode();
                String end = historyInfo.getEndNode();
                if (start == null) {
                    start = "";
                }
                if (end == null) {
                    end = "";
                }
                // Worked example: start "A" gives "A " of length 2, so startIndex is 2. Appending
                // "[->]" makes endIndex 6, and the span then covers exactly those four characters
                // before " B" is appended.
                ssb.append(start).append(" ");
                int startIndex = ssb.length();
                ssb.append("[->]");
                int endIndex = ssb.length();
                ssb.append(" ").append(end);
                // the "[->]" placeholder is drawn as an arrow image
                ImageSpan tSpan = new ImageSpan(getActivity(), R.drawable.taxi_textinput_history_arrow,
                        ImageSpan.ALIGN_BASELINE);
                ssb.setSpan(tSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.textView.setText(ssb);
            }

            return convertView;
        }

        private class ViewHolder {
            public TextView textView;
        }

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
        TaxiLog.debug("taxi_dev", "onResume");
        // The bind-phone flow leaves the page and comes back. The resend is therefore done here,
        // and retryingWithBduss is set first so that a repeated -1002 does not loop back into
        // binding.
        if (pendingBdussLogin) {
            pendingBdussLogin = false;
            retryingWithBduss = true;
            sendOrderWithBduss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling rootView tells the pending callbacks to skip view work. Clearing the bundle
        // makes the next view read its arguments again.
        rootView = null;
        TextInputPage.setSugBundle(null);
    }

    /**
     * History lives in the "line_history" preferences as slots "start_end_node1" to
     * "start_end_node5", each holding "start?end". "start_end_node_index" is the number of filled
     * slots, and the highest slot is the newest.
     */
    public static void saveHistory(RouteNodes historyInfo, Activity activity) {
        String key = "line_history";
        SharedPreferences sp = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
        int index = sp.getInt("start_end_node_index", 0);
        if (index == 5) { // history is full: new entry goes to the last slot, older ones shift down
            SharedPreferences.Editor editor = sp.edit();
            String value = new StringBuilder(String.valueOf(historyInfo.getStartNode())).append("?")
                    .append(historyInfo.getEndNode()).toString();
            editor.putString("start_end_node5", value);
            // newest first, so slot i takes the entry stored at slot i + 1
            ArrayList<RouteNodes> start_end_node_list = loadHistory(activity);
            for (int i = 1; i <= 4; i++) {
                editor.putString("start_end_node" + i, start_end_node_list.get(4 - i).getStartNode() + "?"
                        + start_end_node_list.get(4 - i).getEndNode());
            }
            editor.commit();
        } else {
            // Below the cap the new route goes into the next free slot. For example, index 2
            // writes "start_end_node3" and stores index 3.
            int end = index + 1;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("start_end_node_index", end);
            String value = new StringBuilder(String.valueOf(historyInfo.getStartNode())).append("?")
                    .append(historyInfo.getEndNode()).toString();
            editor.putString("start_end_node" + end, value);
            editor.commit();
        }
    }

    /**
     * Returns null when the index is 0, which is also the case after clearHistory. Otherwise the
     * list is built from the count stored in "start_end_node_index".
     */
    private static ArrayList<RouteNodes> loadHistory(Activity activity) {
        String key = "line_history";
        SharedPreferences sp = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
        int end = sp.getInt("start_end_node_index", 0);
        if (end == 0) {
            return null;
        } else {
            // entries are stored as "start?end"; the returned list is newest first
            ArrayList<RouteNodes> startEndNodeList = new ArrayList<RouteNodes>();
            for (int index = 1; index <= end; index++) {
                String start_end_node = sp.getString("start_end_node" + index, null);
                if (start_end_node != null) {
                    // The split is at the first "?", so the start is everything before it and the
                    // end is everything after it.
                    int i = start_end_node.indexOf("?");
                    String start_path_name = start_end_node.substring(0, i);
                    String end_path_name = start_end_node.substring(i + 1, start_end_node.length());
                    RouteNodes historyInfo = new RouteNodes();
                    historyInfo.setStartNode(start_path_name);
                    historyInfo.setEndNode(end_path_name);
                    // Inserting at index 0 reverses the slot order. Slots 1, 2 and 3 become [3, 2,
                    // 1], newest first.
                    startEndNodeList.add(0, historyInfo);
                }
            }
            return startEndNodeList;
        }
    }

    /**
     * A match requires both the start and the end to be equal, compared as exact strings.
     */
    private static boolean containsHistory(RouteNodes historyInfo, Activity activity) {
        ArrayList<RouteNodes> historyList = loadHistory(activity);
        if (historyList != null) {
            for (int i = 0; i < historyList.size(); i++) {
                if (historyList.get(i).getStartNode().equals(historyInfo.getStartNode())
                        && historyList.get(i).getEndNode().equals(historyInfo.getEndNode())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * clear() also removes the count, so the next saveHistory starts again at slot 1.
     */
    private void clearHistory() {
        String key = "line_history";
        SharedPreferences sp = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();

        historyListView.setVisibility(View.GONE);
        historyAdapter.updateData(null);
    }
}
