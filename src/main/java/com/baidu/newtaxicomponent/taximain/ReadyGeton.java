/*
 * Drives the waiting-for-pickup panel after a driver accepts: it binds the panel's buttons, polls
 * the driver position every 2 s, and ends the wait by cancelling to the idle UI or confirming
 * boarding. startPolling resets existTime, starts the poll loop, then fetches the order age
 * asynchronously; the poll window and auto-confirmation both depend on that age. Boarding
 * confirmation runs through submitOrderComment, sendOrderComment and commentCallback, which
 * returns the page to idle on success. cancelHandled, set from other pages through
 * ReadyGetonListener, brings the cancel dialog back when the view is rebuilt.
 */
package com.baidu.newtaxicomponent.taximain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.component.ComConstant;
import com.baidu.newtaxicomponent.TaxiConsts;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.http.RequestParams;
import com.baidu.newtaxicomponent.http.ResponseHandler;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.cache.LauncherUtils;
import com.baidu.newtaxicomponent.driver.TaxiDriverDetailPage;
import com.baidu.newtaxicomponent.state.RecordablePage;
import com.baidu.newtaxicomponent.state.holder.GetOnPageState;
import com.baidu.newtaxicomponent.mapcontrol.TaxiMapController;
import com.baidu.newtaxicomponent.mapcontrol.overlay.MyPositionBubbleOverlay;
import com.baidu.newtaxicomponent.models.RealtimeTaxiInfo;
import com.baidu.newtaxicomponent.models.ReplyInfo;
import com.baidu.newtaxicomponent.models.ServerError;
import com.baidu.newtaxicomponent.network.ApiUrls;
import com.baidu.newtaxicomponent.network.RequestFactory;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.order.TaxiComplainPage;
import com.baidu.newtaxicomponent.order.TaxiNotGetOnPage;
import com.baidu.newtaxicomponent.pay.TaxiPayPage;
import com.baidu.newtaxicomponent.taxitip.RingtonePlayer;
import com.baidu.newtaxicomponent.taxitip.VibratorUtil;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.taxicomponent.R;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;


