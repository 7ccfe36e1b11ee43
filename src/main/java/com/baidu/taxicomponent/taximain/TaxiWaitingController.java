/*
 * Drives the screen shown after a taxi order is sent. It binds the waiting-panel views, polls the
 * server every 3 seconds for a driver reply, and runs a 120-second countdown with a growing count
 * of cars the order was pushed to. Both loops run on one Handler as self-rescheduling messages,
 * started by startWaiting and stopped by stopPolling and stopCountDown. startTimeMillis is the
 * shared clock read by the countdown, the car count, the saved page state and onResume. A driver
 * reply switches the page through handleUserInfo, and an expired countdown flips the panel to a
 * resend state; bindViews must run before any of this, since every step uses the views it finds.
 */
package com.baidu.taxicomponent.taximain;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiDialog;
import com.baidu.taxicomponent.TaxiEventListener;
import com.baidu.taxicomponent.TaxiManager;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.api.CancelOrderCallback;
import com.baidu.taxicomponent.api.OrderRequestCallback;
import com.baidu.taxicomponent.api.ResponseCallback;
import com.baidu.taxicomponent.api.TaxiApiClient;
import com.baidu.taxicomponent.http.AsyncHttpClient;
import com.baidu.taxicomponent.util.TaxiLog;
import com.baidu.taxicomponent.model.CancelOrder;
import com.baidu.taxicomponent.model.CheatInfo;
import com.baidu.taxicomponent.model.RepeatedOrderInfo;
import com.baidu.taxicomponent.model.ReplyInfo;
import com.baidu.taxicomponent.model.ServerError;
import com.baidu.taxicomponent.model.SuccessInfo;
import com.baidu.taxicomponent.state.PageStateListener;
import com.baidu.taxicomponent.state.model.CountdownState;
import com.baidu.taxicomponent.state.util.ToastUtils;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.taxitip.TaxiBanedTipDialog;
import com.baidu.newtaxicomponent.taxitip.TaxiOkCancelDialog;
import com.baidu.taxicomponent.views.TaxiPriceSelectBar;

import java.util.ArrayList;
import java.util.Random;

/**
 * Besides the view logic, the class answers the host's lifecycle calls (pause, resume, show, hide,
 * back) and saves or restores the countdown start time through CountdownState.
 */
public class TaxiWaitingController implements TaxiManager, PageStateListener<CountdownState>, PageLifecycle  {

	private View waitingView;
	private LinearLayout resubmitLayout;
	private LinearLayout countDownLayout;
	private TextView carNumberText;
	private TextView leftSecondText;
	private ImageView locationImage;
	private TextView titleText;
	private Button cancelOrderButton;
	private Button cancelButton;
	private Button enterBackgroundButton;
	private Button resubmitButton;
	private TaxiPage taxiPage;
	
	TaxiOkCancelDialog cancelDialog;
	TaxiDialog taxiDialog;

	private int leftSeconds;
	private int carNumberBase;
	/**
	 * Placeholder upper bound for the car count; startWaiting overwrites it from the user info
	 * before any countdown tick reads it.
	 */
	private int carNumberLimit = 70;
	private int currentCarNumber = 0;
	/**
	 * -1 means no countdown has started yet; onResume checks this before it tries to resume one.
	 */
	private long startTimeMillis = -1;
	private boolean isCountingDown;
	/**
	 * Extra price sent with a resubmitted order, set by the price select bar; stays 0 when nothing
	 * is chosen.
	 */
	private int addPrice = 0;
	/**
	 * When true, the next startCountDown keeps the existing startTimeMillis instead of restarting
	 * the clock; startCountDown then clears it.
	 */
	private boolean restoredFromState = false;

    public TaxiWaitingController(TaxiPage taxiPage) {
		this.taxiPage = taxiPage;
	}

