/*
 * Lets the user set a taxi trip's start and destination as text, pick a stored route from history,
 * optionally choose an extra fee, and submit the order after login. Tapping a field stores a
 * bundle in the static pendingSugBundle and opens TextInputSugPage; when the view is rebuilt,
 * applyLaunchArguments reads that bundle, or shortcut launch arguments, back into the two fields.
 * Submitting saves the route to the "line_history" preferences, runs LoginManager, then calls
 * TaxiApi.createOrder through submitOrder with either the bduss value or a phone number.
 * orderCallback and cheatCallback turn the server's answer into user state changes, dialogs and
 * navigation back. A non-null rootLayout marks that the view is still alive, and onDestroyView
 * clears it.
 */
package com.baidu.newtaxicomponent.taxitextinput;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.api.NewSearchCallback;
import com.baidu.mapframework.api.SearchResponce;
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
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.network.TripCallback;
import com.baidu.newtaxicomponent.taximain.TaxiPage;
import com.baidu.newtaxicomponent.taxitip.TaxiBanedTipDialog;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.views.TaxiPriceSelectBar;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each field's text twice: in its TextView and in fromText/goText, which outlive a view
 * rebuild and seed initViews.
 */
@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TextInputPage extends TaxiBasePage implements TaxiConsts {

    private RelativeLayout rootLayout;
    private ListView historyListView;
    private TextView fromWhereTextView;
    private TextView goWhereTextView;
    private Button submitButton;
    /**
     * Replaced by loadHistory in initHistoryList and may become null when nothing is stored, which
     * is why the item click handler checks it for null.
     */
    private ArrayList<RouteNodes> historyList = new ArrayList<RouteNodes>();
    /**
     * Written only by the two reverse-geocode ResultCallbacks below.
     */
    private String fromWhereValue;
    private String goWhereValue;
    HistoryAdapter historyAdapter;
    private View historyFooterView;
    /**
     * Set when the order request answers -1002 and phone binding is started.
     */
    private boolean verifyRequired = false;
    /**
     * When true, the next -1002 answer only resets this flag and does not start phone binding
     * again.
     */
    private boolean verifyRetried = false;
    /**
     * Taken from the cached geocoded address when the page object is built, so by default the
     * start field shows that address.
     */
    private String fromText = TaxiUserInfo.getInstance().getAddressForGeo();
    private String goText = "";
    /**
     * Extra fee picked in the price bar. It is reset to 0 on every initViews and copied into the
     * order in submitOrder.
     */
    private int addPrice = 0;
    /**
     * Static so it outlives this page instance while the suggestion page is shown; onDestroyView
     * sets it back to null.
     */
    private static Bundle pendingSugBundle = null;

    /**
     * Stores the reverse-geocoded start text and shows it only while the view exists, since the
     * result can arrive after onDestroyView. Status codes are ignored.
     */
    private ResultCallback<String> fromCallback = new ResultCallback<String>() {

        @Override
        public void onResult(String reverseText) {
            fromWhereValue = reverseText;
            if (null != rootLayout) {
                fromWhereTextView.setText(fromWhereValue);
            }
        }

        @Override
        public void onStatusCode(int statusCode) {

        }

    };
    /**
     * Same pattern as fromCallback, for the destination field.
     */
    private ResultCallback<String> goCallback = new ResultCallback<String>() {

        @Override
        public void onResult(String goGeoText) {
            goWhereValue = goGeoText;
            if (null != rootLayout) {
                goWhereTextView.setText(goWhereValue);
            }
        }

        @Override
        public void onStatusCode(int statusCode) {

        }
    };

    public static void setSugBundle(Bundle bundle) {
        pendingSugBundle = bundle;
    }

    public static Bundle getSugBundle() {
        return pendingSugBundle;
    }

    /**
     * Inflates only when no view is held (onDestroyView nulls rootLayout), but initViews runs on
     * every call, so views are looked up again and history and launch arguments are re-read.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootLayout == null) {
            rootLayout = (RelativeLayout) APIProxy.res().inflate(R.layout.new_taxi_textinput, container, false);
        }
        initViews();
        return rootLayout;
    }

    /**
     * Order matters here: the fields first get fromText/goText, then applyLaunchArguments may
     * overwrite them, and the submit button's state is decided last so it reflects the final
     * texts.
     */
    private void initViews() {
        ImageView backImageView = (ImageView) rootLayout.findViewById(R.id.taxi_inputtext_back_imageview);
        fromWhereTextView = (TextView) rootLayout.findViewById(R.id.taxi_from_where_textview);
        goWhereTextView = (TextView) rootLayout.findViewById(R.id.taxi_go_where_textview);
        submitButton = (Button) rootLayout.findViewById(R.id.taxi_submit_textorder_button);
        initHistoryList();
        initAddPriceBar();
        fromWhereTextView.setText(fromText);
        goWhereTextView.setText(goText);

        TextView titleTextView = (TextView) rootLayout.findViewById(R.id.taxi_textinput_title_textview);

        // A shortcut launch swaps the title and button labels for the call-taxi wording; the order
        // flow itself is unchanged.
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

        applyLaunchArguments();

        // The button starts enabled only when both fields hold text. For example, a start address
        // with an empty destination leaves it disabled until a destination is chosen.
        if (fromWhereTextView.getText().toString().length() > 0 && goWhereTextView.getText().toString().length() > 0) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
        // The price bar is rebuilt with nothing picked, so a fee chosen before a rebuild is
        // dropped.
        addPrice = 0;
    }

    /**
     * Returns true only when the "who_launch_page" argument equals one of the two shortcut values;
     * null arguments or any other value give false.
     */
    private boolean isShortcutLaunch() {
        boolean isShortcutLaunch = false;
        Bundle args = getArguments();
        if (args != null) {
            String launcher = args.getString("who_launch_page");
            if ("who_launch_page_shortcuts_home".equals(launcher)
                    || "who_launch_page_shortcuts_commonuse".equals(launcher)) {
                isShortcutLaunch = true;
            }
        }
        return isShortcutLaunch;
    }

    private void initHistoryList() {
        historyListView = (ListView) rootLayout.findViewById(R.id.taxi_textinput_history_listview);
        // The footer carries the clear-history or no-history text that HistoryAdapter.setHistory
        // writes into it.
        historyFooterView = APIProxy.res().inflate(R.layout.new_taxi_history_sug_footer, null);
        historyListView.addFooterView(historyFooterView);
        historyAdapter = new HistoryAdapter(getActivity());
        historyListView.setAdapter(historyAdapter);
        // Tapping the footer wipes every stored route, not just the visible ones.
        historyFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistory();
            }
        });
        historyListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (historyList != null) {
                    // The footer row sits at index historyList.size(), so this bound keeps a
                    // footer tap from being read as a route.
                    if (position < historyList.size()) {
                        RouteNodes item = historyList.get(position);
                        String startNode = item.getStartNode();
                        String endNode = item.getEndNode();
                        if (fromWhereTextView != null && startNode != null) {
                            fromWhereTextView.setText(startNode);
                            fromText = startNode;
                        }
                        if (goWhereTextView != null && endNode != null) {
                            goWhereTextView.setText(endNode);
                            goText = endNode;
                        }
                        // This only enables the button, never disables it; picking an entry with
                        // both parts fills both fields and so allows submitting.
                        if (fromWhereTextView.getText().toString().length() > 0
                                && goWhereTextView.getText().toString().length() > 0) {
                            submitButton.setEnabled(true);
                        }
                    }
                }
            }
        });
        // loadHistory returns null when no route has been saved, and then the whole list, footer
        // included, is hidden.
        historyList = loadHistory(getActivity());

        if (historyList != null && historyList.size() > 0) {
            historyAdapter.setHistory(historyList);
            historyListView.setVisibility(View.VISIBLE);
        } else {
            historyAdapter.setHistory(null);
            historyListView.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the extra-fee bar only when TaxiUserInfo allows it; otherwise the section stays hidden
     * and addPrice remains 0.
     */
    private void initAddPriceBar() {
        if (rootLayout != null) {
            View addPriceLinerLayout = rootLayout.findViewById(R.id.taxi_addprice_linearlayout);
            TaxiUserInfo taxiUserInfo = TaxiUserInfo.getInstance();
            if (!taxiUserInfo.isAddPriceEnabled()) {
                addPriceLinerLayout.setVisibility(View.GONE);
            } else {
                addPriceLinerLayout.setVisibility(View.VISIBLE);
                // The amounts array and the label list are used in parallel, so the selected
                // label's index picks the amount. A null array or an index out of range leaves
                // addPrice unchanged.
                final int[] addPrices = taxiUserInfo.getAddPriceArray();
                ArrayList<String> addPriceList = taxiUserInfo.getAddPriceTexts();
                TaxiPriceSelectBar.OnPriceSelectListener disSelBarOnClickInterface = new TaxiPriceSelectBar.OnPriceSelectListener() {
                    @Override
                    public void onItemSelected(int index) {
                        if (addPrices != null && index >= 0 && index < addPrices.length) {
                            addPrice = addPrices[index];
                        }
                    }
                };
                LayoutInflater inflater = APIProxy.res().getInflater();
                LayoutParams atnvPara = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                atnvPara.gravity = Gravity.CENTER;
                View addPriceView = inflater.inflate(R.layout.new_taxi_price_selectbar, null);
                // If the inflated view is not a TaxiPriceSelectBar, the cast fails, the section is
                // hidden and a stat is reported, so the order goes out with addPrice 0.
                try {

                    TaxiPriceSelectBar distanceSelectBar = (TaxiPriceSelectBar) addPriceView
                            .findViewById(R.id.taxi_disSelectBar);
                    distanceSelectBar.setData(addPriceList, disSelBarOnClickInterface, 0, 0);

                    addPriceView.setLayoutParams(atnvPara);
                    addPriceView.setFocusable(true);
                    addPriceView.setVisibility(View.VISIBLE);
                    FrameLayout addPriceContainer = (FrameLayout) rootLayout.findViewById(R.id.taxi_addprice_container);
                    addPriceContainer.addView(addPriceView);
                } catch (ClassCastException e) {
                    addPriceLinerLayout.setVisibility(View.GONE);
                    TaxiUtils.reportStat("Error.Taxi.AddPirceCast");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A pending suggestion bundle takes priority; shortcut arguments are applied only when no such
     * bundle exists.
     */
    private void applyLaunchArguments() {
        Bundle sugBundle = getSugBundle();
        if (sugBundle != null) {
            applySugBundle(sugBundle);
        } else {
            Bundle args = getArguments();
            if (TaxiPage.hasShortcutArgs(args)) {
                String fromText = args.getString("taxi_from_where_text");
                String goText = args.getString("taxi_go_where_text");

                if ("地图上的点".equals(fromText)) { // point picked on map, show hint instead
                    fromWhereTextView.setHint("请输入起点地址");
                }
                if ("地图上的点".equals(goText)) {
                    goWhereTextView.setHint("请输入终点地址");
                }
                // Any start text other than the map-point marker is shown, including "我的位置", which
                // the asynchronous reverse geocode below later replaces with a street address.
                if (!"地图上的点".equals(fromText)) {
                    fromWhereTextView.setText(fromText);
                    this.fromText = fromText;
                }
                if ("我的位置".equals(fromText)) {
                    // The doubles are truncated to int, dropping any fractional part. Note that
                    // fillFromLocation takes longitude first.
                    int latInt = (int) args.getDouble("taxi_from_where_loc_lat");
                    int lngInt = (int) args.getDouble("taxi_from_where_loc_lng");
                    fillFromLocation(lngInt, latInt);
                }
                // The destination gets neither marker text; in those cases the field keeps the
                // value set earlier in initViews.
                if (!"地图上的点".equals(goText) && !"我的位置".equals(goText)) {
                    goWhereTextView.setText(goText);
                    this.goText = goText;
                }
            }

        }

    }

    /**
     * Builds the address by joining city, district, street and street_number with no separators,
     * and optString yields "" for missing keys. For example, city "X", district "Y" and no street
     * parts give "XY". A missing addr_detail, a JSON error or an error response leaves the field
     * unchanged.
     */
    public void fillFromLocation(int lon, int lat) {
        APIProxy.newSearch().reverseGeoCode(lon, lat, new NewSearchCallback() {

            @Override
            public void onSuccessResponce(SearchResponce response) {
                try {
                    JSONObject addr_detail = new JSONObject(response.json).optJSONObject("addr_detail");
                    if (addr_detail == null) {
                        return;
                    }
                    StringBuilder addrBuffer = new StringBuilder();
                    addrBuffer.append(addr_detail.optString("city"));
                    addrBuffer.append(addr_detail.optString("district"));
                    addrBuffer.append(addr_detail.optString("street"));
                    addrBuffer.append(addr_detail.optString("street_number"));
                    fromWhereTextView.setText(addrBuffer.toString());
                    fromText = addrBuffer.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponce(SearchResponce errorResponse) {
            }

        });
    }

    /**
     * A null argument falls back to the static pending bundle. With no bundle at all, the start
     * text is reset to the cached geocoded address.
     */
    private void applySugBundle(Bundle sugBundle) {
        if (sugBundle == null) {
            sugBundle = getSugBundle();
        }
        if (null != sugBundle) {
            String sugName = sugBundle.getString("sug_name");
            // A missing name is treated as empty so the length check below cannot fail on null.
            if (sugName == null) {
                sugName = "";
            }

            String sugWhere = sugBundle.getString("sug_where");
            if ("sug_from_where".equals(sugWhere)) {
                // An empty name for the start field keeps the current fromText, while for the
                // destination an empty name clears goText.
                if (sugName.length() == 0) {
                    sugName = fromText;
                }
                fromText = sugName;
            } else if ("sug_go_where".equals(sugWhere)) {
                goText = sugName;
            }
        } else {
            fromText = TaxiUserInfo.getInstance().getAddressForGeo();
        }
        fromWhereTextView.setText(fromText);
        goWhereTextView.setText(goText);
    }

    /**
     * Mode 0 sends the bduss value as the token and an empty phone. Any other mode sends the
     * user's phone, falling back to the one saved in TaxiPrefs when TaxiUserInfo has none. With no
     * TaxiUserInfo instance nothing is sent and the button stays as the caller left it.
     */
    private void submitOrder(int mode, boolean verifyed) {
        AsyncHttpClient asyncHttpClient;
        TaxiUserInfo taxiuser = TaxiUserInfo.getInstance();
        if (taxiuser != null) {
            String lng = "" + taxiuser.getMocLng();
            String lat = "" + taxiuser.getMocLat();
            String cityId = taxiuser.getCityId();
            String type = "1";
            String start = fromWhereTextView.getText().toString();
            String end = goWhereTextView.getText().toString();
            // Rejects a field whose text is the literal word "null" in any case, re-enabling the
            // button so the user can correct it.
            if ("null".equalsIgnoreCase(end) || "null".equalsIgnoreCase(start)) {
                APIProxy.res().toast(R.string.taxi_textinput_error);
                submitButton.setEnabled(true);
            } else {
                String phone = "";
                String smsKey = "";

                // 如果是Bduss请求发单接口，就需要清空手机号
                if (mode == 0) {
                    smsKey = taxiuser.getBduss();
                } else {
                    phone = taxiuser.getUserTel();
                    if (TextUtils.isEmpty(phone)) {
                        phone = TaxiPrefs.getPhoneNum(getActivity());
                    }
                }
                // The destination is recorded in TaxiUserInfo before the request is sent, whatever
                // its outcome.
                TaxiUserInfo.getInstance().setEndAddr(end);
                int addprice = this.addPrice;

                asyncHttpClient = sendOrder(lng, lat, cityId, type, start, end, phone, addprice, smsKey, orderCallback);
                // The button stays disabled while a request is in flight; if createOrder returns
                // no client, no request is running and the button is enabled again.
                submitButton.setEnabled(asyncHttpClient == null);

                // The cancelable progress dialog appears only for unverified logins. Cancelling it
                // aborts this page's requests and re-enables the button, but only while the page
                // is still attached to an activity.
                if (!verifyed && asyncHttpClient != null) {
                    showProgressCancelable(R.string.taxi_loading_sending, new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (getActivity() != null) {
                                asyncHttpClient.cancelRequests(getActivity(), true);
                                submitButton.setEnabled(true);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The stored phone is cleared in both TaxiPrefs and TaxiUserInfo before submitOrder runs in
     * mode 0. Afterwards, if the service-enabled flag is set, user info is refreshed with 0 and
     * the flag is cleared, so the refresh happens once.
     */
    private void submitOrderByBduss(boolean verifyed) {
        // 如果是百度账号登录发单，就需要清空手机号
        if (getActivity() != null) {
            TaxiPrefs.setPhoneNum(getActivity(), "");
            TaxiUserInfo.getInstance().setUserTel("");
        }
        submitOrder(0, verifyed);
        if (TaxiUserInfo.getInstance().isServiceEnabled()) {
            TaxiApi.getInstance().refreshUserInfo(0);
            TaxiUserInfo.getInstance().setServiceEnabled(false);
        }
    }

    /**
     * Same sequence as submitOrderByBduss without clearing the phone, refreshing user info with 1.
     */
    private void submitOrderByPhone(boolean verifyed) {
        submitOrder(1, verifyed);
        if (TaxiUserInfo.getInstance().isServiceEnabled()) {
            TaxiApi.getInstance().refreshUserInfo(1);
            TaxiUserInfo.getInstance().setServiceEnabled(false);
        }
    }

    /**
     * Skips null texts and routes already stored with the same start and end, so the history holds
     * no exact duplicates.
     */
    public static void saveRoute(String startNode, String endNode, Activity act) {
        if (null == startNode || null == endNode) {
            return;
        }
        RouteNodes routeNodes = new RouteNodes();
        routeNodes.setStartNode(startNode);
        routeNodes.setEndNode(endNode);
        if (!isDuplicateHistory(routeNodes, act)) {
            saveHistory(routeNodes, act);
        }
    }

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
            case R.id.taxi_inputtext_back_imageview: {
                APIProxy.navi().goBack();
            }
                break;
            case R.id.taxi_from_where_textview: {
                // The same bundle is stored statically and passed as the navigation argument, so
                // applyLaunchArguments can read it after the suggestion page returns.
                Bundle bundle = new Bundle();
                bundle.putString("sug_where", "sug_from_where");
                bundle.putString("sug_where_text", fromText);
                setSugBundle(bundle);
                APIProxy.navi().navigateTo(TextInputSugPage.class, bundle);
            }
                break;
            case R.id.taxi_go_where_textview: {
                Bundle bundle = new Bundle();
                bundle.putString("sug_where", "sug_go_where");
                bundle.putString("sug_where_text", goText);
                setSugBundle(bundle);
                APIProxy.navi().navigateTo(TextInputSugPage.class, bundle);
            }
                break;
            case R.id.taxi_submit_textorder_button: {
                // Disabling first blocks a second tap. The route is saved before login, so it
                // stays in history even if login or the order fails.
                submitButton.setEnabled(false);
                String start = fromWhereTextView.getText().toString();
                String end = goWhereTextView.getText().toString();

                saveRoute(start, end, getActivity());

                LoginManager.getInstance().login(TextInputPage.this, null, new LoginManager.LoginCallback() {

                    @Override
                    public void onResult(int type, boolean verifyed) {
                        // Login type 1 submits with the bduss value and type 2 with the phone
                        // number; other types send nothing.
                        if (type == 1) {
                            submitOrderByBduss(verifyed);
                        } else if (type == 2) {
                            submitOrderByPhone(verifyed);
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

    TripCallback<SuccessInfo> orderCallback = new TripCallback<SuccessInfo>() {

        @Override
        public void onResult(SuccessInfo successInfo) {
            // On success the order id and limit are stored and the UI state is set to 4; the page
            // goes back only if its view still exists.
            dismissProgressDialog();
            TaxiUserInfo taxiUser = TaxiUserInfo.getInstance();
            taxiUser.setOrderId(successInfo.getOrderId());
            taxiUser.setLimit(successInfo.getLimit());
            submitButton.setEnabled(true);
            taxiUser.setUserUiState(4);
            if (rootLayout != null) {
                APIProxy.navi().goBack();
            }
        }

        @Override
        public void onStatusCode(int status) {
            if (rootLayout != null) {
                dismissProgressDialog();
                submitButton.setEnabled(true);

                // -1001 reports an expired bduss session, and -1002 starts phone binding unless a
                // retry was flagged. Every other status shows the generic server error toast.
                if (status == -1001) {
                    APIProxy.res().toast(getResources().getString(R.string.bduss_timeout));
                } else if (status == -1002) {
                    if (verifyRetried) {
                        verifyRetried = false;
                    } else {
                        verifyRequired = true;
                        TaxiApi.getInstance().bindPhone();
                    }

                } else {
                    APIProxy.res().toast(getResources().getString(R.string.taxi_server_error_tip));
                }
            }
        }

        @Override
        public void onCheatOrder(int status, CheatInfo cheatInfo) {
            if (rootLayout != null) {
                dismissProgressDialog();
                submitButton.setEnabled(true);
                ServerError.dispatchCheatError(status, cheatCallback, cheatInfo);
            }
        }

        @Override
        public void onRepeatedOrder(int errorCode, RepeatedOrderInfo repeatedOrderInfo) {
            if (rootLayout != null) {
                dismissProgressDialog();
                submitButton.setEnabled(true);
                if (repeatedOrderInfo != null) {
                    TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
                    // The previous order's last status 1 maps to UI state 4 and 2 to UI state 16;
                    // any other value leaves the state as it is, but the page still goes back.
                    switch (repeatedOrderInfo.getLastStatus()) {
                    case 1:
                        userInfo.setUserUiState(4);
                        break;
                    case 2:
                        userInfo.setUserUiState(16);
                        break;
                    default:
                        break;
                    }
                    APIProxy.navi().goBack();
                }
            }

        }

    };

    /**
     * Both cases show the same tip dialog and differ only in what its button does: a ban just goes
     * back, while a warning first sets UI state 4 and goes back only while the view exists.
     */
    private TaxiOrderListener cheatCallback = new TaxiOrderListener() {

        @Override
        public void onBanned(CheatInfo cheatInfo) {
            OnClickListener l = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    APIProxy.navi().goBack();
                }
            };
            showCheatDialog(cheatInfo, l);
        }

        @Override
        public void onWarned(CheatInfo cheatInfo) {
            OnClickListener l = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    TaxiUserInfo.getInstance().setUserUiState(4);
                    if (rootLayout != null) {
                        APIProxy.navi().goBack();
                    }
                }
            };
            showCheatDialog(cheatInfo, l);
        }
    };

    /**
     * Thin wrapper over TaxiApi.createOrder. submitOrder passes its smsKey as bdussOrPhone, which
     * is the bduss value in mode 0 and empty otherwise.
     */
    private AsyncHttpClient sendOrder(String lng, String lat, String cityId, String inputType, String startAddr,
            String endAddr, String phone, int addprice, String bdussOrPhone, TripCallback<SuccessInfo> handleData) {
        return TaxiApi.getInstance().createOrder(lng, lat, cityId, inputType, startAddr, endAddr, phone, addprice,
                bdussOrPhone, handleData);
    }

    private void showCheatDialog(CheatInfo cheatInfo, OnClickListener l) {
        TaxiBanedTipDialog.showBanedTip(getActivity(), cheatInfo, l);
    }

    /**
     * Clears every key in "line_history", including the stored count, so loadHistory returns null
     * afterwards. commit writes the change synchronously.
     */
    private void clearHistory() {
        SharedPreferences sp = getActivity().getSharedPreferences("line_history", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
        historyListView.setVisibility(View.GONE);
        historyAdapter.setHistory(null);
    }

    /**
     * Shows routes newest first as given by setHistory; the footer is added to the ListView
     * separately and is not counted here.
     */
    private class HistoryAdapter extends BaseAdapter {
        private Context context;
        private List<RouteNodes> items = null;

        public HistoryAdapter(Context context) {
            super();
            this.context = context;
        }

        /**
         * Updates the footer label to match: the no-history text for null or empty input,
         * otherwise the clear-history text. notifyDataSetChanged then redraws the rows.
         */
        private void setHistory(List<RouteNodes> items) {
            if (historyFooterView != null) {
                TextView clearText = (TextView) historyFooterView.findViewById(R.id.clear_serarch_history_textview);
                if (items == null || items.size() == 0) {
                    clearText.setText(R.string.taxi_no_history);
                } else {
                    clearText.setText(R.string.taxi_clear_history);
                }
            }
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if (convertView != null && convertView.getTag() != null) {
                Object obj = convertView.getTag();

                if (obj instanceof ViewHolder) {
                    holder = (ViewHolder) obj;
                } else {
                    // A recycled view whose tag is not a ViewHolder is returned unchanged and is
                    // not refilled.
                    return convertView;
                }
            } else {
                convertView = APIProxy.res().inflate(R.layout.new_taxi_textinput_history_listview_item, null);
                holder = new ViewHolder();
                holder.historyTextView = (TextView) convertView.findViewById(R.id.taxi_textinput_history_textview);
                convertView.setTag(holder);
            }

            if (items != null) {

                final RouteNodes node = items.get(position);
                SpannableStringBuilder string = new SpannableStringBuilder();
                String startNode = node.getStartNode();
                String endNode = node.getEndNode();
                startNode = startNode == null ? "" : startNode;
                endNode = endNode == null ? "" : endNode;
                // The "[->]" characters are placeholders that the image span draws over. For
                // example, start "A" gives "A " with length 2, so the span covers indices 2 to 6,
                // followed by " " and the end text.
                string.append(startNode).append(" ");
                int start = string.length();
                string.append("[->]");
                int end = string.length();
                string.append(" ").append(endNode);
                ImageSpan imageSpan = new ImageSpan(getActivity(), R.drawable.taxi_textinput_history_arrow,
                        ImageSpan.ALIGN_BASELINE);
                string.setSpan(imageSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                holder.historyTextView.setText(string);
            }

            return convertView;
        }

        private class ViewHolder {
            public TextView historyTextView;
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
        DebugLog.logDebug("taxidev", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Nulling rootLayout is what the callbacks check to skip UI work after the view is gone, and
     * clearing the static bundle keeps a stale suggestion from filling the next page.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootLayout = null;
        setSugBundle(null);
    }

    /**
     * Stores up to five routes under keys start_end_node1..5 as "start?end", with
     * start_end_node_index holding how many are used. Below five, the index is incremented and the
     * route is written under the new key.
     */
    public static void saveHistory(RouteNodes nodes, Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("line_history", Context.MODE_PRIVATE);
        int startEndNodeIndex = sharedPreferences.getInt("start_end_node_index", 0);

        // When full, each entry is shifted down one slot and the new route goes into slot 5.
        // Reading the old list newest first gives list[3]=old slot 2 into slot 1, list[2] into
        // slot 2, list[1] into slot 3 and list[0]=old slot 5 into slot 4, so old slot 1 is
        // dropped.
        if (startEndNodeIndex == 5) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("start_end_node5", (nodes.getStartNode() + "?" + nodes.getEndNode()));
            // Changes in the editor are not visible until commit, so this still reads the five old
            // entries.
            ArrayList<RouteNodes> list = loadHistory(activity);
            for (int i = 1; i <= 4; i++) {
                editor.putString("start_end_node" + i, (list.get(4 - i).getStartNode() + "?" + list.get(4 - i)
                        .getEndNode()));
            }
            editor.commit();
        } else {
            startEndNodeIndex += 1;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("start_end_node_index", startEndNodeIndex);
            editor.putString("start_end_node" + startEndNodeIndex, (nodes.getStartNode() + "?" + nodes.getEndNode()));
            editor.commit();
        }
    }

    /**
     * Returns null when the count is 0, otherwise the stored routes with keys missing from
     * preferences skipped.
     */
    private static ArrayList<RouteNodes> loadHistory(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("line_history", Context.MODE_PRIVATE);
        int startEndNodeIndex = sharedPreferences.getInt("start_end_node_index", 0);
        ArrayList<RouteNodes> list;

        if (startEndNodeIndex == 0) {
            list = null;
        } else {
            list = new ArrayList<RouteNodes>();
            for (int i = 1; i <= startEndNodeIndex; i++) {
                String startEndNode = sharedPreferences.getString("start_end_node" + i, null);
                if (startEndNode != null) {
                    // Splits at the first '?', the separator written by saveHistory.
                    int index = startEndNode.indexOf("?");
                    String startNode = startEndNode.substring(0, index);
                    String endNode = startEndNode.substring(index + 1, startEndNode.length());
                    RouteNodes routeNodes = new RouteNodes();
                    routeNodes.setStartNode(startNode);
                    routeNodes.setEndNode(endNode);
                    // Inserting at the front reverses the storage order. For example, with a count
                    // of 3, slots 1, 2 and 3 become [slot3, slot2, slot1], newest first.
                    list.add(0, routeNodes);
                }
            }
        }
        return list;
    }

    /**
     * A route counts as a duplicate only when both its start and end exactly match a stored entry,
     * and only the stored entries (at most five) are checked.
     */
    private static boolean isDuplicateHistory(RouteNodes nodes, Activity activity) {
        ArrayList<RouteNodes> list = loadHistory(activity);
        if (null != list) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getStartNode().equals(nodes.getStartNode())
                        && list.get(i).getEndNode().equals(nodes.getEndNode())) {
                    return true;
                }

            }
            return false;
        } else {
            return false;
        }
    }
}
