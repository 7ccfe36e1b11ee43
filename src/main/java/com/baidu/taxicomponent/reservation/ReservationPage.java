/*
 * Collects a start point, a destination, a reservation time (today or tomorrow plus hour and
 * minute) and an optional extra fee, then submits a reservation order through TaxiApiClient. The
 * submit click checks the inputs and sends the order with either a saved phone number or the
 * BDUSS; the BDUSS path may first run an SMS login. Responses come back to orderCallback, which
 * updates the shared TaxiUserInfo and leaves the page, or handles each error. A -1002 error starts
 * phone binding and sets resumeRetryPending; onResume then resends once with skipRetryOnce set, so
 * a second -1002 does not start binding again.
 */
package com.baidu.taxicomponent.reservation;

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
import com.baidu.mapframework.api.ComAPIManager;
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
import com.baidu.taxicomponent.api.TaxiApiClient;
import com.baidu.taxicomponent.http.AsyncHttpClient;
import com.baidu.taxicomponent.model.CheatInfo;
import com.baidu.taxicomponent.model.RepeatedOrderInfo;
import com.baidu.taxicomponent.model.ServerError;
import com.baidu.taxicomponent.model.SuccessInfo;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.taximain.TaxiProgressDialog;
import com.baidu.taxicomponent.taxitip.TaxiBanedTipDialog;
import com.baidu.taxicomponent.util.TaxiLog;
import com.baidu.taxicomponent.views.TaxiPriceSelectBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class ReservationPage extends TaxiBasePage implements TaxiManager {
	private RelativeLayout rootView;
	private TextView fromWhereView;
	private TextView goWhereView;
	private TextView reservationTimeView;
	/**
	 * Supplies the title, the two hints and the submit label that initViews applies each time the
	 * view is built.
	 */
	private FormSpec textProvider = new ReservationFormSpec();
	private Button submitButton;
	private ListView historyListView;

	/**
	 * These texts outlive the view; initViews overwrites one of them from the backward arguments
	 * and then copies both into the text views.
	 */
	private String fromWhereText = "";
	private String goWhereText = "";

	/**
	 * Extra fee taken from getAddPriceAmounts by the selected bar position; stays 0 until an item
	 * is picked and is sent as extraFee.
	 */
	private int addPrice = 0;

	/**
	 * Day offset added to today in computeReserveTime; dayLabel shows 0 as today and any other
	 * value as tomorrow.
	 */
	private int reserveDay = 0;
	private int reserveHour = 0;
	private int reserveMinute = 0;
	/**
	 * Display text such as "今天 09:05"; when non-empty, updateReservationTimeView marks the time
	 * view as selected, which is what the submit check reads.
	 */
	String reservationTimeText;

	private TaxiDateTimeDialog timeDialog;
	TaxiProgressDialog progressDialog;
	private TaxiUserInfo userInfo = TaxiUserInfo.getInstance();

	/**
	 * Set only when a -1002 error starts phone binding; onResume clears it and resends once.
	 */
	private boolean resumeRetryPending = false;
	/**
	 * Marks the next response as the resend from onResume; every callback clears it, so it affects
	 * only one response.
	 */
	private boolean skipRetryOnce = false;

	TaxiDateTimeDialog.OnDateTimeSelectedListener timeSelectListener = new TaxiDateTimeDialog.OnDateTimeSelectedListener() {

		@Override
		public void onDateTimeSelected(int dateSelected, int hour, int minute) {
			// Selections made before the views exist are ignored.
			if (reservationTimeView != null) {
				reservationTimeView.setSelected(true);
				reserveDay = dateSelected;
				reserveHour = hour;
				reserveMinute = minute;
				computeReserveTime(reserveDay, reserveHour, reserveMinute);
				// Example: day 0, hour 9, minute 5 gives "今天 09:05".
				reservationTimeText = dayLabel(dateSelected) + " " + padTwoDigits(hour) + ":" + padTwoDigits(minute);
				updateReservationTimeView();
			}
		}
	};

	TaxiDateTimeDialog.OnTodaySelectedListener timeDialogListener = new TaxiDateTimeDialog.OnTodaySelectedListener() {

	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.taxi_inputtext_back_imageview:
				APIProxy.navi().goBack();
				break;
			// Passes the current text so the input page can prefill it; the result comes back
			// through getBackwardArguments under "where" and "key_where_text".
			case R.id.taxi_from_where_textview: {
				Bundle b = new Bundle();
				b.putString("who_launch_page", "who_launch_page_reservation");
				b.putString("where", "from_where");
				b.putString("key_where_text", fromWhereText);
				APIProxy.navi().navigateTo(ReservationTextInputSugPage.class, b);
			}
				break;
			case R.id.taxi_go_where_textview: {
				Bundle b = new Bundle();
				b.putString("who_launch_page", "who_launch_page_reservation");
				b.putString("where", "go_where");
				b.putString("key_where_text", goWhereText);
				APIProxy.navi().navigateTo(ReservationTextInputSugPage.class, b);
			}
				break;
			case R.id.taxi_reservation_time_textview:
				showTimeDialog();
				break;
			case R.id.taxi_submit_textorder_button:
			    // Checks run in order (start, destination, time chosen, at least 59 minutes
			    // ahead); the first failure shows a toast and stops the submit.
			    if (fromWhereView.getText().toString().length() <= 0) {
			        APIProxy.res().toast(R.string.taxi_reservation_input_from);
			        return;
			    }
			    if (goWhereView.getText().toString().length() <= 0) {
			        APIProxy.res().toast(R.string.taxi_reservation_input_go);
			        return;
			    }
			    if (!reservationTimeView.isSelected()) {
			        APIProxy.res().toast(R.string.taxi_reservation_input_reservation_time);
			        return;
			    }
			    if (!isReservationValid()) {
			        APIProxy.res().toast(R.string.taxi_reservation_ahead_of_onehour);
			        return;
			    }
				String phoneNum = TaxiPrefs.getPhoneNum(getActivity());

				String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
				// The phone path is taken only when there is no BDUSS and a phone number is saved;
				// every other case goes through trySendOrder, which may ask the user to log in.
				if (TextUtils.isEmpty(bduss)&&!TextUtils.isEmpty(phoneNum)) {
					sendOrderWithPhone();
				} else {
					TaxiLog.debug("taxi_dev","新用户发单 新流程");
					 trySendOrder();
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is reused until onDestroyView clears it, but initViews runs on every
		// call, so listeners and texts are set again and backward arguments are read again.
		if (rootView == null) {
			rootView = (RelativeLayout) APIProxy.res().inflate(R.layout.taxi_reservation_textinput, container, false);

		}
		initViews();

		return rootView;
	}

	private void initViews() {

		ImageView backImageView = (ImageView) rootView.findViewById(R.id.taxi_inputtext_back_imageview);
		TextView titleTextView = (TextView) rootView.findViewById(R.id.taxi_textinput_title_textview);
		reservationTimeView = (TextView) rootView.findViewById(R.id.taxi_reservation_time_textview);
		reservationTimeView.setVisibility(View.VISIBLE);
		fromWhereView = (TextView) rootView.findViewById(R.id.taxi_from_where_textview);
		goWhereView = (TextView) rootView.findViewById(R.id.taxi_go_where_textview);
		View addpriceBgView = rootView.findViewById(R.id.taxi_addprice_bg_linearlayout);
		submitButton = (Button) rootView.findViewById(R.id.taxi_submit_textorder_button);
		// The color literal has a zero alpha byte, so the background is drawn fully transparent.
		addpriceBgView.setBackgroundColor(0xFFFFFF);
		initHistoryList();
		initAddPrice();

		titleTextView.setText(textProvider.getTitle());
		fromWhereView.setHint(textProvider.getFromWhereHint());
		goWhereView.setHint(textProvider.getGoWhereHint());
		submitButton.setText(textProvider.getSubmitText());

		backImageView.setOnClickListener(clickListener);
		reservationTimeView.setOnClickListener(clickListener);
		fromWhereView.setOnClickListener(clickListener);
		goWhereView.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);

		Bundle argBundle = getBackwardArguments();
		if (argBundle != null) {
			String where = argBundle.getString("where");
			String whereText = argBundle.getString("key_where_text");
			// Any "where" value other than "from_where", including null, is stored as the
			// destination text.
			if ("from_where".equals(where)) {
				fromWhereText = whereText;
			} else {
				goWhereText = whereText;
			}
		}
		fromWhereView.setText(fromWhereText);
		goWhereView.setText(goWhereText);
		updateReservationTimeView();
	}

	private void updateReservationTimeView() {
		if (reservationTimeText != null && reservationTimeText.length() > 0) {
			reservationTimeView.setText(reservationTimeText);
			reservationTimeView.setSelected(true);
		} else {
			reservationTimeView.setSelected(false);
		}
	}

	private void initHistoryList() {
		historyListView = (ListView) rootView.findViewById(R.id.taxi_textinput_history_listview);
		historyListView.setVisibility(View.GONE);
	}

	private void initAddPrice() {
		if (rootView != null) {
			View addPriceLinerLayout = rootView.findViewById(R.id.taxi_addprice_linearlayout);

			TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
			// INVISIBLE hides the fee row but still keeps its space in the layout.
			if (!userInfo.isAddPrice()) {
				addPriceLinerLayout.setVisibility(View.INVISIBLE);
			} else {
				addPriceLinerLayout.setVisibility(View.VISIBLE);
				final int[] addPrices = userInfo.getAddPriceAmounts();
				ArrayList<String> addPriceList = userInfo.getAddPriceLabels();

				TaxiPriceSelectBar.OnItemSelectListener disSelBarOnClickInterface = new TaxiPriceSelectBar.OnItemSelectListener() {
					@Override
					public void onItemSelected(int position) {
						// Positions outside the amounts array are ignored, so a label list longer
						// than the amounts cannot index past the end.
						if (addPrices != null && position >= 0 && position < addPrices.length) {
							addPrice = addPrices[position];
						}
					}
				};

				LayoutInflater inflater = APIProxy.res().getInflater();
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				View view = inflater.inflate(R.layout.taxi_price_selectbar, null);
				try {

					TaxiPriceSelectBar disSelBar = (TaxiPriceSelectBar) view.findViewById(R.id.taxi_disSelectBar);
					disSelBar.setData(addPriceList, disSelBarOnClickInterface, 0, 0);
					view.setLayoutParams(params);
					view.setFocusable(true);
					view.setVisibility(View.VISIBLE);

					FrameLayout addPriceContainer = (FrameLayout) rootView.findViewById(R.id.taxi_addprice_container);
					addPriceContainer.addView(view);
				} catch (ClassCastException e) {
					addPriceLinerLayout.setVisibility(View.INVISIBLE);
					TaxiHelper.addControlLog("Error.Taxi.AddPirceCast");
					e.printStackTrace();
				}
			}
		}
	}

	private void showLoading(int msgId, DialogInterface.OnCancelListener listener) {

		// Only one progress dialog is held at a time, and a dialog is cancelable only when a
		// cancel listener is given.
		dismissLoading();

		progressDialog = new TaxiProgressDialog(getActivity());
		String message = getActivity().getString(msgId);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(listener != null);
		progressDialog.setOnCancelListener(listener);
		String toastTip = getActivity().getString(R.string.taxi_loading_sending_tip);
		progressDialog.setToastTip(toastTip);
		progressDialog.show();
	}

	private void dismissLoading() {
		if (progressDialog != null && progressDialog.isShowing()) {
			// The listener is removed before cancel() so that closing the dialog from code does
			// not also cancel the running HTTP request.
			progressDialog.setOnCancelListener(null);
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	private void createTimeDialog() {

		// A new dialog is built on each show, so it does not keep state from an earlier opening.
		timeDialog = new TaxiDateTimeDialog(getActivity(), timeDialogListener, timeSelectListener, R.style.TaxiTimeDialog, true, true,
				true);
	}

	private String padTwoDigits(int digit) {
		// Example: 7 gives "07" and 12 gives "12".
		return digit < 10 ? "0" + digit : "" + digit;
	}

	private String dayLabel(int day) {
		return day == 0 ? "今天" : "明天";
	}

	private void showTimeDialog() {
		createTimeDialog();
		timeDialog.show();

	}

	/**
	 * Moves the current time forward by day days, keeps that calendar date and sets the hour and
	 * minute with zero seconds, then returns epoch seconds as an int. Milliseconds stay as they
	 * were at the call. Example: now 14:20:33, day 1, 9:05 gives tomorrow 09:05:00 local time.
	 */
	private int computeReserveTime(int day, int hour, int minute) {

		Calendar c = Calendar.getInstance(Locale.CHINESE);
		c.add(Calendar.DAY_OF_YEAR, day);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int date = c.get(Calendar.DATE);
		c.set(year, month, date, hour, minute, 0);
		long reserveTime = c.getTimeInMillis();
		formatTime(reserveTime);
		return (int) (reserveTime / 1000);
	}

	/**
	 * 预约时间与当前时间差值不少于59分钟
	 */
	private boolean isReservationValid() {
		int reservationTime = computeReserveTime(reserveDay, reserveHour, reserveMinute);
		int currentTime = (int) (System.currentTimeMillis() / 1000);
		// 60 * 59 = 3540 seconds. Example: at 10:00:00 a choice of 10:59 today passes and 10:58
		// fails.
		return (reservationTime - currentTime) >= 60 * 59;
	}

	private String formatTime(long CreateTime) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		Date date = new Date();
		date.setTime(CreateTime);
		String time = format.format(date);
		return time;
	}

	/**
	 * @param loginMode 0 sends the order with the BDUSS, any other value with the phone number
	 */
	private void submitOrder(int loginMode) {
		TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
		if (userInfo == null) {
			return;
		}
		// Coordinates are turned into strings by concatenation, so their default number formatting
		// is what gets sent.
		String lng = "" + userInfo.getLocationLng();
		String lat = "" + userInfo.getLocationLat();
		String cityId = userInfo.getCityId();
		String remark = "1";
		String routeStart = fromWhereView.getText().toString();
		String routeEnd = goWhereView.getText().toString();
		String tel = "";
		String bduss = "";
		// Mode 0 sends only the BDUSS with an empty phone number; any other mode sends only the
		// phone number, taken from TaxiUserInfo or else from the saved preferences.
		if (loginMode == 0) {
			bduss = userInfo.getBduss();
		} else {
			tel = userInfo.getUserTel();
			if (TextUtils.isEmpty(tel)) {
				tel = TaxiPrefs.getPhoneNum(getActivity());
			}
		}
		int sceneId = 1;
		// The reservation time goes to the server as epoch seconds in this parameter.
		int timeType = computeReserveTime(reserveDay, reserveHour, reserveMinute);
		int extraFee = addPrice;
		final AsyncHttpClient asyncHttpClient = requestOrder(lng, lat, cityId, remark, routeStart, routeEnd, tel, extraFee, sceneId, timeType,
				bduss, orderCallback);

		// The loading dialog is shown only when a request object came back; cancelling the dialog
		// cancels that client's requests for this activity.
		if (asyncHttpClient != null) {
			DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (getActivity() != null) {
						asyncHttpClient.cancelRequests(getActivity(), true);
					}
				}
			};
			showLoading(R.string.taxi_loading_sending, listener);
		}
	}

	OrderRequestCallback<SuccessInfo> orderCallback = new OrderRequestCallback<SuccessInfo>() {

		@Override
		public void onSuccess(SuccessInfo data) {
            skipRetryOnce = false;
            dismissLoading();
            // Stores the new order id and UI state 4 in the shared TaxiUserInfo and then returns
            // to the earlier page.
            String orderId = data.getOrderId();
            data.getSuccessNum();
            TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
            userInfo.setOrderId(orderId);
            userInfo.setUserUiState(4);

            if (rootView != null) {
              APIProxy.navi().goBack();
            }
		}

		@Override
		public void onError(int code) {
			// The skip applies to this response only.
			boolean skipBinding = skipRetryOnce;
			skipRetryOnce = false;
			// After onDestroyView a response changes nothing in the UI.
			if (rootView != null) {

				dismissLoading();

				// -126 shows a toast and -1001 reruns trySendOrder. -1002 binds the phone unless
				// this response is the resend from onResume. Any other code only closes the
				// loading dialog.
				if (code == -126) {
					APIProxy.res().toast(R.string.taxi_reservation_check_phone_time_setting);
				} else if (code == -1001) {
					trySendOrder();
				} else if (code == -1002) {
				    // Without this check a resend that failed again with -1002 would start binding
				    // again, and each later resume would resend again.
				    if (!skipBinding) {
				        resumeRetryPending = true;
    					TaxiApiClient.getInstance().bindPhone();
    				}
				}

			}
		}

		@Override
		public void onCheatOrder(int code, CheatInfo cheatInfo) {
			skipRetryOnce = false;
			if (rootView != null) {
				dismissLoading();
				// Passes cheatInfoListener as the target, whose handlers show the tip dialog and
				// leave the page when it is clicked.
				ServerError.dispatchCheatError(code, cheatInfoListener, cheatInfo);
			}
		}

		@Override
		public void onRepeatedOrder(int code, RepeatedOrderInfo repeatedInfo) {
			skipRetryOnce = false;
			if (rootView != null) {
				dismissLoading();

				if (repeatedInfo != null) {

					TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
					// Last status 1 sets UI state 4 and status 2 sets 32; other values leave the
					// state as it is, but the page still goes back. A null repeatedInfo keeps the
					// user on this page.
					switch (repeatedInfo.getLastStatus()) {
					case 1:
						userInfo.setUserUiState(4);
						break;
					case 2:
						userInfo.setUserUiState(32);
						break;
					default:
						break;
					}
					APIProxy.navi().goBack();
				}

			}
		}
	};

	private TaxiEventListener cheatInfoListener = new TaxiEventListener() {
		@Override
		public void onWarned(CheatInfo cheatInfo) {
			// The warned case records state 4 before leaving; the banned case only leaves.
			View.OnClickListener l = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TaxiUserInfo.getInstance().setUserUiState(4);
					if (rootView != null) {
						APIProxy.navi().goBack();
					}
				}
			};
			showCheatTip(cheatInfo, l);
		}

		@Override
		public void onBanned(CheatInfo cheatInfo) {
			View.OnClickListener l = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					APIProxy.navi().goBack();
				}
			};
			showCheatTip(cheatInfo, l);
		}
	};

	private void sendOrderWithBduss() {
		// Clears the saved and in-memory phone numbers so later submits do not take the phone
		// path.
		TaxiPrefs.savePhoneNum(getActivity(), "");
		TaxiUserInfo.getInstance().setUserTel("");
		TaxiLog.debug("taxi_dev", "sendOrderWithBduss");
		submitOrder(0);
	}

	private void sendOrderWithPhone() {
		TaxiLog.debug("taxi_dev", "sendOrderWithPhone");
		submitOrder(1);
	}

	private void trySendOrder() {
		
		TaxiLog.debug("taxi_dev", "trySendOrder");
		// When the user is not logged in, the SMS login handler reads the BDUSS and sends only if
		// it is non-empty; an empty BDUSS sends nothing and shows no message.
		boolean isLogin = ComAPIManager.getComAPIManager().getSettingsAPI().isLogin();
		if (!isLogin) {
			TaxiLog.debug("taxi_dev", "无手机号 未登录");
			ComAPIManager.getComAPIManager().getSettingsAPI().goToSmsLogin(new ComResponseHandler<Object>() {

				@Override
				public Object handleResponse(ComResponse response) {
					TaxiHelper.addControlLog("MCTaxiPassPG.taxi_passlogin_success_clk");
					String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
					TaxiUserInfo.getInstance().setBduss(bduss);
					TaxiLog.debug("taxi_dev", "bduss:" + bduss);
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
			TaxiLog.debug("taxi_dev", "bduss:" + bduss);
			if (!TextUtils.isEmpty(bduss)) {
				sendOrderWithBduss();
			}
		}
	}

	private AsyncHttpClient requestOrder(String lng, String lat, String cityId, String remark, String routeStart, String routeEnd, String tel,
			int extraFee, int sceneId, int timeType, String bduss, OrderRequestCallback<SuccessInfo> handleData) {
		return TaxiApiClient.getInstance().submitUserReqDetailed(lng, lat, cityId, remark, routeStart, routeEnd, tel, extraFee, sceneId,
				timeType, bduss, handleData);
	}

	private void showCheatTip(CheatInfo cheatInfo, View.OnClickListener listener) {
		TaxiBanedTipDialog.show(getActivity(), cheatInfo, listener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    TaxiLog.debug("taxi_dev", "onResume");
    // Runs once after phone binding was started by a -1002 error; skipRetryOnce keeps the resend's
    // own -1002 from binding again.
    if (resumeRetryPending) {
      resumeRetryPending = false;
      skipRetryOnce = true;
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
		// Cleared so that late callbacks skip UI work and onCreateView inflates a fresh layout.
		rootView = null;
	}
}