	/**
	 * A null container leaves every view field null, so the show-state methods and callbacks that
	 * use them must not run before a successful bind.
	 */
	public void bindViews(View container) {
		if (container != null) {
			waitingView = container.findViewById(R.id.taxi_main_wating);
			resubmitLayout = (LinearLayout) waitingView.findViewById(R.id.taxi_watingtaxi_resubmmit_linearlayout);
			countDownLayout = (LinearLayout) waitingView.findViewById(R.id.taxi_count_down_linearlayout);
			carNumberText = (TextView) waitingView.findViewById(R.id.taxi_waitingtaxi_push_carnumber_textview);
			leftSecondText = (TextView) waitingView.findViewById(R.id.taxi_waitingtaxi_left_second_textview);
			locationImage = (ImageView) waitingView.findViewById(R.id.taxi_location_imageview);
			titleText = (TextView) waitingView.findViewById(R.id.taxi_waitingtaxi_title_textview);
			cancelOrderButton = (Button) waitingView.findViewById(R.id.taxi_waitingtaxi_cancel_order_textview);
			// The cancel and background buttons are looked up in the outer container, not inside
			// the waiting panel.
			cancelButton = (Button) container.findViewById(R.id.taxi_cancle_waiting_button);
			enterBackgroundButton = (Button) container.findViewById(R.id.taxi_ready_waitingtaxi_enter_background_button);
			resubmitButton = (Button) waitingView.findViewById(R.id.taxi_resubmit_button);
			
			resubmitButton.setEnabled(true);
			resubmitButton.setOnClickListener(resubmitClickListener);
			enterBackgroundButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TaxiHelper.addControlLog("MCTaxiMainPG.taxi_wait");
					TaxiHelper.openMapFramePage();
				}
			});
			locationImage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					taxiPage.updateMyLocation();
				}
			});
			cancelButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			cancelOrderButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TaxiHelper.addControlLog("TaxiMainPG.taxi_cancel_order_clk");	
		            OnClickListener okListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelOrder();
						}
					};
					// The dialog is kept in cancelDialog so dismissDialogs can close it if the
					// panel switches to resend while it is open.
					cancelDialog = TaxiOkCancelDialog.showOkCancelDialog(taxiPage.getActivity(),
							R.string.taxi_cancle_order,
							R.string.taxi_confirm_cancel_order, okListener);
				}
			});
			// The price bar is set up before the panel is put into its waiting layout.
			setupAddPrice();
			showWaitingState();
			//for-test
			setupTestButtons(container);
		}
	}
    
	private void showCheatTip(CheatInfo cheatInfo, OnClickListener listener) {
		TaxiBanedTipDialog.show(taxiPage.getActivity(), cheatInfo, listener);
	}

	/**
	 * Sets isWaiting, which onBackPressed reads, and shows the countdown with its background and
	 * cancel-order buttons.
	 */
	void showWaitingState() {
		isWaiting = true;
		resubmitLayout.setVisibility(View.GONE);
		countDownLayout.setVisibility(View.VISIBLE);
		enterBackgroundButton.setVisibility(View.VISIBLE);
		cancelOrderButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.GONE);
		titleText.setText(R.string.taxi_waitingtaxi);
	}

	/**
	 * The mirror image of showWaitingState. It also closes any open dialog, since a pending cancel
	 * prompt no longer applies once the order has timed out.
	 */
	void showResendState() {
		isWaiting = false;
		resubmitLayout.setVisibility(View.VISIBLE);
		countDownLayout.setVisibility(View.GONE);
		enterBackgroundButton.setVisibility(View.GONE);
		cancelOrderButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.VISIBLE);
		titleText.setText(R.string.taxi_resend_order);
		dismissDialogs();
	}

	/**
	 * References are cleared after dismissal so a later call does not dismiss a stale dialog.
	 */
	private void dismissDialogs() {
		if (taxiDialog != null && taxiDialog.isShowing()) {
			taxiDialog.dismiss();
			taxiDialog = null;
		}
		if (cancelDialog != null && cancelDialog.isShowing()) {
			cancelDialog.dismiss();
			cancelDialog = null;
		}
		taxiPage.dismissProgressDialog();
	}

	/**
	 * Sends the cancel request for the order id and city held in the shared user info. The
	 * progress dialog is shown only when a request was created, and dismissing that dialog aborts
	 * the request.
	 */
	private void cancelOrder() {
		TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
		String orderId = userInfo.getOrderId();
		String cityId = userInfo.getCityId();

		CancelOrderCallback<CancelOrder> handleData = new CancelOrderCallback<CancelOrder>() {

			@Override
			public void onSuccess(CancelOrder data) {

			}

			@Override
			public void onError(int errorCode) {
				// An error code of 0 is treated as a completed cancellation: both loops stop and
				// the home view is shown; any other code offers a retry message.
				if (errorCode == 0) {
					stopPolling();
					stopCountDown();
					if (taxiPage.getActivity() != null) {
						taxiPage.dismissProgressDialog();
						taxiPage.showHomeView();
					}
				} else {
					if (taxiPage.getActivity() != null) {
						taxiPage.dismissProgressDialog();
						taxiDialog = new TaxiDialog(taxiPage.getActivity(),
								R.string.taxi_tip,
								R.string.taxi_cancel_order_failed_retry);
						taxiDialog.show();
					}
				}
			}

			@Override
			public void onCancelOrder(int errno, CancelOrder cancelOrder) {
				if (taxiPage.getActivity() != null) {
					taxiPage.dismissProgressDialog();
					// Prefers the server's error text and falls back to the generic failure string
					// when it is null or empty.
					String errText = "";
					if (cancelOrder != null) {
						errText = cancelOrder.getErrText();
					}
					if (errText == null || errText.length() == 0) {
						errText = APIProxy.res().getString(R.string.taxi_cancel_order_failed);
					}
					String tipText = APIProxy.res().getString(R.string.taxi_tip);
					// For -751 the OK button stops polling and the countdown, then routes by order
					// type as for a driver reply; -750 only shows the server text; any other errno
					// shows the generic retry message.
					if (errno == -751) {
						final TaxiDialog dialog = new TaxiDialog(taxiPage.getActivity(),
								tipText, errText);
						taxiDialog = dialog;
						dialog.setOkListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								stopPolling();
								stopCountDown();
								dialog.dismiss();
								TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
								handleUserInfo(userInfo);
							}
						});
						dialog.show();
					} else if (errno == -750) {
						taxiDialog = new TaxiDialog(taxiPage.getActivity(),
								tipText, errText);
						taxiDialog.show();
					} else {
						taxiDialog = new TaxiDialog(taxiPage.getActivity(),
								R.string.taxi_tip,
								R.string.taxi_cancel_order_failed_retry);
						taxiDialog.show();
					}

				}
			}
		};

		final AsyncHttpClient asyncHttpClient = TaxiApiClient.getInstance()
				.cancelOrder(orderId, cityId, handleData);
		if (asyncHttpClient != null) {
			DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (taxiPage.getActivity() != null) {
						asyncHttpClient
								.cancelRequests(taxiPage.getActivity(), true);
					}
				}
			};

			taxiPage.showProgressDialog(R.string.taxi_cancling_order,
					onDismissListener);
		}
	}

	private void goBack() {
		taxiPage.showHomeView();
	}

    /**
     * Handles the resubmit request. Every branch re-enables the resubmit button that the click
     * listener disabled, and all UI work is skipped once the page has no activity.
     */
    OrderRequestCallback<SuccessInfo> orderSubmitCallback = new OrderRequestCallback<SuccessInfo>() {

        @Override
        public void onError(int errorCode) {
            if (taxiPage.getActivity() != null) {
            	resubmitButton.setEnabled(true);
                taxiPage.dismissProgressDialog();
                // For -602 the order is routed by its type, the same way a driver reply is routed.
                if (errorCode == -602) {
          			TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
                    handleUserInfo(userInfo);
                } 
            }
        }

        @Override
        public void onSuccess(SuccessInfo data) {
            if (taxiPage.getActivity() != null) {
            	resubmitButton.setEnabled(true);
	            taxiPage.dismissProgressDialog();
	            APIProxy.res().toast("订单已发送");
	            showWaitingState();
	            startWaiting();
            }
        }
        
        @Override
        public void onCheatOrder(int errorCode, CheatInfo cheatInfo) {
            if (taxiPage.getActivity() != null) {
                taxiPage.dismissProgressDialog();
            	resubmitButton.setEnabled(true);
            	// The cheat error is handed to ServerError with cheatCallback, whose handlers show
            	// the warning or ban tip.
            	ServerError.dispatchCheatError(errorCode, cheatCallback, cheatInfo);
            }
        }

        @Override
        public void onRepeatedOrder(int errorCode,
                RepeatedOrderInfo repeatedOrderInfo) {
            if (taxiPage.getActivity() != null) {
                taxiPage.dismissProgressDialog();
            	resubmitButton.setEnabled(true);
                if (repeatedOrderInfo != null) {
                    // Last status 1 resumes waiting on the existing order, 2 jumps to the arrived
                    // view, and any other status leaves the resend panel as it is.
                    switch (repeatedOrderInfo.getLastStatus()) {
                    case 1:
                        showWaitingState();
                        startWaiting();
                        break;

                    case 2:
                        taxiPage.showArrivedView();
                        break;
                    
                    default:
                        break;
                    }
                }
            }
        }
    };
    
    /**
     * Both handlers show the same tip dialog; only the action on dismissal differs. A warning
     * resumes waiting, while a ban returns to the home view.
     */
    private TaxiEventListener cheatCallback = new TaxiEventListener() {
		
		@Override
		public void onWarned(CheatInfo cheatInfo) {
            resubmitButton.setEnabled(true);
            taxiPage.dismissProgressDialog();
            OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					showWaitingState();
					startWaiting();
				}
			};
            showCheatTip(cheatInfo, listener);
		}
		
		@Override
		public void onBanned(CheatInfo cheatInfo) {
			resubmitButton.setEnabled(true);
            taxiPage.dismissProgressDialog();
            OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
	        		taxiPage.showHomeView();
				}
			};
            showCheatTip(cheatInfo, listener);
		}
	};

    /**
     * Disables the button so a second tap cannot send a duplicate request; the submit callbacks,
     * the progress-dialog cancel, or a null client turn it back on.
     */
    OnClickListener resubmitClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!resubmitButton.isEnabled()){
				ToastUtils.showShortToast("请求正在发送中，请耐心等待。。。");
			}
			resubmitButton.setEnabled(false);
			final AsyncHttpClient asyncHttpClient = TaxiApiClient.getInstance()
			        .resubmitUserReq(addPrice, orderSubmitCallback);
	        if (asyncHttpClient != null) {
	            taxiPage.showProgressDialog(
	                    R.string.taxi_loading_sending,
	                    R.string.taxi_loading_sending_tip,
	                    new DialogInterface.OnCancelListener() {
	                        public void onCancel(DialogInterface dialog) {
	                            if (taxiPage.getActivity() != null) {
	                                asyncHttpClient.cancelRequests(taxiPage.getActivity(), true);
					            	resubmitButton.setEnabled(true);
	                            }
	                        }
	                    });
	        } else {
            	resubmitButton.setEnabled(true);
	        }
		}
	};

	private boolean isWaiting = false;
	/**
	 * Countdown length: 120000 ms, shown as 120 seconds.
	 */
	private static final long TIMEOUT_DURATION = 120000; 
	private static final long COUNT_DOWN_LENTH = TIMEOUT_DURATION; 

	private static final int MSG_PULL_ORDER_INFO = 1002;
	private static final int MSG_COUNT_DOWN = 1003;

	/**
	 * One Handler carries both loops. Each message re-posts itself before doing its work, so
	 * removing the pending message of that kind is enough to stop its loop.
	 */
	private final Handler countDownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_PULL_ORDER_INFO:
					sendEmptyMessageDelayed(MSG_PULL_ORDER_INFO, 3000);
					queryDriver();
					break;

				case MSG_COUNT_DOWN:
					if (isCountingDown) {
						// Ticks every 500 ms, so the seconds display changes within half a second
						// of each real second; the isCountingDown check stops a tick that is
						// already queued.
						sendEmptyMessageDelayed(MSG_COUNT_DOWN, 500);
						updateCountDown();
					}
					break;

				default:
					break;
			}
		}
	};
	
	/**
	 * A limit of 0 from the user info becomes 120 cars. Polling is cleared first so only one
	 * 3-second poll chain exists, and the first poll is sent at once.
	 */
	public void startWaiting(){
		int limit = TaxiUserInfo.getInstance().getLimit();
		if(limit == 0) {
			limit = 120;
		}
		carNumberLimit = limit;
		if(carNumberLimit == 0){
			carNumberLimit = new Random(System.currentTimeMillis()).nextInt(15) + 1;
		}
		stopPolling();
		if (countDownHandler != null) {
			countDownHandler.sendEmptyMessage(MSG_PULL_ORDER_INFO);
			
			startCountDown();
		}
	}
	public void stopPolling() {
		if (countDownHandler != null) {
			countDownHandler.removeMessages(MSG_PULL_ORDER_INFO);
		}
	}

	/**
	 * Resets the car count to 0 so the first tick picks a new random base. The whole 120 seconds
	 * are shown unless a restored start time is being kept.
	 */
	private void startCountDown() {
		stopCountDown();
		currentCarNumber = 0;
		leftSeconds = (int) COUNT_DOWN_LENTH/1000;
		if (!restoredFromState) {
			startTimeMillis = System.currentTimeMillis();
		}
		restoredFromState = false;
		TaxiLog.warning("test", "startCountDown " + startTimeMillis);
		isCountingDown = true;
		countDownHandler.sendEmptyMessage(MSG_COUNT_DOWN);
	}

	private void stopCountDown() {
		isCountingDown = false;
		countDownHandler.removeMessages(MSG_COUNT_DOWN);
	}

	/**
	 * Closes open dialogs first. Order type 0 goes to the arrived view and 1 to the realtime view;
	 * any other type or a null user info changes nothing.
	 */
	private void handleUserInfo(TaxiUserInfo userInfo) {
		dismissDialogs();
		if (null != userInfo) {
			int orderType = userInfo.getOrderType();
			if (orderType == 0) {
				taxiPage.showArrivedView();
				taxiPage.updateArrivedView();
			} else if (orderType == 1) {
				taxiPage.showRealtimeView();
				taxiPage.updateRealtimeView();
			}
		}
	}

	private void queryDriver() {
		final TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
		// The reply is stored in the shared user info even when the page has lost its activity;
		// errors are ignored because the next poll 3 seconds later retries.
		ResponseCallback<ReplyInfo> handleData = new ResponseCallback<ReplyInfo>() {

			@Override
			public void onSuccess(ReplyInfo driverReply) {
				if (null != driverReply) {
					userInfo.setDriverReply(driverReply);
					if (taxiPage.getActivity() == null) {
						return;
					}
					handleUserInfo(userInfo);
				}
			}

			@Override
			public void onError(int errorCode) {
			}
		};

		TaxiApiClient.getInstance().requestDriverReply(userInfo.getOrderId(),
				userInfo.getBduss(), handleData);
	}

	/**
	 * The remaining seconds come from the wall clock, not a tick counter, so missed ticks do not
	 * drift. Example: 45300 ms past gives 120 - 45 = 75, shown zero-padded as "075".
	 */
	protected void updateCountDown() {
		long timePast = System.currentTimeMillis() - startTimeMillis;
		leftSeconds = (int) (COUNT_DOWN_LENTH / 1000 - timePast / 1000);
		if (leftSeconds >= 0) {
			String leftSecondString = String.valueOf(leftSeconds);
			while(leftSecondString.length()<3) {
				leftSecondString = "0" + leftSecondString;
			} 
			leftSecondText.setText(leftSecondString);

			// On the first tick after a start only the base is chosen, and the car text keeps its
			// old value until the next tick.
			if (currentCarNumber == 0) {
				randomizeCarNumberBase(carNumberLimit);
				currentCarNumber = carNumberBase;
				return;
			}
			// nextInt(3) is 1 or 2 in two of three cases, so about two ticks in three recompute
			// the car number.
			boolean isFlash = new Random(System.currentTimeMillis()).nextInt(3) < 1 ? false : true;
			if (isFlash) {
				updateCarNumber(carNumberLimit);
			}
			carNumberText.setText(String.valueOf(currentCarNumber));
		} else {
			// The countdown is stopped first, so the resend setup runs only once when the time
			// runs out.
			stopCountDown();
			showResendState();
		}
	}

	/**
	 * Grows the count from the base toward the limit in two straight stretches, 60% of the limit
	 * over the first 40 s and 40% over the remaining 80 s. With limit 120 and base 24: at 20 s, 24
	 * + 120*0.6*0.5 = 60; at 80 s, 24 + 72 + 24 = 120; larger results are capped at the limit.
	 */
	private void updateCarNumber(int carNumberLimit) {
		long currentPastTime = System.currentTimeMillis() - startTimeMillis;
		long breakTime = 40000;
		
		if (currentPastTime < breakTime) {
			currentCarNumber = (int) (carNumberBase + carNumberLimit * 0.6 * currentPastTime / breakTime);
		} else {
			currentCarNumber = (int) (carNumberBase + carNumberLimit * 0.6 + carNumberLimit * 0.4 * (currentPastTime - breakTime) / (TIMEOUT_DURATION      - breakTime));
		}
		if (currentCarNumber > carNumberLimit) {
			currentCarNumber = carNumberLimit;
		}
	}

	/**
	 * Example: limit 120 gives 24 plus nextInt(4), so 24 to 27. Limit 3 gives 0 - 0 = 0, so
	 * nextInt(1) yields 0 and the base is then raised to 1.
	 */
	private void randomizeCarNumberBase(int carNumberLimit) {
		//“有几个车接单”的基数从 Limit / 5 开始，随机增加不超过 Limit / 5 - Limit / 6 的值
		carNumberBase = carNumberLimit / 5 + new Random(System.currentTimeMillis()).nextInt(carNumberLimit / 5 - carNumberLimit / 6  == 0 ? 1 : carNumberLimit / 5 - carNumberLimit / 6);
		
		if(carNumberBase == 0){
			carNumberBase= 1;
		}
	}

	/**
	 * Always consumes the back press. While waiting it does nothing, and only in the resend state
	 * does it leave for the home view.
	 */
	@Override
	public boolean onBackPressed(Bundle args) {
		if(!isWaiting) {
			goBack();
			APIProxy.navi().navigateTo(TaxiPage.class,null,true);
		}
		return true;
	}
	@Override
	public void onPause() {
		stopPolling();
	}
	@Override
	public void onResume() {
		// The 4 compared here is the value getPageType returns. In any other state the clock is
		// simply reset; in state 4 with a known start time, either one final poll runs after
		// expiry or the countdown resumes with the kept start time.
		if(TaxiUserInfo.getInstance().getUserUiState() != 4) {
			startTimeMillis = System.currentTimeMillis();
		} else {
			if(startTimeMillis!= -1) {
				if (System.currentTimeMillis() - startTimeMillis > COUNT_DOWN_LENTH) {
					queryDriver();
				} else {
					restoredFromState = true;
					startWaiting();
				}
			}
		}
	}
	@Override
	public void show() {
		if (waitingView!= null) {
			waitingView.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void hide() {

		// Both loops are stopped so no polling or UI updates continue while the panel is hidden.
		stopPolling();
		stopCountDown();
		if (waitingView!= null) {
			waitingView.setVisibility(View.GONE);
		}
	}
	@Override
	public int getPageType() {
		return 4;
	}
	@Override
	public boolean isStateApplied(CountdownState stateHolder) {
		TaxiLog.warning("test", "naviToOtherPage : " + startTimeMillis);
		long timePastLong = System.currentTimeMillis() - stateHolder.startCountDownTime;
		// The 3 h TaxiManager timeout, qualified because the private 120 s TIMEOUT_DURATION shadows it
		if (timePastLong > TaxiManager.TIMEOUT_DURATION) {
			taxiPage.showHomeView();
			return true;
		} else {
			return false;
		}
	}
	@Override
	public void applyState(CountdownState stateHolder) {
		startTimeMillis = stateHolder.startCountDownTime;
		restoredFromState = true;
		TaxiLog.warning("test", "restorePageState : " + startTimeMillis);

	}
	@Override
	public void setPageState(CountdownState stateHolder) {
		TaxiLog.warning("test", "saveStateToHolder: " + startTimeMillis);
		stateHolder.startCountDownTime = startTimeMillis;
	}
	
	/**
	 * The section stays hidden when the user info has add-price turned off or no labels; otherwise
	 * the bar's selection maps to an amount.
	 */
	private void setupAddPrice() {
		if(waitingView!=null){
			final View addPriceLinerLayout = waitingView.findViewById(R.id.taxi_addprice_linearlayout);
			TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
	        // 不加价情况
	        if (!userInfo.isAddPrice()) {
	            addPriceLinerLayout.setVisibility(View.GONE);
	            return;
	        } else {
	        	addPriceLinerLayout.setVisibility(View.VISIBLE);
	        }
			
			final int[] addPrices = userInfo.getAddPriceAmounts();
	        ArrayList<String> addPriceList = userInfo.getAddPriceLabels();
	        if (addPriceList == null) {
	            addPriceLinerLayout.setVisibility(View.GONE);
	        } else {
	        	TaxiPriceSelectBar.OnItemSelectListener disSelBarOnClickInterface = new TaxiPriceSelectBar.OnItemSelectListener() {
		            @Override
		            public void onItemSelected(int index) {
		            	// Indexes outside the amount array are ignored, so addPrice keeps its
		            	// previous value.
		            	if (addPrices!=null && index >=0 && index < addPrices.length) {
		            		addPrice = addPrices[index];
		            	}
		            }
		        };
	            
	    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	    				ViewGroup.LayoutParams.WRAP_CONTENT,
	    				ViewGroup.LayoutParams.WRAP_CONTENT);
	    		params.gravity = Gravity.CENTER;
	    		
    			LayoutInflater inflater = APIProxy.res().getInflater();
    			View view = inflater.inflate(R.layout.taxi_price_selectbar, null);
    	        try{
    	        	TaxiPriceSelectBar b = (TaxiPriceSelectBar) view.findViewById(R.id.taxi_disSelectBar);
    				b.setData(addPriceList, disSelBarOnClickInterface, 0, 0);
    				view.setLayoutParams(params);

    				view.setFocusable(true);
    				view.setVisibility(View.VISIBLE);
    		        FrameLayout addPriceContainer = (FrameLayout) addPriceLinerLayout.findViewById(R.id.taxi_waitingtaxi_addprice_container);
    		        // Only one price bar is ever attached, even if bindViews runs more than once.
    		        if (addPriceContainer.getChildCount() == 0) {
    		            addPriceContainer.addView(view);
    		        }
    	        } catch (ClassCastException e) {
    	        	addPriceLinerLayout.setVisibility(View.GONE);
    	        	TaxiHelper.addControlLog("Error.Taxi.AddPirceCast");
    	        	e.printStackTrace();
    	        }
	        	
	        }
		
		
		}
	}


	private void setupTestButtons(View container) {
		
		Button btnJiedan = (Button)container.findViewById(R.id.btn_jiedan);
    	Button btnJieTenSec = (Button)container.findViewById(R.id.btn_jian_ten_sec);
    	
    	btnJiedan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores a made-up driver reply in the shared user info.
				ReplyInfo info = new ReplyInfo();
				info.setDriverName("张三");
				TaxiUserInfo.getInstance().setDriverReply(info);;
			}
		});
    	
    	btnJieTenSec.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves the clock back 10 seconds, so the next tick shows 10 seconds less (for
				// example 75 becomes 65) and the car count jumps ahead to match.
				startTimeMillis -= 10000;
			}
		});

	}
}
