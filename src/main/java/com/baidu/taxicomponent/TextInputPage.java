/*
 * Lets the user choose a start and a destination as text, pick an optional add-price, and submit a
 * text taxi order. onCreateView builds the view through initViews, which wires the history list,
 * the add-price bar and the click handlers. It then fills the two address fields, first from the
 * static pending suggestion bundle and otherwise from the page arguments. Tapping either address
 * stores a new pending bundle and opens TextInputSugPage. Submitting either hands the route to the
 * phone-confirmation page or posts the order and records the route in a five-slot history kept in
 * the "line_history" SharedPreferences file.
 */
package com.baidu.taxicomponent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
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
import android.widget.Toast;

import com.baidu.mapframework.app.fpstack.PageHost;
import com.baidu.taxicomponent.model.OrderInfo;
import com.baidu.taxicomponent.net.DataCallback;
import com.baidu.taxicomponent.net.HttpClient;
import com.baidu.taxicomponent.views.TaxiPriceSelectBar;
import com.baidu.taxicomponent.views.TextinputHistroyAndSugListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host annotation names the activity class this page is shown in.
 */
@PageHost(activity="com.baidu.baidumaps.MapsActivity")
public class TextInputPage extends TaxiBasePage implements PageListener {
	/**
	 * These keys are read from and written to the pending suggestion bundle; KEY_SUG_WHERE holds
	 * either KEY_SUG_FROM_WHERE or KEY_SUG_GO_WHERE.
	 */
	public static final String KEY_SUG_NAME = "sug_name";
	public static final String KEY_SUG_WHERE = "sug_where";
	public static final String KEY_SUG_WHERE_TEXT = "sug_where_text";
	public static final String KEY_SUG_FROM_WHERE = "sug_from_where";
	public static final String KEY_SUG_GO_WHERE = "sug_go_where";
	public static final String KEY_SUG_BACKBUTTON_WHERE = "sug_backbutton_where";
	/**
	 * These two labels act as placeholders in the page arguments; applyArguments never copies
	 * either into an address field.
	 */
	public static final String MAP_POINT_LABEL = "地图上的点";
	public static final String MY_LOCATION_LABEL = "我的位置";
	public static final String TAG = "TextInputPage";

	/**
	 * This field is static, so it is shared by every instance of the page. A click stores it and
	 * applyArguments reads it, where it takes priority over the arguments; onDestroyView resets it
	 * to null.
	 */
	private static Bundle pendingSugBundle = null;
	private TextView fromWhereView;
	private TextView goWhereView;
	private Button submitButton;
	private ListView historyListView;
	private View historyFooterView;
	/**
	 * The start address defaults to the user's current address when the page object is
	 * constructed. It stays that way until the arguments, a suggestion bundle or a history row
	 * replaces it.
	 */
	private String fromWhereValue = UserInfo.getInstance().getCurrentAddress();
	private String goWhereValue = "";
	private String  routeStartText,routeEndText;
	/**
	 * This is the extra fare chosen in the add-price bar. It stays 0 until the bar reports a
	 * selection, and it is sent with the order or with the phone-confirmation bundle.
	 */
	private int addPrice = 0;
	
	/**
	 * 出发地点、目的地地址回调函数
	 */
	private DataCallback<String> fromWhereCallback = new DataCallback<String>() {
		@Override
		public void onSuccess(String data) {
			// The result is kept even when the view is gone; the text field is only touched while
			// rootView exists, since onDestroyView nulls it.
			routeStartText=data;
			if (rootView != null) {
				fromWhereView.setText(routeStartText);
			}
		}

		@Override
		public void onError(int errorID) {
		};
	};

	/**
	 * This mirrors fromWhereCallback for the destination field.
	 */
	private DataCallback<String> goWhereCallback = new DataCallback<String>() {
		@Override
		public void onSuccess(String data) {
			routeEndText=data;
			if (rootView != null) {
				goWhereView.setText(routeEndText);
			}
		}

		@Override
		public void onError(int errorID) {
		};
	};
	/**
	 * 显示的View对象
	 */
	private RelativeLayout rootView;
	/**
	 * progressDialog
	 */

