/*
 * Shows the user's taxi order history as a paged list that loads ten orders per request and
 * appends each page to orderItemList. loadOrders sends the first request with the id "-1".
 * OrderLoadHandler checks the server errno, parses a MyOrderInfo and hands it to handleOrderInfo,
 * which appends the items, updates the header count and sets the footer state. Binding the last
 * row in OrderListAdapter.getView requests the next page, using the id of the last loaded item.
 * Row taps open a detail page or a ready-go dialog whose choice is posted back to the server.
 * onDestroyView sets rootView to null, and most UI methods check it so that late callbacks skip
 * detached views.
 */
package com.baidu.taxicomponent.taxisetting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiBasePage;
import com.baidu.taxicomponent.TaxiPrefs;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.api.RequestParamFactory;
import com.baidu.taxicomponent.api.ResponseCallback;
import com.baidu.taxicomponent.api.TaxiApiClient;
import com.baidu.taxicomponent.api.TaxiUrls;
import com.baidu.taxicomponent.util.TaxiLog;
import com.baidu.taxicomponent.http.AsyncHttpClient;
import com.baidu.taxicomponent.http.JsonResponseHandler;
import com.baidu.taxicomponent.http.RequestParams;
import com.baidu.taxicomponent.model.MyOrderInfo;
import com.baidu.taxicomponent.model.ServerError;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.taxitip.ToastHelper;
import com.baidu.taxicomponent.taximain.TaxiPage;
import com.baidu.taxicomponent.taximain.TaxiProgressDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view fields are looked up once in initViews and shared by every later UI update. The loading
 * state lives partly here in the dialog field and partly in the adapter's loadingMore and noMore
 * flags.
 */
