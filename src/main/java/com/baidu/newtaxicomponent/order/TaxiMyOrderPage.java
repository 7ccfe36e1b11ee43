/*
 * Shows the user's taxi order history as a paged list and opens a detail page when an order is
 * tapped. When the view is created, the page checks the network, resets the page counter and
 * requests page 0. Each OrderListResponseHandler appends the returned items to the shared
 * orderItems list, updates the total-count header and tells the adapter whether more pages remain.
 * loadMoreOrders advances pageNum before sending so the new handler records that page, and a
 * refused send or a failed response rolls the counter back. View updates are skipped once
 * onDestroyView has cleared rootView.
 */
package com.baidu.newtaxicomponent.order;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.http.JsonResponseHandler;
import com.baidu.newtaxicomponent.http.RequestParams;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.models.MyOrderInfo;
import com.baidu.newtaxicomponent.models.MyOrderInfo.MyOrderItem;
import com.baidu.newtaxicomponent.models.ServerError;
import com.baidu.newtaxicomponent.network.ApiUrls;
import com.baidu.newtaxicomponent.network.RequestFactory;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.order.TaxiMyOrderDetailPage.PageState;
import com.baidu.newtaxicomponent.order.adapter.TaxiMyOrderListAdapter;
import com.baidu.newtaxicomponent.taxitip.ToastUtil;
import com.baidu.newtaxicomponent.taximain.TaxiPage;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiMyOrderPage extends TaxiBasePage {
    private View rootView;
    private ListView orderListView;
    private TaxiMyOrderListAdapter orderListAdapter;
    private TextView netErrorTextView;
    private TextView noOrderTextView;
    private TextView totalNumTextView;
    private View listContainer;
    private View loadingFooterView;
    /**
     * Holds the items of every page loaded so far, in arrival order; the adapter is always given
     * this whole list, and tap positions index into it.
     */
    List<MyOrderItem> orderItems = null;
    /**
     * Zero-based index of the most recently requested page; each response handler reads it once,
     * when the handler is constructed.
     */
    public int pageNum = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = APIProxy.res().inflate(R.layout.new_taxi_myorder_page, null);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        loadOrders();
        // Created after loadOrders has issued the first request; each successful response appends
        // to this list rather than replacing it.
        orderItems = new ArrayList<MyOrderInfo.MyOrderItem>();
    }

    private void initViews() {
        netErrorTextView = (TextView) rootView.findViewById(R.id.taxi_setting_myorder_neterror_textview);
        noOrderTextView = (TextView) rootView.findViewById(R.id.taxi_setting_myorder_noorder_textview);
        listContainer = rootView.findViewById(R.id.taxi_setting_myorder_list_container);
        orderListView = (ListView) listContainer.findViewById(R.id.taxi_setting_myorder_listview);
        final View headerView = APIProxy.res().inflate(R.layout.new_taxi_setting_myoder_listview_header);
        totalNumTextView = (TextView) headerView.findViewById(R.id.taxi_setting_myorder_totalnum_textview);
        // The header takes list position 0, which is why the click handler subtracts one.
        orderListView.addHeaderView(headerView);
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long l) {
                // Turns the ListView position into an index into orderItems: the first order row
                // is position 1 and becomes "0", while the header gives "-1" and the footer gives
                // the list size, both of which onOrderClick rejects.
                onOrderClick(String.format("%s", position - 1));
            }
        });
        loadingFooterView = LayoutInflater.from(getActivity()).cloneInContext(getActivity()).inflate(R.layout.new_taxi_footerview_loading, null);
        ((TextView) loadingFooterView.findViewById(
                R.id.taxi_loadingdialog_message_textview)).setText(
                        R.string.taxi_pullup_getmore);
        orderListView.addFooterView(loadingFooterView);
        // The footer starts with its spinner and message hidden; showLoading and showNoMore switch
        // them on later.
        final View footerViewprogessbar = loadingFooterView.findViewById(R.id.taxi_loading_progressbar);
        footerViewprogessbar.setVisibility(View.GONE);
        final View footerViewMessage = loadingFooterView.findViewById(R.id.taxi_loadingdialog_message_textview);
        footerViewMessage.setVisibility(View.GONE);
        orderListAdapter = new TaxiMyOrderListAdapter(getActivity(), this);
        orderListView.setAdapter(orderListAdapter);

        final ImageView backImageView = (ImageView) rootView.findViewById(R.id.taxi_myorder_back_imageview);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                APIProxy.navi().goBack();
            }
        });
    }

    private void loadOrders() {
        TaxiPage.getAppContext();
        // Without a network no request is sent and only the error text is shown, so orderItems
        // stays empty.
        if (!APIProxy.sys().isNetworkAvailable()) {
            showNetError();
        } else {
            // A fresh load always starts from page 0 and is the only request that shows the
            // blocking progress dialog.
            pageNum = 0;
            requestOrders(pageNum, new OrderListResponseHandler(), true);
        }
    }

    private void showNetError() {
        // rootView is null after onDestroyView, so this check skips view changes once the view is
        // gone.
        if (rootView != null) {
            netErrorTextView.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
        }
    }

    private void updateTotalNum(final int totalNum) {
        if (rootView != null) {
            // A zero total shows the empty-list text and hides the footer hints; any other total
            // hides that text.
            if (totalNum == 0) {
                setNoOrderVisible(true);
            } else {
                setNoOrderVisible(false);
            }
            final String myorderNum = APIProxy.res().getString(R.string.taxi_myorder);
            // The header reads the localized label, a space and the count, so twelve orders give
            // the label followed by " 12".
            totalNumTextView.setText(new StringBuilder(String.valueOf(myorderNum)).append(" ").append(totalNum).toString());
            netErrorTextView.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    private void setNoOrderVisible(final boolean visible) {
        if (visible) {
            noOrderTextView.setVisibility(View.VISIBLE);
            // Hides the footer's spinner and message so no load-more hint appears under an empty
            // list.
            final View footerViewprogessbar = loadingFooterView.findViewById(R.id.taxi_loading_progressbar);
            footerViewprogessbar.setVisibility(View.GONE);
            final TextView footerViewMessage = (TextView) loadingFooterView.findViewById(R.id.taxi_loadingdialog_message_textview);
            footerViewMessage.setVisibility(View.GONE);
        } else {
            noOrderTextView.setVisibility(View.GONE);
        }
    }

    private void showOrderList(final List<MyOrderItem> orderItems) {
        if (rootView != null) {
            netErrorTextView.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
            // Always passes the full accumulated list, not just the latest page.
            orderListAdapter.setOrderItems(orderItems);
        }
    }

    private List<MyOrderItem> getOrderItems() {
        return orderItems;
    }

    private void addOrderItems(final List<MyOrderItem> orderItems) {
        this.orderItems.addAll(orderItems);
    }

    private void handleOrderInfo(final MyOrderInfo myOrderInfo) {
        final int totalNum = myOrderInfo.getTotalNum();
        final List<MyOrderItem> myOrderItemList = myOrderInfo.getOrderInfoList();
        // Items are appended before the rootView check, so the data still grows when no view is
        // updated.
        addOrderItems(myOrderItemList);
        if (rootView != null) {
            updateTotalNum(totalNum);
            showOrderList(getOrderItems());
            // More pages are offered only when the server total exceeds the loaded count and is at
            // least 10: a total of 25 with 10 loaded gives notifyHaveMore, and a total of 8 with 5
            // loaded gives notifyNoMore.
            if (totalNum > getOrderItems().size() && totalNum >= 10) {
                orderListAdapter.notifyHaveMore();
            } else {
                orderListAdapter.notifyNoMore();
            }
        }
    }

    private boolean requestOrders(int pageNum, JsonResponseHandler jsonHttpResponseHandler, boolean loadingDialog) {//根据账号进行请求
        TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
        String phoneNum = userInfo.getUserTel();
        String cookie = userInfo.getBduss();
        // Exactly one credential is sent. With no phone number stored in prefs, the BDUSS cookie
        // is sent and the phone is blanked; otherwise the phone (taken from TaxiUserInfo, not from
        // prefs) is sent and the cookie is blanked.
        if (TextUtils.isEmpty(TaxiPrefs.getPhoneNum(getActivity()))) {
            DebugLog.logDebug("taxidev", "MyOrder:bduss");
            phoneNum = "";
        } else {
            DebugLog.logDebug("taxidev", "MyOrder:phone");
            cookie = "";
        }
        return requestOrdersWithAccount(phoneNum, cookie, pageNum, jsonHttpResponseHandler, loadingDialog);
    }

    private boolean requestOrdersWithAccount(String phoneNum, String cookie, int pageNum, JsonResponseHandler jsonHttpResponseHandler, boolean loadingDialog) {
        // The page index goes out as a decimal string, so page 2 becomes "2".
        RequestParams orderRequestParams = RequestFactory.userPageParams(phoneNum, cookie, new StringBuilder(String.valueOf(pageNum)).toString());
        String orderUrl = ApiUrls.getMyOrderUrl();
        // False means the request was not sent; the progress dialog then stays hidden, and the
        // caller gets false back.
        boolean needShowDialog = TaxiApi.getInstance().sendRequestIfOnline(orderUrl, orderRequestParams, jsonHttpResponseHandler);
        if (needShowDialog && loadingDialog) {
            showProgress(R.string.taxi_loading_myoder);
        }
        return needShowDialog;
    }

    public boolean loadMoreOrders() {
        DebugLog.logError("orderdev", "call getMoreMyOder");
        // Incremented before the handler is built so that the handler's requestPage records the
        // page being fetched. For example, from 1 the request asks for page 2, and if the send is
        // refused pageNum goes back to 1.
        this.pageNum++;
        final boolean sent = requestOrders(this.pageNum, new OrderListResponseHandler(), false);
        if (!sent) {
            this.pageNum--;
        }
        return sent;
    }

    private void refreshAdapter() {
        if (rootView != null) {
            orderListAdapter.resetLoading();
        }
    }

    public void showNoMore() {
        if (rootView != null) {
            final TextView messageTextView;
            // Leaves the footer as a plain "no more" message with the spinner hidden.
            final View footViewProgess = loadingFooterView.findViewById(R.id.taxi_loading_progressbar);
            footViewProgess.setVisibility(View.GONE);
            messageTextView = (TextView) loadingFooterView.findViewById(R.id.taxi_loadingdialog_message_textview);
            messageTextView.setText(R.string.taxi_pullup_nomore);
            messageTextView.setVisibility(View.VISIBLE);
        }
    }

    public void showLoading() {
        if (rootView != null) {
            // Shows the spinner together with the get-more message while the next page loads.
            final View footViewProgess = loadingFooterView.findViewById(R.id.taxi_loading_progressbar);
            footViewProgess.setVisibility(View.VISIBLE);
            final TextView messageTextView = (TextView) loadingFooterView.findViewById(R.id.taxi_loadingdialog_message_textview);
            messageTextView.setText(R.string.taxi_pullup_getmore);
            messageTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null rootView is what every guarded method checks before touching views.
        this.rootView = null;
    }

    private void onOrderClick(final String tag) {
        Bundle arguments = new Bundle();
        int pos = 0;
        try {
            // A non-numeric tag leaves pos at 0.
            pos = Integer.parseInt(tag);
        } catch (Exception ex) {
            // ignore
        }

        // Rejects taps on the header (-1) and the footer (equal to size).
        if (pos < 0 || pos >= getOrderItems().size()) {
            return;
        }
        if (getOrderItems() == null || getOrderItems().get(pos) == null) {
            return;
        }
        MyOrderItem myOrderItem = getOrderItems().get(pos);
        if (myOrderItem != null) {
            // These driver, order, payment and taxi fields are copied for every order, whatever
            // page state is chosen below.
            arguments.putString("key_driver_name", myOrderItem.getDriverName());
            arguments.putString("key_order_id", myOrderItem.getOrderId());
            arguments.putInt("key_pay_status", myOrderItem.getPayStatus());
            arguments.putString("key_tel_number", myOrderItem.getDriverPhone());
            arguments.putInt("key_order_num", myOrderItem.getOrderNum());
            arguments.putString("key_taxi_company", myOrderItem.getTaxiCompany());
            arguments.putString("key_taxi_no", myOrderItem.getTaxiNo());
            arguments.putParcelable("key_pay_info", myOrderItem.getPayInfo());
            // the detail page state depends on order type, status and pay status
            if (myOrderItem.getOrderType() == 0) {
                // Type 0 with status 1 is closed state 3, carrying the item's not-get-on reason.
                if (myOrderItem.getStatus() == 1) { //订单关闭
                    PageState state = new PageState();
                    state.setStatus(3);
                    arguments.putParcelable("key_page_status", state);
                    arguments.putInt("key_order_closed_reason", myOrderItem.getNotGetonReason());
                } else if (myOrderItem.getStatus() == 2) {
                    if (myOrderItem.getPayStatus() == 1) {
                        PageState state = new PageState();
                        state.setStatus(0);
                        arguments.putParcelable("key_page_status", state);
                    } else if (myOrderItem.getPayStatus() == 2) {
                        PageState state = new PageState();
                        state.setStatus(1);
                        arguments.putParcelable("key_page_status", state);
                        arguments.putBoolean("key_has_rated", false);
                    }
                } else if (myOrderItem.getStatus() == 3) {
                    // Status 3 with pay status 3 is also closed state 3, with a fixed reason of
                    // -1. Any other pay status is state 1 marked rated, carrying the stored star
                    // level and rating text.
                    if (myOrderItem.getPayStatus() == 3) { //订单关闭
                        PageState state = new PageState();
                        state.setStatus(3);
                        arguments.putParcelable("key_page_status", state);
                        arguments.putInt("key_order_closed_reason", -1);
                    } else {
                        PageState state = new PageState();
                        state.setStatus(1);
                        arguments.putParcelable("key_page_status", state);
                        arguments.putBoolean("key_has_rated", true);
                        arguments.putInt("key_his_rate_star_level", myOrderItem.getHisRateStarLevel());
                        arguments.putString("key_his_rate_info", myOrderItem.getHisRateInfo());
                    }
                }
            } else if (myOrderItem.getOrderType() == 1) { //预约单
                // A reserveTimeout of 0 gives state 2 with the route ends and reserve time, and 1
                // gives state 0. Other values, like unmatched type or status combinations,
                // navigate without key_page_status.
                if (myOrderItem.getReserveTimeout() == 0) {
                    PageState state = new PageState();
                    state.setStatus(2);
                    arguments.putParcelable("key_page_status", state);
                    arguments.putString("key_start_addr", myOrderItem.getRouteStart());
                    arguments.putString("key_end_addr", myOrderItem.getRouteEnd());
                    arguments.putInt("key_reserve_time", myOrderItem.getReserveTime());
                } else if (myOrderItem.getReserveTimeout() == 1) {
                    PageState state = new PageState();
                    state.setStatus(0);
                    arguments.putParcelable("key_page_status", state);
                }
            }
            TaxiUtils.reportStat("9");
            APIProxy.navi().navigateTo(TaxiMyOrderDetailPage.class, arguments);
        }
    }

    /**
     * One instance is created per page request; it also implements ResultCallback so that a parsed
     * result goes through onResult.
     */
    private class OrderListResponseHandler extends JsonResponseHandler implements ResultCallback<MyOrderInfo> {
        /**
         * Captured at construction, so it holds the page this request asked for.
         */
        private final int requestPage = TaxiMyOrderPage.this.pageNum;

        private void restorePage() {
            // Undoes only this request's advance: page 0 is never rolled back, and if pageNum has
            // moved since, it is left alone. A failed page 2 sets pageNum to 1, so the next
            // loadMoreOrders asks for page 2 again.
            if (requestPage > 0 && TaxiMyOrderPage.this.pageNum == requestPage) {
                TaxiMyOrderPage.this.pageNum = requestPage - 1;
            }
        }

        @Override
        public void onStatusCode(final int statusCode) {
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            DebugLog.logError("taxidev", "refresh order:" + response);
            ServerError error = ServerError.fromJson(response);
            // A body that yields no ServerError, or a nonzero errno, is treated like a network
            // failure: page rolled back and an error toast shown.
            if (error == null) {
                restorePage();
                ToastUtil.showToastRes(getActivity(), R.string.taxi_load_myoder_error);
            } else if (error.getErrno() != 0) {
                restorePage();
                ToastUtil.showToastRes(getActivity(), R.string.taxi_load_myoder_error);
            } else {
                // Only errno 0 parses the order info and passes it on to be appended.
                final MyOrderInfo myOrderInfo = MyOrderInfo.createFromJson(response);
                onResult(myOrderInfo);
            }
        }

        @Override
        public void onFailure(final Throwable e, final JSONObject errorResponse) {
            restorePage();
            ToastUtil.showToastRes(getActivity(), R.string.taxi_load_myoder_error);
        }

        @Override
        public void onFailure(final Throwable e, final JSONArray errorResponse) {
            restorePage();
            ToastUtil.showToastRes(getActivity(), R.string.taxi_load_myoder_error);
        }

        @Override
        public void onFailure(final Throwable arg0, final String arg1) {
            restorePage();
            ToastUtil.showToastRes(getActivity(), R.string.taxi_load_myoder_error);
        }

        @Override
        public void onFinish() {
            // Resets the adapter's loading state and dismisses any progress dialog when the
            // request ends.
            refreshAdapter();
            dismissProgressDialog();
            super.onFinish();
        }

        @Override
        public void onResult(final MyOrderInfo myOrderInfo) {
            // A null result shows the empty-list text and leaves orderItems and the header
            // untouched.
            if (myOrderInfo == null) {
                TaxiMyOrderPage.this.setNoOrderVisible(true);
            } else {
                TaxiMyOrderPage.this.handleOrderInfo(myOrderInfo);
            }
        }

    }
}
