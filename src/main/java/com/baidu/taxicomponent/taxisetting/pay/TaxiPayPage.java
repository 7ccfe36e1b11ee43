/*
 * Shows a fare-payment screen for the current taxi order and drives one payment round trip.
 * initViews fills the driver and time labels from the arguments bundle, then opens either the
 * amount input or the not-supported panel. Four show methods switch between the input, paying,
 * result and not-supported panels, each making exactly one of them visible. Confirm validates the
 * amount, startPay asks TaxiApiClient for pay parameters, and on success AlipayPayer pays and
 * reports back through payHandler, whose parsed status picks the next panel. A successful payment
 * is recorded in OrderPayCache.
 */
package com.baidu.taxicomponent.taxisetting.pay;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiBasePage;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.alipay.AlipayPayer;
import com.baidu.taxicomponent.alipay.AlipayResult;
import com.baidu.taxicomponent.api.ResponseCallback;
import com.baidu.taxicomponent.api.TaxiApiClient;
import com.baidu.taxicomponent.util.TaxiLog;
import com.baidu.taxicomponent.model.PayInfoItem;
import com.baidu.taxicomponent.model.PayParams;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.taximain.TaxiProgressDialog;
import com.baidu.taxicomponent.taximain.TaxiReadyGetonPage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TaxiPayPage extends TaxiBasePage {
	private View rootView;
	private EditText inputEditText;
	private TextView tipTextView;
	private View inputContainer;
	private TextView notPayTextView;
	private TextView confirmPaymentTextView;

	private View payResultContainer;
	private TextView payResultTipTextView;
	private TextView payResultPaymentTextView;
	private ImageView backImageView;
	private TextView gotoFirstPageTextView;
	private TextView driverNameTextView;
	private View notSupportContainer;
	private View payingView;

	private TextView callTaxiTimeTextView;
	/**
	 * Taken from getArguments only on a fresh visit; when isNavigateBack is true the earlier
	 * bundle stays in use. Every read in initViews and in the click listeners assumes it is set.
	 */
	private Bundle arguments;
	/**
	 * Set by the confirm click and cleared by a delayed runnable 2000 ms later, whether or not the
	 * payment has finished by then.
	 */
	private boolean isPaying = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (!isNavigateBack() && getArguments() != null) {
			arguments = getArguments();
		}
		// Inflated with no parent, so the returned view is the layout root that initViews
		// searches.
		rootView = APIProxy.res().inflate(R.layout.taxi_paypage, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	private void initViews() {
		inputContainer = rootView.findViewById(R.id.taxi_paypage_input_container);
		payResultContainer = rootView.findViewById(R.id.taxi_paypage_payresult_container);
		notSupportContainer = rootView.findViewById(R.id.taxi_paypage_notsupport_container);
		payingView = rootView.findViewById(R.id.taxi_paypage_paying);
		
		payResultTipTextView = (TextView) payResultContainer.findViewById(R.id.taxi_paypage_payresult_tip_textview);
		payResultPaymentTextView = (TextView) payResultContainer
				.findViewById(R.id.taxi_paypage_payresult_payment_textview);
		gotoFirstPageTextView = (TextView) payResultContainer
				.findViewById(R.id.taxi_paypage_payresult_gototaxifirstpage_textview);
		gotoFirstPageTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only when the page was opened from the pay button, message 0 goes to
				// TaxiReadyGetonPage's shared handler before leaving.
				if (TextUtils.equals("from_pay_button",
						arguments.getString("key_paypage_source"))) {
					TaxiReadyGetonPage.sharedHandler.sendEmptyMessage(0);
				}
				APIProxy.navi().goBack();
			}
		});
		driverNameTextView = (TextView) rootView.findViewById(R.id.taxi_paypage_driver_name_textview);
		// The text is the driver name, a space, then the taxi number; a missing value shows as the
		// text null.
		driverNameTextView.setText(new StringBuilder(String.valueOf(arguments.getString("key_driver_name")))
				.append(" ").append(arguments.getString("key_taxi_no")).toString());
		
		callTaxiTimeTextView = (TextView) rootView.findViewById(R.id.taxi_paypage_order_calltaxi_time_textview);
		// The int seconds value is widened to long by 1000L before multiplying, so large values do
		// not overflow int; for example, 5 becomes 5000 ms.
		long time = arguments.getInt("key_create_time") * 1000L;
		String timeText = formatTime(time);
		String prefix = APIProxy.res().getString(R.string.taxi_myorder_calltaxi_time);
		callTaxiTimeTextView.setText(new StringBuilder(String.valueOf(prefix)).append(timeText).toString());
		
		// 后退按钮的处理
		backImageView = (ImageView) rootView.findViewById(R.id.taxi_paypage_back_imageview);
		// Only these two sources change visibility; any other source keeps the layout's own
		// setting.
		if (TextUtils.equals("from_pay_button",
				arguments.getString("key_paypage_source"))) {
			backImageView.setVisibility(View.VISIBLE);
		} else if (TextUtils.equals("from_already_geton_button",
				arguments.getString("key_paypage_source"))) {
			backImageView.setVisibility(View.GONE);
		}
		
		backImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				APIProxy.navi().goBack();
			}
		});
		inputEditText = (EditText) inputContainer.findViewById(R.id.taxi_paypage_input_edittext);
		// tipTextView is assigned only after this listener is added, which works because the
		// watcher fires only on later edits.
		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// For example, "0.05" is below 0.1 and shows the red too-small tip, and empty
					// or non-numeric text throws and shows the same tip. "12" restores the
					// activity text and grey colour.
					float money = Float.parseFloat(inputEditText.getText().toString());
					if (money < 0.1) {
						tipTextView.setText(R.string.taxi_money_too_small);
						tipTextView.setTextColor(Color.RED);
					} else {
						if (TaxiUserInfo.getInstance().getDriverReply() != null
								&& TaxiUserInfo.getInstance().getDriverReply().getPayInfoList() != null
								&& TaxiUserInfo.getInstance().getDriverReply().getPayInfoList().size() != 0) {
							tipTextView.setText(((PayInfoItem) TaxiUserInfo.getInstance().getDriverReply().getPayInfoList().get(0)).getActivityText());
						}
						showState("input_normal");
					}
				} catch (Exception ex) {
					tipTextView.setText(R.string.taxi_money_too_small);
					tipTextView.setTextColor(Color.RED);
				}

			}
		});
		tipTextView = (TextView) inputContainer.findViewById(R.id.taxi_paypage_input_tip_textview);
		// The tip starts with the first pay info item's activity text when the driver reply has
		// any items; otherwise the layout's text stays.
		if (TaxiUserInfo.getInstance().getDriverReply() != null
				&& TaxiUserInfo.getInstance().getDriverReply().getPayInfoList() != null
				&& TaxiUserInfo.getInstance().getDriverReply().getPayInfoList().size() != 0) {
			tipTextView.setText(((PayInfoItem) TaxiUserInfo.getInstance().getDriverReply().getPayInfoList().get(0)).getActivityText());
		}
		notPayTextView = (TextView) inputContainer.findViewById(R.id.taxi_paypage_not_pay_textview);
		notPayTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				APIProxy.navi().goBack();
			}
		});
		confirmPaymentTextView = (TextView) inputContainer.findViewById(R.id.taxi_paypage_confirm_payment_textview);
		confirmPaymentTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					float money = Float.parseFloat(inputEditText.getText().toString());
					// An amount below 0.1 does nothing here, because the watcher has already shown
					// the too-small tip. isPaying blocks a second tap inside the 2-second window.
					if (money >= 0.1 && !isPaying) {
						confirmPaymentTextView.setClickable(false);
						isPaying = true;
						TaxiHelper.addControlLog("MCPaymentPG.taxi_confirm_to_pay_button_clk");
						// The raw input text is sent as the amount, not the parsed float, with pay
						// type 1.
						startPay(TaxiUserInfo.getInstance().getOrderId(), inputEditText.getText().toString(), 1);

						// 防止重复点击，2秒后恢复
						payHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								isPaying = false;
								confirmPaymentTextView.setClickable(true);
							}
						}, 2000);
					}
				} catch (Exception ex) {
					// Reached when the text cannot be parsed, and also if anything in startPay
					// throws synchronously.
					tipTextView.setText(R.string.taxi_money_exception);
					tipTextView.setTextColor(Color.RED);
				}

			}
		});
		// true opens the input panel; false, or a missing key, shows the not-supported panel.
		if (arguments.getBoolean("key_payparam_error")) {
			showState("input_normal");
		} else {
			showNotSupport();
		}
	}

	
	/**
	 * "input_normal" restores the grey colour and activity text, and "input_error" shows the red
	 * pay-failed tip. Any other cause only switches the panels.
	 */
	private void showState(String cause) {
		inputContainer.setVisibility(View.VISIBLE);
		payResultContainer.setVisibility(View.GONE);
		notSupportContainer.setVisibility(View.GONE);
		payingView.setVisibility(View.GONE);
		
		if (TextUtils.equals(cause, "input_normal")) {
			tipTextView.setTextColor(Color.parseColor("#939393"));
			if (TaxiUserInfo.getInstance().getDriverReply() != null
					&& TaxiUserInfo.getInstance().getDriverReply().getPayInfoList() != null
					&& TaxiUserInfo.getInstance().getDriverReply().getPayInfoList().size() != 0) {
				tipTextView.setText(((PayInfoItem) TaxiUserInfo.getInstance().getDriverReply().getPayInfoList().get(0)).getActivityText());
			}
		} else if (TextUtils.equals(cause, "input_error")) {
			tipTextView.setText(R.string.taxi_pay_failed);
			tipTextView.setTextColor(Color.parseColor("#ff0000"));
		}
	}
	
	
	/**
	 * result is read only in the success branch, so the timeout path may pass null. On success the
	 * back button is hidden, which leaves the go-to-first-page action as the exit, and the paid
	 * fee is cached for this order.
	 */
	private void showPayResult(String cause,AlipayResult result) {
		inputContainer.setVisibility(View.GONE);
		payResultContainer.setVisibility(View.VISIBLE);
		notSupportContainer.setVisibility(View.GONE);
		payingView.setVisibility(View.GONE);

		if (TextUtils.equals(cause, "pay_result_success")) {
			payResultTipTextView.setText(R.string.taxi_payresult_sucess_up);
			String s = result.getTotalFee();
			payResultPaymentTextView.setText("本次打车成功支付" + s + "元");
			backImageView.setVisibility(View.GONE);
			OrderPayCache.getInstance().addRecord(TaxiUserInfo.getInstance().getOrderId(), result.getTotalFee());
		} else if (TextUtils.equals(cause, "pay_result_timeout")) {
			payResultTipTextView.setText(R.string.taxi_payresult_timeout_up);
			payResultPaymentTextView.setText(R.string.taxi_payresult_timeout_down);
		}
	}

	private void showNotSupport() {
		inputContainer.setVisibility(View.GONE);
		payResultContainer.setVisibility(View.GONE);
		notSupportContainer.setVisibility(View.VISIBLE);
		payingView.setVisibility(View.GONE);
	}
	
	private void showPaying() {
		inputContainer.setVisibility(View.GONE);
		payResultContainer.setVisibility(View.GONE);
		notSupportContainer.setVisibility(View.GONE);
		payingView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (inputEditText != null) {
			InputMethodManager imm = (InputMethodManager) inputEditText.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard tied to the input field's window before the view is
			// released.
			imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
		}
		rootView = null;
	}

	private void startPay(String orderId, final String money, int payType) {

		// Runs after requestPayParams answers. On success the paying panel shows before
		// AlipayPayer.pay starts, and a false return puts the input back.
		ResponseCallback<PayParams> handleData = new ResponseCallback<PayParams>() {
			@Override
			public void onSuccess(PayParams payParams) {
				showPaying();
				boolean ret = AlipayPayer.getInstance(APIProxy.res().getBaseActivity())
						.pay(payHandler, money);
				
				if (!ret) {
					showState("input_normal");
				}
			}

			@Override
			public void onError(int errorCode) {
				// Code -902 shows the timeout result. Codes -900 and -903 show the server's error
				// text in red while the current panel stays. Any other code shows the pay-failed
				// tip.
				if (errorCode == -902) {
					showPayResult("pay_result_timeout",null);
				} else if (errorCode == -900) {
					String errorTextString = TaxiUserInfo.getInstance().getParams().getErrText();
					TaxiPayPage.this.tipTextView.setText(errorTextString);
					TaxiPayPage.this.tipTextView.setTextColor(Color.parseColor("#ff0000"));
				}else if (errorCode == -903) {
					String errorTextString = TaxiUserInfo.getInstance().getParams().getErrText();
					TaxiPayPage.this.tipTextView.setText(errorTextString);
					TaxiPayPage.this.tipTextView.setTextColor(Color.parseColor("#ff0000"));
				}else {
					showState("input_error");
				}
			}
		};

		doPay(orderId, money, payType, handleData);

	}

	private void doPay(String orderId, final String money, int payType, ResponseCallback<PayParams> handleData) {
		// A null order id falls back to the order id stored in TaxiUserInfo.
		String s = orderId == null ? TaxiUserInfo.getInstance().getOrderId() : orderId;
		TaxiApiClient.getInstance().requestPayParams(s, money,payType, handleData);
	}

	private String formatTime(long createTime) {
		String createTimeText;

		// A new formatter is built on each call. The fixed GMT+8 zone makes the shown time
		// independent of the device zone; the pattern has two spaces between date and time.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		Date date = new Date();
		TimeZone timeZone = TimeZone.getTimeZone("GMT+8:00");
		simpleDateFormat.setTimeZone(timeZone);
		date.setTime(createTime);
		createTimeText = simpleDateFormat.format(date);
		return createTimeText;
	}
	/**
	 * Receives AlipayPayer results as what 1 with the raw result string in obj. It also runs the
	 * 2-second unlock runnable posted by the confirm click.
	 */
	private Handler payHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				String ret = (String) msg.obj;
				TaxiLog.error("payDebug", ret);
				switch (msg.what) {
				case 1: {
					try{
						// 从支付宝返回结果中取出 resultStatus
						String tradeStatus = "resultStatus={";
						// For example, with "resultStatus={9000};memo=", the start index is 0 plus
						// 14 = 14 and the end index is 18, so the substring is "9000". A missing
						// marker makes substring throw, which falls into the pay-failed catch.
						int imemoStart = ret.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = ret.indexOf("};memo=");
						tradeStatus = ret.substring(imemoStart, imemoEnd);
						// The parsed result is kept for the success branch, which reads its total
						// fee for display and caching.
						AlipayResult resultChecker = new AlipayResult(ret);
						resultChecker.getResultStatus();
						// 9000 leads to the success result, and 6001 returns to normal input
						// without an error tip. Any other status shows pay failed.
						if (tradeStatus.equals("9000")) {
							showPayResult("pay_result_success",resultChecker);
						}else if(tradeStatus.equals("6001")){
							showState("input_normal");
						}else {
							showState("input_error");
						}
					}catch(Exception ex){
						showState("input_error");
					}
				}

					break;
				default:
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	TaxiProgressDialog progressDialog = null;
}