	TaxiProgressDialog progressDialog;
	/**
	 * userInfoManager
	 */
	private UserInfo userManager =UserInfo.getInstance();

	/**
	 * This is the hand-off slot between this page and the suggestion page. It is static so the
	 * value survives the page being rebuilt.
	 */
	public static void setSugBundle(Bundle sugBundle) {
		pendingSugBundle = sugBundle;
	}

	public static Bundle getSugBundle() {
		return pendingSugBundle;
	}

	/**
	 * The layout is inflated only when rootView is null. initViews runs on every call so the
	 * fields and listeners always point at the current view.
	 */
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = (RelativeLayout) APIProxy.res().inflateLayout(
					R.layout.taxi_textinput, container, false);
		}

		initViews();

		return rootView;
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		// The view lookups must run before initHistoryList and applyArguments, because both write
		// to fromWhereView and goWhereView.
		ImageView backImageView = (ImageView) rootView
				.findViewById(R.id.taxi_inputtext_back_imageview);
		fromWhereView = (TextView) rootView
				.findViewById(R.id.taxi_from_where_textview);
		goWhereView = (TextView) rootView
				.findViewById(R.id.taxi_go_where_textview);
		submitButton = (Button) rootView
				.findViewById(R.id.taxi_submit_textorder_button);
		initHistoryList();
		initAddPrice();
		fromWhereView.setText(this.fromWhereValue);
		goWhereView.setText(this.goWhereValue);
		backImageView.setOnClickListener(clickListener);
		fromWhereView.setOnClickListener(clickListener);
		goWhereView.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);
		// This runs after the default texts are set, so a suggestion bundle or the arguments can
		// overwrite them. The submit button is enabled only when both fields end up non-empty.
		applyArguments();
		// 添加确认按钮添加状态
		if (fromWhereView.getText().toString().length() > 0 && goWhereView.getText().toString().length() > 0) {
			submitButton.setEnabled(true);
		} else {
			submitButton.setEnabled(false);
		}
	}

	/**
	 * 历史记录相关
	 */

	HistoryAdapter historyAdapter;
	private ArrayList<RouteHistoryItem> historyList = new ArrayList<RouteHistoryItem>();

	/**
	 * The footer row clears the history. A row click copies its start and end into the fields. The
	 * list is hidden when nothing is stored.
	 */
	private void initHistoryList() {
		historyListView = (ListView) rootView
				.findViewById(R.id.taxi_textinput_history_listview);
		historyFooterView = APIProxy.res().inflate(
				R.layout.taxi_history_sug_footer, null);
		// The footer is added before setAdapter so the ListView includes it.
		historyListView.addFooterView(historyFooterView);
		historyAdapter = new HistoryAdapter(getActivity());
		historyListView.setAdapter(historyAdapter);

		historyFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearHistory();
			}
		});
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer sits at position historyList.size(). The bounds check makes a footer
				// click fall through here without indexing the list.
				if (historyList == null || position >= historyList.size()) {
					return;
				}
				// A null start or end leaves that field and its value unchanged.
				RouteHistoryItem historyInfo = historyList.get(position);
				String start = historyInfo.getStart();
				String end = historyInfo.getEnd();
				if (fromWhereView != null && start != null) {
					fromWhereView.setText(start);
					fromWhereValue = start;
				}
				if (goWhereView != null && end != null) {
					goWhereView.setText(end);
					goWhereValue = end;
				}
				// 判断确认按钮是否可点击
				if (fromWhereView.getText().toString().length() > 0 && goWhereView.getText().toString().length() > 0) {
					// This only enables the button. A row click never disables it, because it can
					// only fill fields and never empty them.
					submitButton.setEnabled(true);
				}
			}

		});

		// loadHistory returns null when nothing has been saved. The null is passed on to the
		// adapter so the footer shows the no-history text.
		historyList = loadHistory(getActivity());
		if (historyList != null && historyList.size() > 0) {
			historyAdapter.setHistoryList(historyList);
			historyListView.setVisibility(View.VISIBLE);
		} else {
			historyAdapter.setHistoryList(null);
			historyListView.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化加价
	 */
	private void initAddPrice() {
		/*
		 * 更改加价相关样式
		 */
		if (rootView == null) {
			// Without a view there is nothing to style. The default addPrice of 0 then stays in
			// effect.
			return;
		}
		View addPriceLinerLayout = rootView
				.findViewById(R.id.taxi_addprice_linearlayout);
		UserInfo userInfo = UserInfo.getInstance();
		// When add-price is off, the whole section is hidden and addPrice is never changed from 0.
		boolean enableAddPrice = userInfo.isAddPriceEnabled();
		if (!enableAddPrice) {
			addPriceLinerLayout.setVisibility(View.GONE);
			return;
		} else {
			addPriceLinerLayout.setVisibility(View.VISIBLE);
			// Prices and labels come from UserInfo as two parallel sequences. The bar reports an
			// index into the labels, and that index is used to look up the price.
			final int[] addPrices = userInfo.getAddPrices();
			ArrayList<String> addPriceList = userInfo.getAddPriceLabels();
			TaxiPriceSelectBar.OnPriceSelectListener disSelBarOnClickInterface = new TaxiPriceSelectBar.OnPriceSelectListener() {
				@Override
				public void onSelect(int selectIndex) {
					// An index outside addPrices, or a missing price array, leaves the previous
					// addPrice in place. For example, with prices {0,5,10}, index 2 sets 10 and
					// index 3 is ignored.
					if (addPrices == null || selectIndex < 0
							|| selectIndex >= addPrices.length) {
						return;
					}
					addPrice = addPrices[selectIndex];
				}
			};

			LayoutInflater inflater = APIProxy.res().getInflater();

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			// The bar is inflated and centred inside the FrameLayout container, then added there.
			View view = inflater.inflate(R.layout.taxi_price_selectbar, null);
			try {
				((TaxiPriceSelectBar) view.findViewById(R.id.taxi_disSelectBar)).setPriceList(
						addPriceList, disSelBarOnClickInterface, 0);
				view.setLayoutParams(params);
				view.setFocusable(true);
				view.setVisibility(View.VISIBLE);
				FrameLayout addPriceContainer = (FrameLayout) rootView
						.findViewById(R.id.taxi_addprice_container);
				addPriceContainer.addView(view);
			} catch (ClassCastException e) {
				// If the inflated child is not a TaxiPriceSelectBar, the cast fails. The whole
				// add-price section is then hidden and a log entry is written.
				addPriceLinerLayout.setVisibility(View.GONE);
				APIProxy.common().addLog("Error.Taxi.AddPirceCast");
				e.printStackTrace();
			}

		}

	}

	/**
	 * 处理arguments参数
	 */
	private void applyArguments() {
		// A pending suggestion bundle wins. The arguments are used only when no bundle is pending.
		Bundle sugBundle = getSugBundle();
		if (sugBundle != null) {
			applySugBundle(sugBundle);
		} else {
			Bundle bundle = getArguments();
			// The bundle is read only when TaxiPage.hasLocationArguments approves it; otherwise
			// the fields keep the values initViews set.
			if (TaxiPage.hasLocationArguments(bundle)) {
				double fromWhereLatitude = bundle
						.getDouble("taxi_from_where_loc_lat");
				double fromWhereLongitude = bundle
						.getDouble("taxi_from_where_loc_lng");
				double goWhereLatitude = bundle
						.getDouble("taxi_go_where_loc_lat");
				double goWhereLongitude = bundle
						.getDouble("taxi_go_where_loc_lng");
				final String fromWhereText = bundle
						.getString("taxi_from_where_text");
				final String goWhereText = bundle
						.getString("taxi_go_where_text");
				// A map-point placeholder turns into an input hint instead of field text.
				if (MAP_POINT_LABEL.equals(fromWhereText)) {
					fromWhereView.setHint("请输入起点地址");
				}
				if (MAP_POINT_LABEL.equals(goWhereText)) {
					goWhereView.setHint("请输入终点地址");
				}

				// Only real addresses are copied into a field. For example, MY_LOCATION_LABEL as
				// the start leaves fromWhereValue at the current address.
				if (!MAP_POINT_LABEL.equals(fromWhereText)&& !MY_LOCATION_LABEL.equals(fromWhereText)) {
					fromWhereView.setText(fromWhereText);
					fromWhereValue = fromWhereText;
				}
				if (!MAP_POINT_LABEL.equals(goWhereText)&& !MY_LOCATION_LABEL.equals(goWhereText)) {
					goWhereView.setText(goWhereText);
					goWhereValue = goWhereText;
				}
			}
		}
	}

	/**
	 * 从sugBundle那的数据 优先于arguments
	 */
	private void applySugBundle(Bundle argBundle) {
		// A null argument falls back to the static pending bundle. If that is also null, the start
		// resets to the current address.
		final Bundle bundle;
		if (argBundle == null) {
			bundle = getSugBundle();
		} else {
			bundle = argBundle;
		}
		if (bundle != null) {
			String name = bundle.getString(KEY_SUG_NAME);
			// A missing name is treated as empty, so the length check below cannot hit null.
			name = name == null ? "" : name;
			String where = bundle.getString(KEY_SUG_WHERE);
			// 从出发地 sug过来
			if (KEY_SUG_FROM_WHERE.equals(where)) {
				// An empty name keeps the previous start.
				fromWhereValue = name.length() == 0 ? fromWhereValue : name;
			} else if (KEY_SUG_GO_WHERE.equals(where)) {
				// The destination takes the name even when it is empty. A go-where bundle with no
				// name therefore clears the destination.
				goWhereValue = name;
			}

		} else {
			fromWhereValue = UserInfo.getInstance().getCurrentAddress();
		}
		// Both fields are rewritten from the stored values, so the view always matches
		// fromWhereValue and goWhereValue afterwards.
		fromWhereView.setText(fromWhereValue);
		goWhereView.setText(goWhereValue);

	}

	/**
	 * One listener serves the back icon, both address fields and the submit button, dispatched by
	 * view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.taxi_inputtext_back_imageview:// 返回
				APIProxy.navi().back();
				break;
			case R.id.taxi_from_where_textview:// 出发地
			{
				// The bundle carries which field is edited and its current text. It is stored
				// statically as well as passed to the suggestion page, so applyArguments sees it
				// when this page's view is rebuilt.
				Bundle bundle = new Bundle();
				bundle.putString(KEY_SUG_WHERE, KEY_SUG_FROM_WHERE);
				bundle.putString(KEY_SUG_WHERE_TEXT, fromWhereValue);
				setSugBundle(bundle);
				APIProxy.navi().navigateTo(TextInputSugPage.class, bundle);
			}
				break;
			case R.id.taxi_go_where_textview: // 目的地
			{
				Bundle bundle = new Bundle();
				bundle.putString(KEY_SUG_WHERE, KEY_SUG_GO_WHERE);
				bundle.putString(KEY_SUG_WHERE_TEXT, goWhereValue);
				setSugBundle(bundle);
				APIProxy.navi().navigateTo(TextInputSugPage.class, bundle);
			}
				break;
			case R.id.taxi_submit_textorder_button: // 提交
			{
				// An empty or missing phone number sends the user to phone confirmation instead of
				// posting the order.
				String userId = PhoneHelper.getPhoneNumber(getActivity());
				if (userId == null || userId.equals("")) {
					Bundle bundle = new Bundle();
					String starttext = fromWhereView.getText().toString();
					String endtext = goWhereView.getText().toString();
					int addPrice = TextInputPage.this.addPrice;
					bundle.putString("where_from", "from_textinput_page");
					bundle.putString("route_start", starttext);
					bundle.putString("route_end", endtext);
					bundle.putInt("add_price", addPrice);
					// This page is popped first so the confirmation page replaces it. The route
					// texts and the add-price travel in the bundle.
					APIProxy.navi().back();
					APIProxy.navi().navigateTo(TaxiConfirmPhoneNumPage.class, bundle);
				} else {
					UserInfo userInfo =UserInfo.getInstance();
					if (userInfo != null) {
						String longitude = userInfo.getLongitude() + "";
						String latitude = userInfo.getLatitude() + "";
						String city = userInfo.getCityId();
						String type = "1";
						String startText = fromWhereView.getText().toString();
						String endText = goWhereView.getText().toString();
						String mobileNumber = userInfo.getPhoneNumber();
						// The route is recorded before the request is sent, so it enters the
						// history whatever the server replies.
						recordRoute(startText, endText, getActivity());
						int addPrice = TextInputPage.this.addPrice;
						boolean posting = submitOrder(longitude, latitude, city,
								type, startText, endText, mobileNumber,
								addPrice, orderCallback);
						// The button stays disabled and the loading dialog is shown only when
						// submitOrder reports that a request went out. orderCallback re-enables
						// the button.
						submitButton.setEnabled(!posting);
						if (posting) {
							showLoading(R.string.taxi_loading_sending);
						}
					}
				}
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A null start or end is ignored. A route that is already stored is not saved again and keeps
	 * its slot.
	 */
	public static void recordRoute(String routeStart, String routeEnd,
			Activity activity) {
		if (routeStart == null || routeEnd == null)
			return;

		RouteHistoryItem historyInfo = new RouteHistoryItem();
		historyInfo.setStart(routeStart);
		historyInfo.setEnd(routeEnd);
		if (!containsHistory(historyInfo, activity)) {
			saveHistory(historyInfo, activity);
		}

	}

	/**
	 * This returns whatever HttpClient.submitTextOrder returns. The click handler reads that as
	 * whether a request is now in flight.
	 */
	private boolean submitOrder(String longitude, String latitude,
			String city, String type, String startText, String endText,
			String mobileNumber, int addPrice, DataCallback<OrderInfo> handleData) {
		return HttpClient.getInstance()
				.submitTextOrder(longitude, latitude, city, type, startText, endText, mobileNumber, addPrice, handleData);
	}

	/**
	 * 将历史记录保存到SharedPreferences
	 */
	public static void saveHistory(RouteHistoryItem historyInfo, Activity activity) {
		// Up to five routes are stored. Each is kept under start_end_node1..5 as start + "?" +
		// end, and start_end_node_index holds how many slots are used.
		SharedPreferences sp = activity.getSharedPreferences("line_history",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		// The index stays at 5 once full. From then on each save shifts the older entries down
		// instead of growing the list.
		int startEndNodeIndex = sp.getInt("start_end_node_index", 0);

		// When full, the new route goes into node5 and each node i takes the old node i+1, so the
		// oldest route, node1, is dropped.
		if (startEndNodeIndex == 5) {
			editor = sp.edit();
			editor.putString("start_end_node5", historyInfo.getStart() + "?"
					+ historyInfo.getEnd());
			// loaded list is newest first, so node i takes the old node i + 1
			ArrayList<RouteHistoryItem> rhList = loadHistory(activity);
			// The loaded list is the committed state, because the editor's pending node5 write is
			// not visible until commit. For i=1, rhList.get(3) is the old node2.
			for (int i = 1; i <= 4; i++) {
				editor.putString("start_end_node" + i, rhList.get(4 - i).getStart() + "?"
						+ rhList.get(4 - i).getEnd());
			}
			editor.commit();
		} else {
			// This is the not-full case, where the count is raised and the route is written to the
			// next slot. For example, count 2 becomes 3 and the route goes to node3.
			startEndNodeIndex++;
			editor = sp.edit();
			editor.putInt("start_end_node_index", startEndNodeIndex);
			editor.putString("start_end_node" + startEndNodeIndex,
					historyInfo.getStart() + "?" + historyInfo.getEnd());
			editor.commit();
		}
	}

	private static ArrayList<RouteHistoryItem> loadHistory(
			Activity activity) {
		SharedPreferences sp = activity.getSharedPreferences("line_history",
				Context.MODE_PRIVATE);
		// A count of 0 means nothing has been saved, or the file was cleared. In that case the
		// method returns null rather than an empty list.
		int startEndNodeIndex = sp.getInt("start_end_node_index", 0);
		ArrayList<RouteHistoryItem> rhList = null;
		if (startEndNodeIndex == 0) {
			return rhList;
		} else {
			rhList = new ArrayList<RouteHistoryItem>();
			for (int i = 1; i <= startEndNodeIndex; i++) {

				String startEndNode = sp.getString("start_end_node" + i, null);
				if (startEndNode != null) {
					// The stored string is split at the first "?". Everything before it is the
					// start and everything after it is the end.
					int q_index = startEndNode.indexOf("?");
					String start_node = startEndNode.substring(0, q_index);
					String end_node = startEndNode.substring(q_index + 1,
							startEndNode.length());
					RouteHistoryItem historyInfo = new RouteHistoryItem();
					historyInfo.setStart(start_node);
					historyInfo.setEnd(end_node);
					// Inserting at index 0 reverses the slot order, so node5, the most recent,
					// comes first in the returned list.
					rhList.add(0, historyInfo);
				}
			}

			return rhList;
		}
	}

	/**
	 * containsSearchHistory
	 */
	private static boolean containsHistory(RouteHistoryItem historyInfo, Activity activity) {
		// This reloads the preferences on every call and compares both start and end exactly with
		// equals.
		ArrayList<RouteHistoryItem> rhList = loadHistory(activity);
		if (rhList != null) {
			for (int i = 0; i < rhList.size(); i++) {
				if (rhList.get(i).getStart().equals(historyInfo.getStart())
						&& rhList.get(i).getEnd().equals(historyInfo.getEnd())) {

					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * 提交订单
	 * 
	 */
	DataCallback<OrderInfo> orderCallback = new DataCallback<OrderInfo>() {
	        // On success, the loading dialog is closed, the order id is stored in UserInfo with
	        // state 4, and the page navigates back if its view still exists.
	        @Override
			public void onSuccess(OrderInfo orderInfo) {
				dismissLoading();
				String order_id = orderInfo.getOrderId();
				String phone_number = orderInfo.getPhoneNumber();
				UserInfo userManager =UserInfo.getInstance();
				userManager.setOrderId(order_id);
				submitButton.setEnabled(true);
				userManager.setState(4);
				if (rootView != null) {
					APIProxy.navi().back();
				}
			}

			// On error, the dialog and button are restored only while the view exists; the state
			// in UserInfo is left as it was.
			@Override
			public void onError(
					int errorID) {
				if (rootView != null) {
					dismissLoading();
					submitButton.setEnabled(true);
				}
			}
		};

	/**
	 * Both overloads show a short toast on the current activity; this one takes a string resource
	 * id.
	 */
	public void showToast(int toastInfo) {
		Toast.makeText(getActivity(), toastInfo, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String toastInfo) {
		Toast.makeText(getActivity(), toastInfo, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 历史记录adapter
	 */
	private class HistoryAdapter extends BaseAdapter {
		// context
		private Context context;
		/**
		 * This reference is replaced by setHistoryList; when it is null the adapter reports zero
		 * rows.
		 */
		private List<RouteHistoryItem> historyList = null;

		public HistoryAdapter(Context context) {
			this.context = context;

		}

		/**
		 * The footer text switches between the clear-history and no-history strings, depending on
		 * whether the list has entries.
		 */
		private void setHistoryList(List<RouteHistoryItem> historyList) {
			if (historyFooterView != null) {
				TextView clearTextView = (TextView) historyFooterView
						.findViewById(R.id.clear_serarch_history_textview);
				if (historyList == null || historyList.size() == 0) {
					clearTextView.setText(R.string.taxi_no_history);
				} else {
					clearTextView.setText(R.string.taxi_clear_history);
				}
			}
			this.historyList = historyList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// getCount excludes the footer. ListView adds that row itself.
			return historyList == null ? 0 : historyList.size();
		}

		@Override
		public Object getItem(int position) {
			return historyList == null ? null : (Object) historyList
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View newView = convertView;
			ViewHolder holder;
			// A recycled view without a tag is treated as new and gets a fresh ViewHolder.
			if (newView == null || newView.getTag() == null) {
				newView = APIProxy.res().inflate(
						R.layout.taxi_textinput_history_listview_item, null);
				holder = new ViewHolder();
				holder.routeView = (TextView) newView
						.findViewById(R.id.taxi_textinput_history_textview);
				newView.setTag(holder);
			} else {
				Object tag = newView.getTag();

				if (tag instanceof ViewHolder) {
					holder = (ViewHolder) tag;
				} else {
					// A recycled view whose tag is not a ViewHolder is returned as it is, without
					// binding this row's data.
					return newView;
				}
			}

			if (historyList != null) {
				RouteHistoryItem historyInfo = historyList.get(position);
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				String start = historyInfo.getStart();
				String end = historyInfo.getEnd();
				start = start == null ? "" : start;
				end = end == null ? "" : end;
				ssb.append(start).append(" ");
				// "[->]" only reserves the span range, and the arrow image draws over it. For
				// start "A" and end "B", the text is "A [->] B" and the span covers offsets 2 to
				// 6.
				int imgStartIndex = ssb.length();
				ssb.append("[->]");
				int imgEndIndex = ssb.length();
				ssb.append(" ").append(end);
				ImageSpan imgSpan = new ImageSpan(getActivity(),
						R.drawable.taxi_textinput_history_arrow,
						DynamicDrawableSpan.ALIGN_BASELINE
				);

				ssb.setSpan(imgSpan, imgStartIndex, imgEndIndex,
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				holder.routeView.setText(ssb);
			}
			return newView;
		}

		/**
		 * Holds the route TextView of a recycled row so getView can skip findViewById on reuse.
		 */
		private class ViewHolder {
			public TextView routeView;
			public TextinputHistroyAndSugListView.ItemHolder extraView;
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
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulling rootView makes later order and address callbacks skip their view updates.
		// Clearing the static bundle makes the next creation fall back to the arguments.
		rootView = null;
		setSugBundle(null);
	}

	/**
	 * Each call builds a new non-cancelable dialog. Only the latest one is kept for
	 * dismissLoading.
	 */
	private void showLoading(int resID) {
		progressDialog = new TaxiProgressDialog(getActivity());
		String msg = getActivity().getString(resID);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * This is a no-op if showLoading never ran.
	 */
	private void dismissLoading() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	/**
	 * 清除历史记录
	 */
	private void clearHistory() {
		SharedPreferences sp = getActivity().getSharedPreferences(
				"line_history", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Clearing the file also removes start_end_node_index. loadHistory then returns null, and
		// the next save starts again at node1.
		editor.clear();
		editor.commit();

		// The list is hidden and the adapter is emptied, so the view matches the cleared storage
		// without a reload.
		historyListView.setVisibility(View.GONE);
		historyAdapter.setHistoryList(null);
	}

}
