/*
 * Shows one taxi order's detail page and switches it between five panels: fare input, paying,
 * payment result with rating, reservation ("not got on") and order closed. The panel is chosen
 * from the status in a PageState taken from the page arguments, and each show method records its
 * status back into that PageState. The title button reads the status to decide where to navigate.
 * Network results arrive through TaxiApi ResultCallback objects, and payment results are passed
 * through a Handler before the result panel is redrawn. Driver KPI data is stored in the
 * TaxiUserInfo singleton so the driver detail page can be opened with it later.
 */
package com.baidu.newtaxicomponent.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.cache.DateFormatHelper;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.cache.ShareTask;
import com.baidu.newtaxicomponent.driver.TaxiDriverDetailPage;
import com.baidu.newtaxicomponent.models.DriverKpiInfo;
import com.baidu.newtaxicomponent.models.PayInfo;
import com.baidu.newtaxicomponent.models.PayOrderInfo;
import com.baidu.newtaxicomponent.models.ServerError;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.pay.PayOrderManager;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.taxicomponent.R;

import java.math.BigDecimal;

/**
 * 我的订单详情页
 */
@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiMyOrderDetailPage extends TaxiBasePage {

	/**
	 * True once a rating exists, either passed in the arguments or after a submit that the server
	 * accepts; showPayResult uses it to choose between a read-only rating and an editable one.
	 */
	private boolean hasRated = false;

	/**
	 * Pay data from the "key_pay_info" argument; the confirm button only starts a payment when
	 * this is non-null.
	 */
	private PayInfo payInfo;
	/**
	 * Amount shown in the result panel: taken from PayInfo.getTotal(), or after a payment, the
	 * reported amount divided by 100.
	 */
	private float paidAmount;
	/**
	 * Discount truncated to an int, so 2.9 is shown as 2; zero means no discount tip is shown.
	 */
	private int discount;

	private View rootView;

	// 司机View
	private View driverInfoLayout;
	private RatingBar driverRatingBar;
	private TextView driverNameTextView;
	private TextView noCompanyTextView;
	private TextView praiseTextView;
	private ImageView callImageView;
	private ImageView backImageView;

	// 预约View
	private View reservationContainer;
	private TextView reservationTimeTextView;
	private TextView startAddrTextView;
	private TextView endAddrTextView;
	private TextView gotOnTextView;

	// 输入待付款View
	private View inputContainer;
	private EditText inputEditText;
	private TextView inputTipTextView;
	private TextView confirmPaymentTextView;

	// 支付结果View
	private View payResultContainer;
	private TextView payResultTipTextView;
	private TextView payExtraTipTextView;
	private RatingBar payRatingBar;
	private View ratingEditContainer;
	private EditText ratingEditText;
	private TextView ratingResultTextView;
	private TextView commitCommentTextView;

	// 订单关闭View
	private View notSupportContainer;
	private TextView notSupportTipTextView;
	private TextView notSupportExtraTipTextView;

	// 支付中View
	private View payingView;

	// 投诉/我未上车Button
	private Button titleButton;

	
	/**
	 * Set at the end of initFromArguments; submitOrderComment falls back to TaxiUserInfo when this
	 * is null.
	 */
	private String orderId;
	/**
	 * Star count and text of the rating: read from the arguments on first entry, or from the
	 * rating bar and edit box when a rating is submitted.
	 */
	private int rateStars;
	private String rateInfo;
	
	/**
	 * Current panel status: 0 input, 1 pay result, 2 reservation, 3 closed, 4 paying, as each show
	 * method sets it.
	 */
	private PageState pageState;

	/**
	 * Copied only when not navigating back, so on return the page keeps the bundle it got when
	 * first created.
	 */
	private Bundle arguments;
	
	/**
	 * Inflates the layout and keeps the root, because every init method looks its views up from
	 * rootView.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (!isNavigateBack() && getArguments() != null) {
			arguments = getArguments();
		}

		rootView = APIProxy.res().inflate(
				R.layout.new_taxi_myorder_detail_page, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after the view exists, so every findViewById call made by the init methods has a
		// root to search.
		initViews();
	}

	/**
	 * The order matters: initDriverViews finds payingView and titleButton, and the other init
	 * methods find the containers. Every show method touches all of these, so initFromArguments
	 * must run last.
	 */
	private void initViews() {
		initDriverViews();
		initPayResultViews();
		initInputViews();
		initReservationViews();
		initNotSupportViews();
		initFromArguments();
	}
	
	/**
	 * Reads the status from "key_page_status" and shows the matching panel, then loads driver KPI
	 * for "key_tel_number". Status 1 keeps the earlier rating fields when navigating back, so a
	 * rating submitted before leaving the page is not overwritten by the stale arguments.
	 */
	private void initFromArguments(){
		if (arguments != null) {
			if (arguments.getParcelable("key_pay_info") != null) {
				payInfo = (PayInfo) arguments
						.getParcelable("key_pay_info");
				paidAmount = payInfo.getTotal();
				discount = (int) payInfo.getDiscount();
			}
			pageState = (PageState) arguments.getParcelable("key_page_status");
			if(pageState.getStatus() == 0){
				showInputState("input_normal");
			} else if(pageState.getStatus() == 2){
				showNotGetOn();
			} else if(pageState.getStatus() == 1) {
				if(!isNavigateBack()){
					rateStars = arguments.getInt("key_his_rate_star_level");
					rateInfo = arguments.getString("key_his_rate_info");
				}
				// A literal "null" string for the rating text is treated as empty, so it never
				// appears in the result panel.
				if("null".equalsIgnoreCase(rateInfo)){
					rateInfo = "";
				}
				if(!isNavigateBack()){
					hasRated = arguments.getBoolean("key_has_rated");
				}
				showPayResult(hasRated);
			} else if(pageState.getStatus() == 3) {
				int reason = arguments.getInt("key_order_closed_reason");
				showClosed(reason);
			}
			
			orderId = arguments
					.getString("key_order_id");
			String phoneNum = arguments.getString("key_tel_number");
			loadDriverKpi(phoneNum);
		}
	}

	/**
	 * Requests the driver KPI by phone number and fills the driver header when it arrives. On an
	 * error status nothing changes, so the header keeps its layout defaults.
	 */
	private void loadDriverKpi(String phoneNum) {
		ResultCallback<DriverKpiInfo> handleData = new ResultCallback<DriverKpiInfo>() {

			@Override
			public void onResult(DriverKpiInfo kpi) {
				// Stored in the shared singleton so openDriverDetail can pass name, plate, order
				// count and rate to the driver page.
				TaxiUserInfo.getInstance().setKpi(kpi);
				if(!TextUtils.isEmpty(kpi.getDriverName())){
					String driverNameString = kpi.getDriverName();					
					// Shows only the first character of the name followed by a fixed title suffix.
					driverNameTextView.setText(new StringBuilder(driverNameString.substring(0,1)).append("师傅").toString());
				}	
				// Plate number, a space, then the company name cut by abbreviateName; for example
				// "A123" and "ABCDE" give "A123 ABC...".
				noCompanyTextView.setText(new StringBuilder(String.valueOf(kpi.getTaxiNo())).append(" ").append(abbreviateName(kpi.getTaxiCompany())).toString());
				if(praiseTextView != null){
					praiseTextView.setText(new StringBuilder(String.valueOf(kpi.getOrderNum())).append("单").toString());
				}
				if(driverRatingBar != null){
					driverRatingBar.setRating(kpi.getDriverAverageRate());
				}
			}

			@Override
			public void onStatusCode(int errorCode) {

			}

		};

		DebugLog.logError("dev10", "getDriverKpi:" + phoneNum);
		TaxiApi.getInstance().getDriverKpi(phoneNum, handleData);
	}

	/**
	 * Finds the reservation panel. Its "got on" action sends comment type "4" through
	 * submitOrderComment, and gotOnCallback then switches the page to fare input.
	 */
	private void initReservationViews() {
		reservationContainer = rootView
				.findViewById(R.id.taxi_common_reservation);
		if (reservationContainer != null) {
			reservationTimeTextView = (TextView) reservationContainer
					.findViewById(R.id.taxi_common_reservation_time_textview);
			startAddrTextView = (TextView) reservationContainer
					.findViewById(R.id.taxi_common_reservation_start_addr_textview);
			endAddrTextView = (TextView) reservationContainer
					.findViewById(R.id.taxi_common_reservation_end_addr_textview);
			gotOnTextView = (TextView) reservationContainer
					.findViewById(R.id.taxi_common_reservation_goton_textview);
			gotOnTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					submitOrderComment(orderId, "4", gotOnCallback);
				}
			});
		}
	}

	private void initInputViews() {
		inputContainer = rootView
				.findViewById(R.id.taxi_common_input_container);

		final View linearContainer = inputContainer.findViewById(R.id.taxi_common_input_linear_container);
		// Tapping the blank area of the input panel hides the soft keyboard.
		linearContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
			}

		});
		inputEditText = (EditText) inputContainer
				.findViewById(R.id.taxi_common_input_edittext);
		inputEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Re-checks the amount after every edit. A value below 0.01 shows a red warning;
			// otherwise the discount tip is shown, or the tip is cleared when there is no
			// discount. Text that does not parse, such as an empty field, is ignored and the
			// previous tip stays.
			@Override
			public void afterTextChanged(Editable s) {
				try {
					float money = Float.parseFloat(inputEditText.getText()
							.toString());
					if (money < 0.01) {
						inputTipTextView
								.setText(R.string.taxi_money_too_small);
						inputTipTextView.setTextColor(Color.RED);
					} else {
						if (discount != 0) {
							inputTipTextView.setText("百度支付车费，立减" + discount + "元");
							inputTipTextView.setTextColor(APIProxy.res()
									.getResources()
									.getColor(R.color.order_center_text_color1));
						} else {
							inputTipTextView.setText("");
						}
					}
				} catch (Exception e) {
				}
			}
		});

		inputTipTextView = (TextView) inputContainer
				.findViewById(R.id.taxi_common_input_tip_textview);
		if (arguments != null) {
			// Initial tip text comes from "key_activity_text"; initFromArguments may replace it
			// through showInputState.
			inputTipTextView.setText(arguments.getString("key_activity_text"));
		}

		confirmPaymentTextView = (TextView) inputContainer
				.findViewById(R.id.taxi_common_input_confirm_payment_textview);

		// Converts the typed fare into hundredths after subtracting the discount, then requests
		// payment. Nothing is sent when the value is below 0.01, or when the arguments or payInfo
		// are missing.
		confirmPaymentTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					float money = Float.parseFloat(inputEditText.getText()
							.toString());
					if (money < 0.01) {
						return;
					}
					if (arguments != null) {
						if (payInfo != null) {
							showPaying();
							// An integral discount is built from its int value, and any other
							// discount from its decimal string, so the float's binary expansion
							// does not leak into the subtraction. With a discount of 2.5 the value
							// used is exactly 2.5.
							float discount = payInfo.getDiscount();
							BigDecimal timesBigDecimal = new BigDecimal(100);
							BigDecimal inputBigDecimal = new BigDecimal(inputEditText.getText().toString());
							BigDecimal discountBigDecimal = discount == (int) discount ? new BigDecimal((int) discount) : new BigDecimal(String.valueOf(discount));
							// For example, input "25.5" with discount 3 gives 22.5, times 100 is
							// 2250.0, and "2250.0" is sent.
							BigDecimal totalBigDecimal = inputBigDecimal.subtract(discountBigDecimal);
							BigDecimal finalBigDecimal = totalBigDecimal.multiply(timesBigDecimal);
							// When the discount covers the whole fare, the result is zero or
							// negative; for example, input 2 minus discount 5 gives -300. The
							// amount is then raised to 1, the smallest amount this code sends.
							if(finalBigDecimal.compareTo(BigDecimal.ZERO) == -1 || finalBigDecimal.compareTo(BigDecimal.ZERO) == 0){
								finalBigDecimal = new BigDecimal(1);
							} 
							requestPay(orderId, finalBigDecimal.toString());
						}
					}
				} catch (Exception e) {
					// A bad number, or any other failure while building the amount, shows a red
					// error tip in place of paying.
					e.printStackTrace();
					inputTipTextView.setText(R.string.taxi_money_exception);
					inputTipTextView.setTextColor(Color.RED);
				}
			}
		});
	}

	/**
	 * Creates the pay order on the server, then hands it to startPay. A server error status
	 * returns the page to input with a failure tip. When payOrder reports that no request was
	 * sent, the paying panel is replaced by the normal input panel.
	 */
	private void requestPay(final String orderId, final String totalAmount) {
		ResultCallback<PayOrderInfo> handleData = new ResultCallback<PayOrderInfo>() {

			@Override
			public void onResult(final PayOrderInfo data) {
				startPay(totalAmount, orderId, data);
			}

			@Override
			public void onStatusCode(int errorCode) {
				showInputState("input_error");
			}

		};

		if (!TaxiApi.getInstance().payOrder(orderId, totalAmount, handleData)) {
			showInputState("input_normal");
		}
	}

	/**
	 * Runs the payment through PayOrderManager. Success and failure are not drawn here; each one
	 * is posted to handler as a Message (what 1 carries the amount string, what 2 carries the
	 * error code), and a stat is reported.
	 */
	private void startPay(final String totalAmount, final String orderId, PayOrderInfo payOrderInfo) {
		PayOrderManager.PayResultListener resultListener = new PayOrderManager.PayResultListener() {

			@Override
			public void onPaySuccess(String money) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = money;
				handler.sendMessage(msg);
				TaxiUtils.reportStat("45");
			}

			@Override
			public void onPayFailure(int errorCode) {
				Message msg = new Message();
				msg.what = 2;
				msg.obj = String.valueOf(errorCode);
				handler.sendMessage(msg);
				TaxiUtils.reportStat("46");
			}
		};

		PayOrderManager.getInstance().startPay(totalAmount, this.orderId, payOrderInfo, resultListener);
	}
	
	/**
	 * Created with no Looper, so it handles messages on the thread that built the page; the
	 * listener callbacks update views only through it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:// 支付成功
				try {
					// The reported amount is in hundredths, so "2250" becomes 22.5. A parse
					// failure leaves the page in the paying panel.
					paidAmount = Float.parseFloat((String) msg.obj) / 100f;
					discount = (int) payInfo.getDiscount();
					showPayResult(false);
				} catch (Exception e) {

				}
				break;
			case 2:// 支付失败
				// Every failure code first returns the page to normal input; codes 1 to 6 then
				// show a matching toast, and other codes show none.
				int errorCode = Integer.parseInt((String) msg.obj);
				showInputState("input_normal");
				if (errorCode == 1) {
					APIProxy.res().toast("支付中");
				} else if (errorCode == 2) {
					APIProxy.res().toast("支付取消");
				} else if (errorCode == 3) {
					APIProxy.res().toast("不支持此种支付方式");
				} else if (errorCode == 4) {
					APIProxy.res().toast("token失效");
				} else if (errorCode == 5) {
					APIProxy.res().toast("登陆失败");
				} else if (errorCode == 6) {
					APIProxy.res().toast("支付失败");
				}
				break;
			}

		}

	};

	/**
	 * Keeps names under four characters as they are; longer names become their first three
	 * characters plus "...", so "ABCD" gives "ABC...". Empty or null gives "".
	 */
	private String abbreviateName(String name){
		if(TextUtils.isEmpty(name)){
			return "";
		} else {
			if(name.length() >= 4){
				return new StringBuilder(name.substring(0, 3)).append("...").toString();
			} else {
				return name;
			}
		}
	}
	
	private void initPayResultViews() {

		ratingResultTextView = (TextView) rootView
				.findViewById(R.id.taxi_common_payresult_rating_result_textview);

		payResultContainer = rootView
				.findViewById(R.id.taxi_common_payresult_container);
		payResultTipTextView = (TextView) payResultContainer
				.findViewById(R.id.taxi_common_payresult_tip_textview);
		payExtraTipTextView = (TextView) payResultContainer
				.findViewById(R.id.taxi_common_payresult_extra_tip_textview);
		payRatingBar = (RatingBar) payResultContainer
				.findViewById(R.id.taxi_common_payresult_ratingbar);
		payRatingBar.setStepSize(1);
		// Any touch on the rating bar shows the comment box; returning false lets the bar still
		// take the touch and change its rating.
		payRatingBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ratingEditContainer.setVisibility(View.VISIBLE);
				return false;
			}
		});
		ratingEditContainer = payResultContainer
				.findViewById(R.id.taxi_common_payresult_rating_edit_container);
		ratingEditText = (EditText) payResultContainer
				.findViewById(R.id.taxi_common_payresult_rating_edit_text);
		TextView sharetTextView = (TextView) payResultContainer
				.findViewById(R.id.taxi_common_payresult_share_textview);
		sharetTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turns on the drawing cache to capture the whole page. The bitmap is copied
				// before sharing, so the task gets its own bitmap rather than the view's cache.
				rootView.setDrawingCacheEnabled(true);
				Bitmap bitmap = rootView.getDrawingCache();

				new ShareTask("百度打车", "用百度地图打车优惠啦！")
				.execute(bitmap.copy(bitmap.getConfig(), false));
				TaxiUtils.reportStat("35");
			}
		});

		commitCommentTextView = (TextView) payResultContainer
				.findViewById(R.id.taxi_common_payresult_commit_comment_textview);
		// Submits the rating bar value, cast to whole stars, and the comment text. The cancelable
		// progress dialog is shown only when a request object comes back, and cancelling it
		// cancels the requests tied to the base activity.
		commitCommentTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TaxiUtils.reportStat("42");
				rateStars = (int) payRatingBar.getRating();
				rateInfo = ratingEditText.getText().toString();
				
				final AsyncHttpClient asyncHttpClient = TaxiApi.getInstance().postRateOrder(orderId, rateStars, rateInfo, ratingCallback);
				if(asyncHttpClient != null){
					showProgressCancelable(R.string.taxi_loading_sending, new DialogInterface.OnCancelListener() {
				
						@Override
						public void onCancel(DialogInterface dialog) {
							asyncHttpClient
							.cancelRequests(APIProxy.res().getBaseActivity(), true);
						}
					});				
				} 
			}
		});

	}

	/**
	 * Handles the rating submit result. Errno 0 or -304 locks the rating UI the same way
	 * showPayResult(true) does and sets hasRated; any other errno asks the user to retry. A null
	 * result shows a server error.
	 */
	private ResultCallback<ServerError> ratingCallback = new ResultCallback<ServerError>() {

		@Override
		public void onResult(ServerError serverError) {
			try {	
				dismissProgressDialog();	
				if(serverError == null){
					APIProxy.res().toast(R.string.taxi_server_error);
					return;
				}
				int serverErrorCode = serverError.getErrno();
					
				if (serverErrorCode == 0 || serverErrorCode == -304) {
					APIProxy.res().toast("提交成功！");
					if (commitCommentTextView != null) {
						commitCommentTextView.setVisibility(View.GONE);
					}
					if (payRatingBar != null) {
						payRatingBar.setIsIndicator(true);
						payRatingBar.setRating(rateStars);
					}
					ratingEditText.setVisibility(View.GONE);
					ratingResultTextView.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(rateInfo)) {
						ratingResultTextView.setText(rateInfo);
					}		
					hasRated = true;
				} else {
					APIProxy.res().toast(R.string.taxi_network_error_retry);
				}
			} catch (Exception e) {					
				e.printStackTrace();
			}
		}

		@Override
		public void onStatusCode(int error) {
			dismissProgressDialog();	
			APIProxy.res().toast(R.string.taxi_network_error_retry);
		}
		
	};

	/**
	 * Handles the "got on" confirmation. Errno 0 or -304 moves the page to fare input; other
	 * results show a retry toast.
	 */
	private ResultCallback<ServerError> gotOnCallback = new ResultCallback<ServerError>() {

		@Override
		public void onResult(ServerError serverError) {
			try {		
				dismissProgressDialog();	
				if(serverError == null){
					APIProxy.res().toast(R.string.taxi_server_error);
					return;
				}
				int serverErrorCode = serverError.getErrno();
					
				if (serverErrorCode == 0 || serverErrorCode == -304) {
					showInputState("input_normal");					
				} else {
					APIProxy.res().toast(R.string.taxi_network_error_retry);
				}
			} catch (Exception e) {
					
				e.printStackTrace();
			}
		}

		@Override
		public void onStatusCode(int error) {
			dismissProgressDialog();	
			APIProxy.res().toast(R.string.taxi_network_error_retry);
		}

	};

	/**
	 * The two tip views are looked up from rootView, not from the container; showClosed fills
	 * them.
	 */
	private void initNotSupportViews() {
		notSupportContainer = rootView
				.findViewById(R.id.taxi_common_notsupport_container);
		notSupportTipTextView = (TextView) rootView
				.findViewById(R.id.taxi_common_notsupport_tip_textview);
		notSupportExtraTipTextView = (TextView) rootView
				.findViewById(R.id.taxi_common_norsupport_extra_tip_textview);
	}

	private void initDriverViews() {
		if (rootView != null) {
			payingView = rootView
					.findViewById(R.id.taxi_common_paying);
			driverInfoLayout = rootView
					.findViewById(R.id.taxi_myorder_detailpage_driverinfo_linearlayout);
			// Tapping the driver header hides the keyboard and opens the driver detail page.
			driverInfoLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard();
					openDriverDetail();
				}

			});
			driverRatingBar = (RatingBar) rootView
					.findViewById(R.id.taxi_myorder_detailpage_driver_ratingbar);
			// The header rating bar only displays the driver's average; the user cannot change it.
			driverRatingBar.setIsIndicator(true);
			titleButton = (Button) rootView
					.findViewById(R.id.taxi_myorder_detailpage_title_button);
			// While the reservation panel is shown (status 2), the button opens the not-got-on
			// page; in every other status it opens the complaint page. Both get the order id.
			titleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard();
					if(pageState.getStatus() == 2){
						final Bundle bundle = new Bundle();
						bundle.putString("key_order_id",
								orderId);
						APIProxy.navi().navigateTo(
								TaxiNotGetOnPage.class,
								bundle);
					} else {
						final Bundle bundle = new Bundle();
						bundle.putString("key_order_id",
								orderId);
						APIProxy.navi().navigateTo(TaxiComplainPage.class, bundle);
					}
				}
			});
			driverNameTextView = (TextView) rootView
					.findViewById(R.id.taxi_myorder_detailpage_driver_name_textview);
			noCompanyTextView = (TextView) rootView
					.findViewById(R.id.taxi_myorder_detailpage_no_company_textview);
			praiseTextView = (TextView) rootView
					.findViewById(R.id.taxi_myorder_detailpage_order_praise_textview);
			callImageView = (ImageView) rootView
					.findViewById(R.id.taxi_myorder_detailpage_call_imageview);
			// Shows a confirm dialog with the driver's number from the arguments; the positive
			// button opens the dialer with a "tel:" URI, and the negative button just closes the
			// dialog.
			callImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String driverTel = arguments
							.getString("key_tel_number");

					AlertDialog alertDialog = new AlertDialog.Builder(
							getActivity())
							.setPositiveButton(
									R.string.taxi_call,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													Intent.ACTION_DIAL, Uri
															.parse("tel:"
																	+ driverTel));
											APIProxy.res()
													.getBaseActivity()
													.startActivity(intent);
											dialog.dismiss();
										}
									})
							.setNegativeButton(
									R.string.taxi_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).create();
					View dialogView = APIProxy.res().inflate(
							R.layout.new_taxi_dialog_tip, null);
					TextView tipTextView = (TextView) dialogView
							.findViewById(R.id.taxi_tip_textview);
					tipTextView.setText(driverTel);
					alertDialog.setView(dialogView);
					alertDialog.show();			
				}
			});
			backImageView = (ImageView) rootView.findViewById(R.id.taxi_myorder_detail_back_imageview);
			backImageView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					APIProxy.navi().goBack();
				}		
			});
		}
	}

	/**
	 * Does nothing without arguments. Driver fields are added only when a KPI has already been
	 * loaded, so the driver page may get the phone number alone.
	 */
	private void openDriverDetail() {
		if (arguments != null) {
			TaxiUtils.reportStat("28");
			Bundle bundle = new Bundle();
			bundle.putString("key_driver_phone",
					arguments.getString("key_tel_number"));
			if (TaxiUserInfo.getInstance().getKpi() != null) {
				bundle.putString("key_driver_name",
						TaxiUserInfo.getInstance().getKpi().getDriverName());
				bundle.putString("key_taxi_no",
						TaxiUserInfo.getInstance().getKpi().getTaxiNo());
				bundle.putString("key_order_num",
						String.valueOf(TaxiUserInfo.getInstance().getKpi()
								.getOrderNum()));
				bundle.putString("key_driver_rate", String.valueOf(TaxiUserInfo
						.getInstance().getKpi().getDriverAverageRate()));
			}
			APIProxy.navi().navigateTo(TaxiDriverDetailPage.class, bundle);
		}
	}

	/**
	 * Shows the input panel and sets status 0. "input_normal" adds the discount tip when the
	 * discount is non-zero, "input_error" shows the pay failure text in red, and any other cause
	 * only switches panels.
	 */
	private void showInputState(String cause) {
		pageState.setStatus(0);
		inputContainer.setVisibility(View.VISIBLE);
		payResultContainer.setVisibility(View.GONE);
		notSupportContainer.setVisibility(View.GONE);
		payingView.setVisibility(View.GONE);
		reservationContainer.setVisibility(View.GONE);
		titleButton.setText("投诉");
		if (TextUtils.equals(cause, "input_normal")) {
			if (discount != 0) {
				inputTipTextView.setText("百度支付车费，立减" + discount + "元");
				inputTipTextView.setTextColor(APIProxy.res().getResources()
						.getColor(R.color.order_center_text_color1));
			}
		} else if (TextUtils.equals(cause, "input_error")) {
			inputTipTextView.setText(R.string.taxi_pay_failed);
			inputTipTextView.setTextColor(Color.RED);
		}
	}

	/**
	 * Shows the amount and discount, then either locks the rating (rateFlag true: stored stars and
	 * text, no submit button) or leaves it editable with the submit button visible.
	 */
	private void showPayResult(boolean rateFlag) {
		if(pageState != null){
			pageState.setStatus(1);
		}
		inputContainer.setVisibility(View.GONE);
		payResultContainer.setVisibility(View.VISIBLE);
		notSupportContainer.setVisibility(View.GONE);
		payingView.setVisibility(View.GONE);
		reservationContainer.setVisibility(View.GONE);

		payResultTipTextView.setText("已成功支付" + paidAmount + "元");
		payExtraTipTextView.setText("本次打车为您优惠" + discount + "元");
		if (rateFlag) {
			ratingEditText.setVisibility(View.GONE);
			ratingResultTextView.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(rateInfo)) {
				ratingResultTextView.setText(rateInfo);
			}
			payRatingBar.setIsIndicator(true);
			payRatingBar.setRating(rateStars);
			commitCommentTextView.setVisibility(View.GONE);
		} else {
			ratingEditText.setVisibility(View.VISIBLE);
			ratingResultTextView.setVisibility(View.GONE);
			payRatingBar.setIsIndicator(false);
			commitCommentTextView.setVisibility(View.VISIBLE);
		}
		titleButton.setText("投诉");
	}

	private void showClosed(int reason) {
		pageState.setStatus(3);
		inputContainer.setVisibility(View.GONE);
		payResultContainer.setVisibility(View.GONE);
		notSupportContainer.setVisibility(View.VISIBLE);
		payingView.setVisibility(View.GONE);
		reservationContainer.setVisibility(View.GONE);

		// Reasons 5, 6 and 7 share the order-closed title with their own detail text; -1 uses the
		// payment-closed title. Any other reason leaves both texts as they were.
		if (reason == 5) {
			notSupportExtraTipTextView.setText(R.string.driver_not_pick_me);
			notSupportTipTextView.setText(R.string.order_has_closed);
		} else if (reason == 6) {
			notSupportExtraTipTextView
					.setText(R.string.cancel_order_on_agreement);
			notSupportTipTextView.setText(R.string.order_has_closed);
		} else if (reason == 7) {
			notSupportExtraTipTextView.setText(R.string.not_need_car);
			notSupportTipTextView.setText(R.string.order_has_closed);
		} else if (reason == -1) {
			notSupportExtraTipTextView
					.setText(R.string.pay_has_excceed_max_time);
			notSupportTipTextView.setText(R.string.pay_has_closed);
		}
		titleButton.setText("投诉");
	}

	/**
	 * Status 4 has no case in initFromArguments; it is only set here while a payment is running.
	 */
	private void showPaying() {
		pageState.setStatus(4);
		inputContainer.setVisibility(View.GONE);
		payResultContainer.setVisibility(View.GONE);
		notSupportContainer.setVisibility(View.GONE);
		payingView.setVisibility(View.VISIBLE);
		reservationContainer.setVisibility(View.GONE);
		titleButton.setText("投诉");
	}

	private void showNotGetOn() {
		if (arguments != null) {
			// The reservation time is read as seconds; multiplying by the long 1000L gives
			// milliseconds without int overflow.
			long reserveTime = arguments
					.getInt("key_reserve_time") * 1000L;
			reservationTimeTextView.setText(DateFormatHelper.getInstance()
					.formatTime(reserveTime));
			startAddrTextView.setText(arguments
					.getString("key_start_addr"));
			endAddrTextView.setText(arguments
					.getString("key_end_addr"));
		}
		if(pageState != null){
			pageState.setStatus(2);
		}
		inputContainer.setVisibility(View.GONE);
		payResultContainer.setVisibility(View.GONE);
		notSupportContainer.setVisibility(View.GONE);
		payingView.setVisibility(View.GONE);
		reservationContainer.setVisibility(View.VISIBLE);
		titleButton.setText("我未上车");
	}

	/**
	 * Sends the order confirmation of the given type. A null id is replaced by the id held in
	 * TaxiUserInfo. The progress dialog appears only when a request object is returned, and
	 * cancelling it cancels the requests tied to the base activity.
	 */
	private void submitOrderComment(String orderId, String commentType,
			ResultCallback<ServerError> handleOrderComment) {
		// 没有传orderId时，从TaxiUserInfo获取orderId
		if (orderId == null) {
			orderId = TaxiUserInfo.getInstance().getOrderId();
		}
		
		final AsyncHttpClient asyncHttpClient = TaxiApi.getInstance().confirmOrder(
				orderId, commentType, handleOrderComment);
		if(asyncHttpClient != null){
			showProgressCancelable(R.string.taxi_loading_sending, new DialogInterface.OnCancelListener() {
			
				@Override
				public void onCancel(DialogInterface dialog) {
					asyncHttpClient
					.cancelRequests(APIProxy.res().getBaseActivity(), true);
				}
			});				
		} 
	}

	/**
	 * Uses the fare input's window token, which belongs to the same window as the page; failures
	 * are only printed.
	 */
	private void hideKeyboard() {
		if (inputEditText != null) {
			DebugLog.logError("dev11", "call closeSoftKeyboard");
			try {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	 /**
	  * Parcelable holder for the panel status, so the status can travel in the page arguments.
	  * Only the status int is written and read back.
	  */
	 static class PageState implements Parcelable {
		 
		 /**
		  * Rebuilds a PageState by reading the single int in the same order that writeToParcel
		  * wrote it.
		  */
		 public static final Parcelable.Creator<PageState> CREATOR = new Parcelable.Creator() {
				@Override
				public Object createFromParcel(Parcel parcel) {
					return fromParcel(parcel);
				}

				@Override
				public Object[] newArray(int i) {
					return newArrayOf(i);
				}

				public PageState fromParcel(Parcel source) {
					PageState pageState = new PageState();
					pageState.status = source.readInt();
					return pageState;
				}

				public PageState[] newArrayOf(int size) {
					return new PageState[size];
				}
			};
			
			private int status;
			
		 public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(status);
		}
		  
	 }

}