public class ReadyGeton implements TaxiConsts, RecordablePage<GetOnPageState>,
		TaxiPageLifecycle {

	/**
	 * Set by another page through ReadyGetonListener; initView then re-shows the cancel dialog,
	 * and the realtime callback ignores further abandon flags. cancelOrder resets it.
	 */
	private boolean cancelHandled = false;
	private ViewGroup readyGetonView;
	public String errorMessage;
	public int errorCode;
	/**
	 * Order age in seconds from the order query; it stays 0 from startPolling until the response
	 * arrives, so the first poll window is the full 45 minutes.
	 */
	public int existTime;
	public int orderStatus;

	private View notGetonButton;
	private View cancelDialogView;

	/**
	 * Wall-clock start of the current poll run, the base for the handler's elapsed time.
	 */
	private long startPollTime;
	/**
	 * Static, so every instance uses the page passed to the most recent constructor.
	 */
	private static TaxiPage taxiPage;

	public ReadyGeton(TaxiPage taxiPage) {
		ReadyGeton.taxiPage = taxiPage;
	}

	/**
	 * On success, parseOrderInfo stores errno, errmsg, exist_time and status. An order already
	 * 2,700,000 ms (45 minutes) old is cancelled locally at once; a failure leaves the fields
	 * unchanged.
	 */
	public void loadOrderExistTime() {
		String mOrderId = TaxiUserInfo.getInstance().getOrderId();
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = RequestFactory.orderIdParams(mOrderId);
		httpClient.post(taxiPage.getActivity(), ApiUrls.getQueryOrderUrl(), params,
				new ResponseHandler() {
					@Override
					public void onSuccess(int i, String responseString) {
						super.onSuccess(i, responseString);
						DebugLog.logError("debug9", "getOrderExistTime:"
								+ responseString);
						parseOrderInfo(responseString);
						// Example: exist_time 2800 gives 2,800,000 ms, past the limit, so the
						// order is cancelled.
						if (existTime * 1000 >= 2700000L) {
							cancelOrder();
						}
					}

					@Deprecated
					@Override
					public void onFailure(Throwable error) {
						super.onFailure(error);
					}
				});
	}

	/**
	 * Null input does nothing. A missing key throws JSONException, which is printed; fields
	 * assigned before the failing key keep their new values.
	 */
	private void parseOrderInfo(String responseString) {
		if (responseString != null) {
			try {
				JSONObject jsonObject = new JSONObject(responseString);
				errorCode = jsonObject.getInt("errno");
				errorMessage = jsonObject.getString("errmsg");
				if (jsonObject.getJSONObject("info") != null) {
					existTime = jsonObject.getJSONObject("info").getInt(
							"exist_time");
					orderStatus = jsonObject.getJSONObject("info").getInt(
							"status");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Sets readyGetonView and cancelDialogView; show, hide and showCancelDialog do nothing until
	 * this has run with a non-null container.
	 */
	public void initView(View containerView) {
		if (containerView == null) {
			DebugLog.logError("ReadyGeton", "container = null");
			return;
		}

		readyGetonView = (ViewGroup) containerView
				.findViewById(R.id.taxi_main_ready_geton);

		View enterBackgroundButton = readyGetonView
				.findViewById(R.id.taxi_ready_geton_enter_background_button);
		notGetonButton = readyGetonView
				.findViewById(R.id.taxi_ready_geton_not_goton_button);

		View locationImageView = readyGetonView
				.findViewById(R.id.taxi_ready_geton_location_imageview);
		View callImageView = readyGetonView
				.findViewById(R.id.taxi_ready_geton_call_imageview);

		View alreadyGotonImageView = readyGetonView
				.findViewById(R.id.taxi_ready_geton_goton_button);

		enterBackgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TaxiUtils.reportStat("27");

				TaxiUtils.openMapFramePage();
			}
		});
		notGetonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Bundle bundle = new Bundle();
				bundle.putString("key_order_id", TaxiUserInfo
						.getInstance().getOrderId());

				// The listener lets the next page cancel the order or set cancelHandled on this
				// instance.
				bundle.putParcelable("key_callback", new ReadyGetonListener());
				APIProxy.navi().navigateTo(TaxiNotGetOnPage.class, bundle);
			}
		});

		locationImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Frames both the user and the accepted driver on the map.
				MyPositionBubbleOverlay.getInstance().clearTabClicked();
				TaxiUserInfo mUserInfo = TaxiUserInfo.getInstance();
				TaxiMapController.getInstance().zoomToBounds(
						mUserInfo.getMocLat(), mUserInfo.getMocLng(),
						mUserInfo.getDriverReply().getLat(),
						mUserInfo.getDriverReply().getLng());
			}
		});
		callImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TaxiUserInfo mUserInfo = TaxiUserInfo.getInstance();
				// The driver's phone is dialled. When it is empty, the tap is
				// only logged.
				String number = mUserInfo.getDriverPhone();
				if (number != null && number.length() > 0) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + number));
					APIProxy.res().getBaseActivity().startActivity(intent);
				} else {
					DebugLog.logInfo("ReadyGeton", "driver tel is empty");
				}
			}
		});
		alreadyGotonImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TaxiUserInfo mUserInfo = TaxiUserInfo.getInstance();
				// With type "4", submitOrderComment also opens the pay page; the poll loop uses
				// the same type for auto-confirmation.
				submitOrderComment(mUserInfo.getOrderId(), "4");
				TaxiUtils.reportStat("32");
			}
		});
		bindCancelDialog(readyGetonView);
		bindDriverInfoClick(readyGetonView);
		// Restores the cancel dialog after the view is rebuilt if another page already marked the
		// cancellation handled.
		if (cancelHandled && cancelDialogView != null) {
			cancelDialogView.setVisibility(View.VISIBLE);
		}
	}

	private void bindDriverInfoClick(View containerView) {
		if (containerView != null) {
			View v = containerView
					.findViewById(R.id.taxi_ready_geton_driverinfo_linearlayout);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openDriverDetail();
				}
			});
		}
	}

	/**
	 * Passes the stored driver reply to the driver page; with no reply stored, only the stat is
	 * reported.
	 */
	private void openDriverDetail() {
		TaxiUtils.reportStat("25");
		ReplyInfo replyInfo = TaxiUserInfo.getInstance().getDriverReply();
		if (replyInfo != null) {
			Bundle bundle = new Bundle();
			bundle.putString("key_driver_name", replyInfo
					.getDriverName());

			bundle.putString("key_order_num", replyInfo
					.getOrderNum());
			bundle.putString("key_taxi_no", replyInfo.getTaxiNo());
			bundle.putString("key_driver_phone", replyInfo.getPhone());
			bundle.putString("key_driver_rate", replyInfo.getRate());
			APIProxy.navi().navigateTo(TaxiDriverDetailPage.class, bundle);
		}
	}

	/**
	 * Builds the pay page bundle from the driver reply and the current order id, starting that
	 * page at status 0; a null reply opens nothing.
	 */
	private void openPayPage(ReplyInfo replyInfo) {
		if (replyInfo != null) {
			final Bundle bundle = new Bundle();
			bundle.putString("key_order_id", TaxiUserInfo.getInstance()
					.getOrderId());
			bundle.putString("key_driver_name", replyInfo
					.getDriverName());

			bundle.putString("key_taxi_no", replyInfo.getTaxiNo());
			bundle.putString("key_taxi_company", replyInfo
					.getTaxiCompany());

			bundle.putString("key_order_num", replyInfo
					.getOrderNum());
			bundle.putString("key_tel_number", replyInfo.getPhone());
			bundle.putString("key_driver_rate", replyInfo.getRate());
			TaxiPayPage.PageState pageState = new TaxiPayPage.PageState();
			pageState.setStatus(0);
			bundle.putParcelable("key_page_status", pageState);
			APIProxy.navi().navigateTo(TaxiPayPage.class, bundle);
		}
	}

	/**
	 * The first call shows a one-time shortcut tip. Every dialog path sends the comment, but only
	 * the buttons open the pay page: OK does so for type "4", Cancel for any type, and cancelling
	 * the dialog opens nothing. Later calls send directly and open the pay page for type "4".
	 */
	private void submitOrderComment(final String orderId,
			final String commentType) {
		boolean isShown = TaxiPrefs.isAddShortcutTipShown(taxiPage.getActivity());
		if (!isShown) {
			AlertDialog dialog = new AlertDialog.Builder(taxiPage.getActivity())
					.setPositiveButton(R.string.taxi_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									TaxiUtils.reportStat("44");
									boolean hasShortcut = openTaxiShortcut();
									sendOrderComment(orderId, commentType, commentCallback);
									// A shortcut is added when the launcher check finds none, and
									// also when the check URI fails to parse.
									if (!hasShortcut) {
										addShortcut();
									}

									dialogInterface.dismiss();
									if (TextUtils.equals(commentType, "4")) {
										ReplyInfo replyInfo = TaxiUserInfo.getInstance().getDriverReply();
										openPayPage(replyInfo);
									}
								}
							}).setNegativeButton(R.string.taxi_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									sendOrderComment(orderId, commentType, commentCallback);
									ReplyInfo replyInfo = TaxiUserInfo.getInstance().getDriverReply();
									openPayPage(replyInfo);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialogInterface) {
									sendOrderComment(orderId, commentType, commentCallback);
								}
							}).create();
			View contentView = APIProxy.res().inflate(R.layout.new_taxi_add_shortcut_dialog_tip, null);
			dialog.setView(contentView);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			// The flag is saved as soon as the dialog shows, so the tip never appears again even
			// if it is cancelled.
			TaxiPrefs.setAddShortcutTipShown(taxiPage.getActivity(), true);
		} else {
			sendOrderComment(orderId, commentType, commentCallback);
			if (TextUtils.equals(commentType, "4")) {
				ReplyInfo replyInfo = TaxiUserInfo.getInstance().getDriverReply();
				openPayPage(replyInfo);
			}
		}

	}

	public void addShortcut() {
		APIProxy.settings().addShortcut("taxi", "百度打车", ComConstant.RESOURCES.TAXI_SHORTCUT_RESOURCE_ID);
	}

	/**
	 * Returns whether the launcher already has a shortcut with the label addShortcut uses and this
	 * component intent; a URI parse failure returns false.
	 */
	public boolean openTaxiShortcut() {
		Intent intent;
		String param = "component?comName=taxi&param={\"from\":\"taxi_shortcut_openapi\"}";
		try {
			intent = Intent.getIntent("intent://map/" + param + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return false;
		}
		return LauncherUtils.hasShortcut(APIProxy.res().getBaseActivity(), "百度打车", intent);
	}


	/**
	 * Handles the confirm-order reply. The progress dialog is dismissed first, and nothing more
	 * happens once readyGetonView is unset. Errno 0 or -304 ends the wait through cancelOrder;
	 * other errnos and HTTP status failures show a retry toast, and a null result shows a
	 * server-error toast.
	 */
	private ResultCallback<ServerError> commentCallback = new ResultCallback<ServerError>() {
		@Override
		public void onResult(ServerError result) {
			try {
				taxiPage.dismissProgressDialog();
				if (readyGetonView == null) {
					DebugLog.logInfo("ReadyGeton", "mReadyGetonView == null");
					return;
				}

				if (result == null) {
					APIProxy.res().toast(R.string.taxi_server_error);
				} else {
					int errno = result.getErrno();
					if (errno == 0 || errno == -304) {
						cancelOrder();
					} else {
						APIProxy.res()
								.toast(R.string.taxi_network_error_retry);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStatusCode(int statusCode) {
			taxiPage.dismissProgressDialog();

			APIProxy.res().toast(R.string.taxi_network_error_retry);
		}
	};

	/**
	 * Polling stops before the request, so no further position queries are scheduled once boarding
	 * is confirmed. A null order id falls back to the stored one.
	 */
	private void sendOrderComment(String orderId, String commentType,
			ResultCallback<ServerError> callback) {
		stopPolling();
		if (orderId == null) {
			TaxiUserInfo mUserInfo = TaxiUserInfo.getInstance();
			orderId = mUserInfo.getOrderId();
		}
		TaxiApi.getInstance().confirmOrder(orderId, commentType, callback);
	}

	/**
	 * A non-null result moves the driver marker, unless the driver abandoned the order: then, if
	 * cancelHandled is not set, polling stops, the cancellation is spoken and the cancel dialog
	 * shows. Status codes are ignored.
	 */
	private ResultCallback<RealtimeTaxiInfo> realtimeCallback = new ResultCallback<RealtimeTaxiInfo>() {
		@Override
		public void onResult(RealtimeTaxiInfo result) {
			if (result != null) {
				if (result.getDriverAbandon() == 1) {
					if (!cancelHandled) {
						stopPolling();
						speak("订单已经被司机取消了！");
						showCancelDialog();
					}
				} else {
					TaxiMapController.getInstance().updateDriverPosition(result);
				}
			}
		}

		@Override
		public void onStatusCode(int statusCode) {
		}
	};

	// Polls the taxi position every 2 s until 45 minutes after the order was placed.
	private final Handler pollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2001:
				TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
				long currentTime = System.currentTimeMillis();
				long diffTime = currentTime - startPollTime;
				// The window shrinks by the order age: with existTime 600 it is 2,700,000 −
				// 600,000 = 2,100,000 ms, so polling lasts 35 minutes.
				if (diffTime < 2700000L
						- existTime * 1000) {
					// Rescheduling before the query keeps the 2 s cadence; stopPolling removes
					// this pending message to end the loop.
					pollHandler.sendEmptyMessageDelayed(
							2001,
							2000L);
					queryRealtimeTaxi(userInfo.getOrderId());
					DebugLog.logInfo("ReadyGeton", "currentTime = "
							+ currentTime + "mStartPollTaxiposTime = "
							+ startPollTime + "diffTime = " + diffTime);
				} else {
					// At window end, an order older than 1,350,000 ms is confirmed as type "4"; a
					// younger one just stops polling. Example: existTime 1500 gives a 1,200,000 ms
					// window, then auto-confirmation.
					if (existTime * 1000 > 1350000L) {
						submitOrderComment(userInfo.getOrderId(), "4");
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Handed to the not-got-on and complaint pages in a bundle so they can call back into this
	 * ReadyGeton; writeToParcel writes no fields.
	 */
	public class ReadyGetonListener implements Parcelable {

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}

		public void cancelOrder() {
			ReadyGeton.this.cancelOrder();
		}

		public void markCancelHandled() {
			ReadyGeton.this.cancelHandled = true;
		}

	}

	private void queryRealtimeTaxi(String orderId) {
		TaxiApi.getInstance().pollTaxiPosition(orderId, realtimeCallback);
	}

	/**
	 * Speaks only when the page and its TTS manager exist; otherwise the message is dropped.
	 */
	private void speak(final String message) {
		if (taxiPage != null && taxiPage.ttsManager != null) {
			taxiPage.ttsManager.speak(message,
					false);
		}
	}

	/**
	 * The argument only gates the update; the name, taxi label and rating come from the driver
	 * reply stored in TaxiUserInfo. The name shows as its first character plus a fixed honorific.
	 * The rate is truncated, so "4.8" gives 4 stars, and an unparsable rate leaves the bar as it
	 * was.
	 */
	public void showDriverReply(ReplyInfo replyInfo) {
		TextView driverNameTextView = (TextView) readyGetonView
				.findViewById(R.id.taxi_ready_geton_driver_name_textview);
		TextView taxiNumberTextView = (TextView) readyGetonView
				.findViewById(R.id.taxi_ready_geton_no_company_textview);
		RatingBar ratingBar = (RatingBar) readyGetonView
				.findViewById(R.id.taxi_ready_geton_driver_ratingbar);
		if (readyGetonView != null && replyInfo != null) {
			replyInfo = TaxiUserInfo.getInstance().getDriverReply();
			if (!TextUtils.isEmpty(replyInfo.getDriverName())) {
				driverNameTextView.setText(replyInfo.getDriverName()
						.substring(0, 1)
						+ "" + new String("师傅"));
			}
			taxiNumberTextView.setText(replyInfo.getTaxiLabel());

			try {
				int number = (int) Double.parseDouble(replyInfo.getRate());
				ratingBar.setRating(number);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean handleBack(Bundle bundle) {
		return true;
	}

	public void stopPolling() {
		if (pollHandler != null) {
			pollHandler.removeMessages(2001);
		}
	}

	/**
	 * Pending messages are cleared, existTime reset and the start time taken before the first
	 * immediate poll; the order age is fetched last, so until it arrives the window is the full
	 * 2,700,000 ms.
	 */
	public void startPolling() {
		DebugLog.logError("debug11", "call startPollTaxipos");
		stopPolling();
		existTime = 0;
		startPollTime = System.currentTimeMillis();
		if (pollHandler != null) {
			pollHandler.sendEmptyMessage(2001);
		}
		loadOrderExistTime();
	}

	@Override
	public void onPause() {
		stopPolling();
	}

	@Override
	public void show() {
		if (readyGetonView != null) {
			readyGetonView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Alerts the user by vibrating, then playing the default ringtone.
	 */
	public void showTips() {
		showVibrate();
		showSoundTip();

		APIProxy.res().getBaseActivity();
	}

	private void showVibrate() {
		VibratorUtil.vibrate(APP_CONTEXT, 500);
	}

	private void showSoundTip() {
		RingtonePlayer.playDefaultRingtone(APP_CONTEXT);
	}

	/**
	 * Stopping first means a hidden panel schedules no more position queries.
	 */
	@Override
	public void hide() {
		stopPolling();
		if (readyGetonView != null) {
			readyGetonView.setVisibility(View.GONE);
		}
	}

	/**
	 * 16 is the same UI state value that onResume checks before restarting polling.
	 */
	@Override
	public int getPageType() {
		return 16;
	}

	private void showCancelDialog() {
		if (cancelDialogView != null) {
			cancelDialogView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing without a page; otherwise it stops polling, switches to the idle UI, recentres
	 * the map on the user and clears cancelHandled for the next order.
	 */
	private void cancelOrder() {
		if (taxiPage != null) {
			stopPolling();
			taxiPage.showIdleUi();
			TaxiMapController.getInstance().moveToUserLocation();
			cancelHandled = false;
		}
	}

	private void bindCancelDialog(View readyGetonView) {
		if (readyGetonView != null) {
			cancelDialogView = readyGetonView
					.findViewById(R.id.order_cancel_dlg_container);
			// Swallow touches so the views below the dialog stay inactive.
			cancelDialogView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			// Confirm ends the wait locally and hides the dialog; complain opens the complaint
			// page with a callback that can also cancel the order.
			TextView confirmButton = (TextView) cancelDialogView
					.findViewById(R.id.order_cancel_confirm_btn);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelOrder();
					cancelDialogView.setVisibility(View.GONE);
				}
			});
			TextView complainBtn = (TextView) cancelDialogView
					.findViewById(R.id.order_cancel_complain_btn);
			complainBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Bundle bundle = new Bundle();
					bundle.putString("key_order_id", TaxiUserInfo
							.getInstance().getOrderId());
					bundle.putParcelable("key_callback",
							new ReadyGetonListener());
					APIProxy.navi().navigateTo(TaxiComplainPage.class, bundle);
				}
			});
		}
	}

	/**
	 * Returns false for any holder, and recordState and restoreState keep nothing, so this panel
	 * persists no state.
	 */
	@Override
	public boolean acceptsState(GetOnPageState stateHolder) {
		return false;
	}

	@Override
	public void recordState(GetOnPageState stateHolder) {

	}

	@Override
	public void restoreState(GetOnPageState stateHolder) {

	}

	@Override
	public void onResume() {
		// Polling restarts only in UI state 16; startPolling takes a new start time and refetches
		// the order age, so the window is recomputed rather than resumed.
		if (TaxiUserInfo.getInstance().getUserUiState() == 16) {
			startPolling();
		}
	}

}