@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiMyOrderPage extends TaxiBasePage {

	private View rootView = null;
	private TextView networkErrorTextView;
	private TextView noOrderTextView;
	private View listContainer;
	private ListView listView;
	private TextView totalNumTextView;
	private OrderListAdapter adapter;
	private View footerView;
	/**
	 * The order whose ready-go choice is being submitted. It is set in the ready-go dialog's
	 * button listener, then read and cleared by orderCommentCallback.
	 */
	private MyOrderInfo.OrderItem pendingOrderItem;
	/**
	 * Holds every loaded order in arrival order. showOrderList passes this same reference to the
	 * adapter, so appending here and notifying is enough to show new rows.
	 */
	List<MyOrderInfo.OrderItem> orderItemList = null;
	TaxiProgressDialog progressDialog = null;
	/**
	 * dateFormat and date are reused by formatTime on every call instead of being created per row.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd  HH:mm:ss");
	Date date = new Date();
	/**
	 * formatTime applies this fixed zone, so fallback times print as GMT+8 whatever the device
	 * zone is.
	 */
	TimeZone timeZone = TimeZone.getTimeZone("GMT+8:00");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent. rootView stays non-null from here until onDestroyView, and that
		// is what the rootView checks elsewhere test.
		rootView = APIProxy.res().inflate(
				R.layout.taxi_myorder_page, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
		loadOrders();
		// addOrderItems calls addAll on this list, so it must exist before handleOrderInfo runs.
		orderItemList = new ArrayList<MyOrderInfo.OrderItem>();
	}

	private void initViews() {
		networkErrorTextView = (TextView) rootView
				.findViewById(R.id.taxi_setting_myorder_neterror_textview);
		noOrderTextView = (TextView) rootView.findViewById(R.id.taxi_setting_myorder_noorder_textview);
		listContainer = rootView
				.findViewById(R.id.taxi_setting_myorder_list_container);
		listView = (ListView) listContainer
				.findViewById(R.id.taxi_setting_myorder_listview);
		View headerView = APIProxy.res().inflate(
				R.layout.taxi_setting_myoder_listview_header);
		totalNumTextView = (TextView) headerView
				.findViewById(R.id.taxi_setting_myorder_totalnum_textview);
		// The header and footer are added before setAdapter, which older ListView versions
		// require. The header also shifts row positions by one.
		listView.addHeaderView(headerView);
		// Row clicks do nothing. Navigation goes through the listeners that getView sets on views
		// inside each row.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		footerView = LayoutInflater.from(getActivity())
				 .cloneInContext(getActivity())
				.inflate(R.layout.taxi_footerview_loading, null);
		TextView messageTextView = (TextView) footerView
				.findViewById(R.id.taxi_loadingdialog_message_textview);
		messageTextView.setText(R.string.taxi_pullup_getmore);

		// The footer starts with both its progress bar and its message hidden. After a page
		// arrives, handleOrderInfo reveals them through showLoadingFooter or showNoMoreFooter.
		listView.addFooterView(footerView);
		// 隐藏底部控件默认状态
		View hideFooterProgressbarView = footerView
				.findViewById(R.id.taxi_loading_progressbar);
		hideFooterProgressbarView.setVisibility(View.GONE);
		View hideFooterMessageTextView = footerView
				.findViewById(R.id.taxi_loadingdialog_message_textview);
		hideFooterMessageTextView.setVisibility(View.GONE);

		adapter = new OrderListAdapter(getActivity());
		listView.setAdapter(adapter);
		ImageView backImageView = (ImageView) rootView
				.findViewById(R.id.taxi_myorder_back_imageview);
		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				APIProxy.navi().goBack();
			}
		});
	}

	private void loadOrders() {
		TaxiPage.getAppContext();

		// When offline, nothing is requested: only the network error text shows and the list
		// container is hidden.
		if (!APIProxy.sys().isNetworkAvailable()) {
			showNetworkError();
		} else {
			// "-1" asks for the first page, the same value getLastOrderId returns when nothing is
			// loaded. Only this first load shows the blocking dialog.
			requestOrders("-1", new OrderLoadHandler(), true);
		}
	}

	private void showNetworkError() {
		if (rootView != null) {
			networkErrorTextView.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * A total of "0" shows the empty-list text and hides both footer parts. Any other value hides
	 * the empty text. The header always reads the label, a space and the total.
	 */
	private void showTotalNum(String totalNum) {
		if (rootView != null) {
			if("0".equals(totalNum)){
				noOrderTextView.setVisibility(View.VISIBLE);
				View hideFooterProgressbarView = footerView
						.findViewById(R.id.taxi_loading_progressbar);
				hideFooterProgressbarView.setVisibility(View.GONE);
				TextView messageTextView = (TextView) footerView
						.findViewById(R.id.taxi_loadingdialog_message_textview);
				messageTextView.setVisibility(View.GONE);
			}else{
				noOrderTextView.setVisibility(View.GONE);
			}

			String myorderNum = APIProxy.res().getString(R.string.taxi_myorder);
			totalNumTextView.setText(myorderNum + " " + totalNum);
			networkErrorTextView.setVisibility(View.GONE);
			listContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示列表数据
	 * @param orderItemList 订单数据
	 */
	private void showOrderList(List<MyOrderInfo.OrderItem> orderItemList) {
		if (rootView != null) {
			networkErrorTextView.setVisibility(View.GONE);
			listContainer.setVisibility(View.VISIBLE);
			adapter.setOrders(orderItemList);
		}
	}

	private List<MyOrderInfo.OrderItem> getOrderItemList() {

		return orderItemList;
	}

	private void addOrderItems(List<MyOrderInfo.OrderItem> myOrderItemList) {
		orderItemList.addAll(myOrderItemList);
	}

	/**
	 * Returns the paging cursor, which is the item id of the last loaded order. For example, with
	 * ten loaded orders it returns get(9).getItemId(). A null or empty list gives "-1".
	 */
	private String getLastOrderId() {
		String id;
		if (orderItemList == null) {
			id = "-1";
		} else {
			int size = orderItemList.size();

			if (size == 0) {
				id = "-1";
			} else {
				MyOrderInfo.OrderItem myOrderItem = orderItemList.get(size - 1);

				id = myOrderItem.getItemId();
			}
		}

		return id;
	}

	/**
	 * The header count is updated only when the response's maxId is "-1", that is, for the first
	 * page. An orderNum of 10 or more shows the loading footer. An orderNum from 0 to 9 sets
	 * noMore, so a second page of 7 stops further requests. A negative orderNum leaves the footer
	 * unchanged.
	 */
	private void handleOrderInfo(MyOrderInfo myOrderInfo) {
		int orderNum = myOrderInfo.getOrderNum();
		String totalNum = myOrderInfo.getTotalNum();
		String maxId = myOrderInfo.getMaxId();

		List<MyOrderInfo.OrderItem> myOrderItemList = myOrderInfo
				.getOrderInfoList();
		// Items are appended even after the view is destroyed, so the list keeps every page
		// received.
		addOrderItems(myOrderItemList);
		if (rootView != null) {
			if ("-1".equals(maxId)) {
				showTotalNum(totalNum);
			}
			showOrderList(getOrderItemList());
			if (orderNum < 10) {
				if (orderNum >= 0) {
					adapter.showNoMoreFooter();
				}
			} else {
				adapter.showLoadingFooter();
			}
		}
	}

	/**
	 * Sends either the phone or the bduss, never both. If the phone stored in TaxiPrefs is empty,
	 * the bduss from TaxiUserInfo is sent with an empty phone. Otherwise the TaxiUserInfo phone is
	 * sent with an empty bduss. The page size of 10 matches the threshold in handleOrderInfo.
	 */
	private boolean requestOrders(String maxId,
			JsonResponseHandler jsonHttpResponseHandler, boolean showDialog) {
		TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
		final String phone = userInfo.getUserTel();
		final String bduss = userInfo.getBduss();
		// tel 与 bduss 只传一个
		String finalPhone = "";
		String finalBduss = "";
		if (TextUtils.isEmpty(TaxiPrefs.getPhoneNum(TaxiMyOrderPage.this
				.getActivity()))) {
			finalPhone = "";
			finalBduss = bduss;
			TaxiLog.debug("taxidev", "MyOrder:bduss");
		} else {
			finalPhone = phone;
			finalBduss = "";
			TaxiLog.debug("taxidev", "MyOrder:phone");
		}
		return doRequestOrders(finalPhone, finalBduss,
				maxId, 10,
				jsonHttpResponseHandler, showDialog);
	}

	/**
	 * Returns whether sendRequestIfOnline sent the request. The dialog appears only when the
	 * request went out and showDialog is true. A false result lets the adapter's loadMore keep
	 * loadingMore false, so a later bind can try again.
	 */
	private boolean doRequestOrders(String phone, String bduss,
								 String maxId, int pageSize, JsonResponseHandler jsonHttpResponseHandler,
								 boolean showDialog) {
		RequestParams requestParams = RequestParamFactory.getPhoneAuthParams(
				phone, bduss, maxId, String.valueOf(pageSize));
		String url = TaxiUrls.getMyOrderUrl();
		boolean ret = TaxiApiClient.getInstance().sendRequestIfOnline(url,
				requestParams, jsonHttpResponseHandler);

		if (ret && showDialog) {
			showLoadingDialog(R.string.taxi_loading_myoder);
		}

		return ret;
	}

	/**
	 * Requests the page after the last loaded item without a dialog, so scrolling is not blocked.
	 */
	private boolean loadMoreOrders() {
		String id = getLastOrderId();
		return requestOrders(id, new OrderLoadHandler(), false);
	}

	/**
	 * Called from onFinish, so a finished request, whether it succeeded or failed, lets the next
	 * bind of the last row ask again.
	 */
	private void resetLoadMore() {
		if (rootView != null) {
			adapter.resetLoadMore();
		}
	}

	/**
	 * Shows the "no more" message without a progress bar.
	 */
	private void showNoMoreFooter() {
		if (rootView != null) {
			View footerProgressbarView = footerView
					.findViewById(R.id.taxi_loading_progressbar);
			footerProgressbarView.setVisibility(View.GONE);
			TextView messageTextView = (TextView) footerView
					.findViewById(R.id.taxi_loadingdialog_message_textview);
			messageTextView.setText(R.string.taxi_pullup_nomore);
			messageTextView.setVisibility(View.VISIBLE);
		}
	}

	private void showLoadingFooter() {
		if (rootView != null) {
			View footerProgressbarView = footerView
					.findViewById(R.id.taxi_loading_progressbar);
			footerProgressbarView.setVisibility(View.VISIBLE);
			TextView messageTextView = (TextView) footerView
					.findViewById(R.id.taxi_loadingdialog_message_textview);
			messageTextView.setText(R.string.taxi_pullup_getmore);
			messageTextView.setVisibility(View.VISIBLE);
		}
	}

	private void showLoadingDialog(int messageResId) {
		showLoadingDialog(messageResId, null);
	}

	/**
	 * dismissLoadingDialog runs first, so progressDialog is always null at the check below and
	 * only one dialog exists at a time. The dialog is cancellable only when a listener is given.
	 * The first-load dialog passes null and cannot be cancelled, while the send dialog can.
	 */
	private void showLoadingDialog(int messageResId,
			DialogInterface.OnCancelListener cancelListener) {
		dismissLoadingDialog();

		if (progressDialog == null) {

			progressDialog = new TaxiProgressDialog(
					getActivity());
			TaxiProgressDialog progressDialogEx = progressDialog;
			String message = getActivity().getString(messageResId);
			progressDialogEx.setMessage(message);
			progressDialogEx.setCancelable(cancelListener != null);
			progressDialogEx.setOnCancelListener(cancelListener);
			progressDialogEx.show();
		}
	}

	private void dismissLoadingDialog() {
		if (progressDialog != null) {
			// cancel() also runs the dialog's cancel listener, so closing a send dialog this way
			// also cancels that dialog's pending comment request. A dialog the user has cancelled
			// is cleared too, so showLoadingDialog builds a new one.
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Marks the view as gone, so request callbacks arriving later skip their UI work.
		rootView = null;
	}

	/**
	 * One instance is created per order request. A null ServerError or a nonzero errno shows an
	 * error toast. Errno 0 parses MyOrderInfo and passes it to the typed onSuccess. onFinish runs
	 * after either outcome.
	 */
	private class OrderLoadHandler extends JsonResponseHandler implements
			ResponseCallback<MyOrderInfo> {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {

			super.onSuccess(statusCode, headers, response);

			TaxiLog.error("taxidev", "refresh order:" + response);

			ServerError serverError = ServerError.createFromJson(response);
			if(serverError == null){
				ToastHelper.showToastRes(getActivity(),R.string.taxi_load_myoder_error);
			}else{
				if(serverError.getErrno() != 0){
					ToastHelper.showToastRes(getActivity(),R.string.taxi_load_myoder_error);
				}else{
					MyOrderInfo myOrderInfo = MyOrderInfo
							.createFromJSON(response);
					// Calls the ResponseCallback overload below, which checks for a null parse
					// result.
					onSuccess(myOrderInfo);
				}
			}

		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			ToastHelper.showToastRes(getActivity(),R.string.taxi_load_myoder_error);
		}

		@Override
		public void onFailure(Throwable e, JSONArray errorResponse) {
			ToastHelper.showToastRes(getActivity(),R.string.taxi_load_myoder_error);
		}

		@Override
		public void onFailure(Throwable e, String responseString) {
			ToastHelper.showToastRes(getActivity(),R.string.taxi_load_myoder_error);
		}

		@Override
		public void onFinish() {
			// Clears loadingMore and closes the dialog whatever the outcome. The failure overloads
			// only show the toast.
			resetLoadMore();
			dismissLoadingDialog();
			super.onFinish();
		}

		@Override
		public void onSuccess(MyOrderInfo myOrderInfo) {
			if(myOrderInfo == null){
				ToastHelper.showToastRes(getActivity(),R.string.taxi_load_myoder_error);
			}else{
				handleOrderInfo(myOrderInfo);
			}

		}

		@Override
		public void onError(int errorCode) {
		}

	}

	/**
	 * Converts epoch milliseconds to text in the fixed zone. For example, 0 formats as "1970-01-01
	 * 08:00:00", with two spaces as in the pattern.
	 */
	private String formatTime(long time) {
		dateFormat.setTimeZone(timeZone);
		date.setTime(time);
		String formatTime = dateFormat.format(date);
		return formatTime;
	}

	/**
	 * pos is the row position stored as a string in the row's tags. An unparsable value falls back
	 * to 0, and an out-of-range position does nothing. Reward and activity text come from the
	 * first pay entry, and only when the pay list is non-empty. The status texts are added only
	 * when they are non-empty. A control event is logged before navigating.
	 */
	private void openOrderDetail(String pos) {
		Bundle bundle = new Bundle();
		int position;
		try {
			position = Integer.parseInt(pos);
		} catch (Exception e) {
			position = 0;
		}
		if (position >= 0 && position < getOrderItemList().size()) {
			if (getOrderItemList() != null
					&& getOrderItemList().get(position) != null) {
				bundle.putString("key_driver_name",
						getOrderItemList().get(position).getDriverName());
				bundle.putString("key_order_id",
						getOrderItemList().get(position).getOrderId());
				if (getOrderItemList().get(position).getPayInfoList().size() != 0) {
					bundle.putString(
							"key_reward",
							getOrderItemList().get(position).getPayInfoList()
									.get(0).getReward());
					bundle.putString("key_activity_text", getOrderItemList()
							.get(position).getPayInfoList().get(0)
							.getActivityText());
				}
				if(!TextUtils.isEmpty(getOrderItemList().get(position).getOrderStatusText1())){
					bundle.putString("key_order_status_text1", getOrderItemList()
							.get(position).getOrderStatusText1());
				}
				if(!TextUtils.isEmpty(getOrderItemList().get(position).getOrderStatusText2())){
					bundle.putString("key_order_status_text2", getOrderItemList()
							.get(position).getOrderStatusText2());
				}
				bundle.putInt("key_pay_status", getOrderItemList()
						.get(position).getPayStatus());
				bundle.putString("key_tel_number",
						getOrderItemList().get(position).getDriverPhone());
				bundle.putInt("key_praise_num", getOrderItemList().get(position)
						.getPraiseNum());
				bundle.putInt("key_order_num", getOrderItemList().get(position)
						.getOrderNum());
				bundle.putString("key_taxi_company",
						getOrderItemList().get(position).getTaxiCompany());
				bundle.putString("key_taxi_no",
						getOrderItemList().get(position).getTaxiNo());

				TaxiHelper.addControlLog("MCTaxiSettingPG.taxi_order_detail_enter_clk");
				APIProxy.navi().navigateTo(TaxiMyOrderDetailPage.class, bundle);
			}
		}
	}

	/**
	 * Shares the page's order list by reference. loadingMore blocks duplicate page requests while
	 * one is in flight, and noMore stops requests once a short page arrives.
	 */
	private class OrderListAdapter extends BaseAdapter {
		private List<MyOrderInfo.OrderItem> orders = null;
		private Context context;
		private boolean loadingMore = false;
		private boolean noMore = false;

		public OrderListAdapter(Context context) {
			this.context = context;
		}

		/**
		 * The page passes the same list reference on every update, so notifyDataSetChanged is what
		 * makes appended rows appear.
		 */
		private void setOrders(List<MyOrderInfo.OrderItem> orders) {
			this.orders = orders;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return orders == null ? 0 : orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders == null ? null : orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The adapter position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is built when there is no recycled view or it has no tag. Click listeners
			// are attached once per inflated row. The per-bind tags set later carry the data those
			// listeners read.
			if (convertView == null || convertView.getTag() == null) {
				convertView = APIProxy.res().inflate(
						R.layout.taxi_setting_myorder_listview_item, null);
				viewHolder = new ViewHolder();
				viewHolder.driverInfoContainer = convertView
						.findViewById(R.id.taxi_setting_myorder_driverinfo_container);
				viewHolder.driverInfoTextView = (TextView) convertView
						.findViewById(R.id.taxi_setting_myorder_driverinfo_textview);
				viewHolder.reservationTextView = (TextView) convertView
						.findViewById(R.id.taxi_setting_myorder_reservation_textview);
				viewHolder.payTextView = (TextView) convertView
						.findViewById(R.id.taxi_setting_myorder_pay_textview);
				viewHolder.readyGoTextView = (TextView) convertView
						.findViewById(R.id.taxi_setting_myorder_readygo_textview);
				viewHolder.timeTextView = (TextView) convertView
						.findViewById(R.id.taxi_setting_myorder_time_textview);
				viewHolder.driverTelImageView = (ImageView) convertView
						.findViewById(R.id.taxi_setting_myorder_drivertel_imageview);

				viewHolder.readyGoTextView
						.setOnClickListener(orderClickListener);
				viewHolder.driverTelImageView
						.setOnClickListener(phoneClickListener);
				viewHolder.driverInfoContainer
						.setOnClickListener(phoneClickListener);

				convertView.setTag(viewHolder);
			} else {
				Object object = convertView.getTag();
				// A recycled view whose tag is not a ViewHolder is returned without binding.
				if (!(object instanceof ViewHolder)) {
					return convertView;
				}

				viewHolder = (ViewHolder) object;
			}

			if (orders != null) {
				MyOrderInfo.OrderItem myOrderItem = orders.get(position);
				if (myOrderItem != null) {

					String driverNameText = new StringBuilder()
							.append(myOrderItem.getDriverName()).append("  ")
							.append(myOrderItem.getTaxiNo()).toString();
					viewHolder.driverInfoTextView.setText(driverNameText);

					// createTime is multiplied to milliseconds for the formatTime fallback, but
					// the server's ready-made string is preferred.
					long time = myOrderItem.getCreateTime() * 1000L;
					String formatTime = myOrderItem.getCreateTimeStr();
					String text = APIProxy.res().getString(
							R.string.taxi_myorder_calltaxi_time);
					int colorId = R.color.taxi_ordercenter_service_time;

					// Visibilities are reset on every bind because recycled rows keep the state of
					// their previous order.
					viewHolder.readyGoTextView.setVisibility(View.GONE);
					viewHolder.reservationTextView.setVisibility(View.GONE);
					// A pay status of 1 shows the pay label.
					if (1 == myOrderItem
							.getPayStatus()) {
						viewHolder.payTextView.setVisibility(View.VISIBLE);
					} else {
						viewHolder.payTextView.setVisibility(View.GONE);
					}

					if(myOrderItem.isStatusReady()){
						viewHolder.readyGoTextView.setVisibility(View.VISIBLE);
						viewHolder.readyGoTextView.setText(R.string.taxi_ready_verify);
					}

					// Orders of this type show the reservation time, label and color instead. The
					// ready-go view shows only when isPaidAndStatusReady holds. Otherwise it is
					// hidden, which overrides the isStatusReady branch above, and the color
					// returns to the service color.
					if (myOrderItem.isTypeOneOrder()) {

						// 预约时间
						time = myOrderItem.getReserveTime() * 1000L;
						formatTime = myOrderItem.getReserveTimeStr();
						text = APIProxy.res().getString(
								R.string.taxi_reservation_time);
						colorId = R.color.taxi_ordercenter_reservation_time;

						viewHolder.reservationTextView
								.setVisibility(View.VISIBLE);
						if (myOrderItem.isPaidAndStatusReady()) {

							viewHolder.readyGoTextView
									.setVisibility(View.VISIBLE);
							viewHolder.readyGoTextView
									.setText(R.string.taxi_ready_go);
                            // Seconds since the epoch, cast to int, are passed to isExpired. An
                            // expired order shows the verify text instead of ready-go.
                            int currentTime = (int) (System.currentTimeMillis() / 1000);
							if(myOrderItem.isExpired(currentTime)){
								viewHolder.readyGoTextView.setText(R.string.taxi_ready_verify);
							}
						} else {
							viewHolder.readyGoTextView.setVisibility(View.GONE);
							colorId = R.color.taxi_ordercenter_service_time;
						}

					}
					// orderClickListener reads this tag to know which order the dialog is for.
					viewHolder.readyGoTextView.setTag(myOrderItem);

					// Falls back to local formatting when the server string is null or empty.
					if (formatTime == null || formatTime.length() == 0) {
						formatTime = formatTime(time);
					}

					int color = TaxiMyOrderPage.this.getActivity()
							.getResources().getColor(colorId);
					viewHolder.timeTextView.setTextColor(color);
					viewHolder.timeTextView.setText(text + "  " + formatTime);

					myOrderItem.getDriverPhone();
					// The position is stored as a string, and openOrderDetail parses it back.
					viewHolder.driverTelImageView
							.setTag(String.format("%s", position));
					viewHolder.driverInfoContainer
							.setTag(String.format("%s", position));

					// Binding the last data row asks for the next page unless noMore is set.
					// loadingMore stops repeated binds of that row from sending duplicate requests
					// until onFinish clears it.
					if (position == getCount() - 1 && !noMore) {
						loadMore();
					}
				}
			}
			return convertView;
		}

		/**
		 * loadingMore is set only when the request was actually sent. When offline it stays false,
		 * so the next bind of the last row tries again.
		 */
		private void loadMore() {
			if (!loadingMore) {
				boolean success = loadMoreOrders();
				loadingMore = success ? true : false;
			}
		}

		public void resetLoadMore() {
			loadingMore = false;
		}

		/**
		 * Setting noMore stops getView from requesting further pages. showLoadingFooter clears it
		 * again.
		 */
		public void showNoMoreFooter() {
			noMore = true;
			TaxiMyOrderPage.this.showNoMoreFooter();
		}

		public void showLoadingFooter() {
			noMore = false;
			TaxiMyOrderPage.this.showLoadingFooter();
		}

		private class ViewHolder {
			public View driverInfoContainer;
			public TextView driverInfoTextView;
			public TextView reservationTextView;
			public TextView readyGoTextView;
			public TextView payTextView;
			public TextView timeTextView;
			public ImageView driverTelImageView;
		}

		private View.OnClickListener orderClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view != null && view.getTag() instanceof MyOrderInfo.OrderItem) {
					MyOrderInfo.OrderItem item = (MyOrderInfo.OrderItem) view.getTag();
					showReadyGoDialog(item);
				}
			}
		};

		private View.OnClickListener phoneClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view != null && view.getTag() instanceof String) {
					String pos = (String) view.getTag();
					openOrderDetail(pos);
				}
			}
		};

	}

	/**
	 * On success, the dialog is closed first. If the view is gone, it returns early and leaves
	 * pendingOrderItem set. Errno 0 sets the pending item's pay status to 4 and invalidates the
	 * adapter so the row rebinds. Any other errno shows a retry toast. An error response closes
	 * the dialog, shows a toast and clears the pending item.
	 */
	private ResponseCallback<ServerError> orderCommentCallback = new ResponseCallback<ServerError>() {

		@Override
		public void onError(int error) {
			dismissLoadingDialog();
			APIProxy.res().toast(R.string.taxi_network_error_retry);
			pendingOrderItem = null;

		}

		@Override
		public void onSuccess(ServerError serverError) {
			dismissLoadingDialog();
			if (rootView == null) {
				Log.i("TaxiMyOrderPage", "TaxMyOrder == null");
				return;
			}

			if (serverError == null) {
				APIProxy.res().toast(R.string.taxi_server_error);
			} else {
				int errno = serverError.getErrno();
				if (errno == 0) {
					if (pendingOrderItem != null) {
						pendingOrderItem.setPayStatus(4);
						adapter.notifyDataSetInvalidated();
					}
				}else{
					APIProxy.res().toast(R.string.taxi_network_error_retry);
				}
				pendingOrderItem = null;
			}
		}
	};

	/**
	 * Uses orderCommentCallback, which updates pendingOrderItem when the server reports success.
	 */
	private void submitOrderComment(final String orderId,
			final String verifyState) {

		submitOrderComment(orderId, verifyState, orderCommentCallback);
	}

	private void submitOrderComment(final String orderId,
			final String verifyState,
			ResponseCallback<ServerError> callback) {
		final AsyncHttpClient client = TaxiApiClient.getInstance()
				.submitOrderComment(
						orderId,
						verifyState, callback);
		// A non-null client means the request started. Cancelling the dialog cancels that client's
		// requests for the activity, provided the activity is still attached.
		if (client != null) {
			showLoadingDialog(R.string.taxi_loading_sending, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (getActivity() != null) {
						client.cancelRequests(getActivity(), true);
					}
				}
			});
		}
	}

	/**
	 * Each of the three dialog buttons posts a different verify state: "4", "5" or "6". Any button
	 * click sets pendingOrderItem, stops the dialog's polling and dismisses it, even when the id
	 * matches none of the three.
	 */
	private void showReadyGoDialog(final MyOrderInfo.OrderItem myOrderItem) {
		FragmentActivity activity = getActivity();
		if (activity != null && myOrderItem != null) {

			int reserationTime = myOrderItem.getReserveTime();
			final String orderId = myOrderItem.getOrderId();
			final TaxiFinishReadygoDialog dialog = new TaxiFinishReadygoDialog(activity);
			dialog.setReservationTime(reserationTime);
			dialog.show();

			// 按钮监听事件
			dialog.setButtonListeners(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TaxiUserInfo.getInstance();
					final int vId = v.getId();
					// Set before submitting, so that orderCommentCallback can update this order
					// when the response arrives.
					pendingOrderItem = myOrderItem;
					if (vId == R.id.taxi_finish_readygo_dialog_goton_button) {
						submitOrderComment(orderId, "4");
					} else if (vId == R.id.taxi_finish_readygo_dialog_driver_agreement_button) {
						submitOrderComment(orderId, "5");
					} else if (vId == R.id.taxi_finish_readygo_dialog_noneed_button) {
						submitOrderComment(orderId, "6");
					}
					dialog.stopPolling();
					dialog.dismiss();
				}
			});
		}
	}
}
