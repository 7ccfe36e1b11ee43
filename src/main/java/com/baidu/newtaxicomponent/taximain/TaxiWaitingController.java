/*
 * Runs the screen shown while an order waits for a driver to accept it, from binding its views
 * through polling, countdown, resubmission and cancellation. bindView wires the buttons, the
 * optional add-price bar and the SOS confirmation panel. startDriverPolling then drives one
 * Handler that re-sends a reply request every three seconds and ticks a five-minute countdown
 * every half second. When the countdown passes zero the screen switches to a resubmit state, where
 * the resubmit button resends the order with the chosen add-price and SOS flag. Countdown start
 * time, SOS flag and extra price are fields shared across these callbacks, and the countdown start
 * can be saved to and loaded from a WaitingPageState.
 */
package com.baidu.newtaxicomponent.taximain;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.newtaxicomponent.TaxiConsts;
import com.baidu.newtaxicomponent.TaxiDialog;
import com.baidu.newtaxicomponent.TaxiOrderListener;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.state.RecordablePage;
import com.baidu.newtaxicomponent.state.holder.WaitingPageState;
import com.baidu.newtaxicomponent.mapcontrol.TaxiMapController;
import com.baidu.newtaxicomponent.models.CancelOrderInfo;
import com.baidu.newtaxicomponent.models.CheatInfo;
import com.baidu.newtaxicomponent.models.RepeatedOrderInfo;
import com.baidu.newtaxicomponent.models.ReplyInfo;
import com.baidu.newtaxicomponent.models.ServerError;
import com.baidu.newtaxicomponent.models.SuccessInfo;
import com.baidu.newtaxicomponent.models.TaxiInfo;
import com.baidu.newtaxicomponent.network.OrderCallback;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.network.TripCallback;
import com.baidu.newtaxicomponent.taxitip.TaxiBanedTipDialog;
import com.baidu.newtaxicomponent.taxitip.TaxiOkCancelDialog;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.util.ToastHelper;
import com.baidu.newtaxicomponent.views.TaxiPriceSelectBar;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * 等待司机应答的页面.
 */
public class TaxiWaitingController implements TaxiConsts, RecordablePage<WaitingPageState>, TaxiPageLifecycle {
    /**
     * Period in milliseconds between countdown ticks, so the on-screen seconds and car number
     * refresh twice a second.
     */
    private static final long COUNT_DOWN_INTERVAL = 500;
    /**
     * Delay in milliseconds before each next driver-reply request is sent.
     */
    private final int POLLING_INTERVAL = 3000;
    /**
     * Message code that triggers one driver-reply request and schedules the next one.
     */
    private final int MSG_REQUEST_REPLY = 0x3EA;
    /**
     * Message code for one countdown tick; it is only rescheduled while countingDown is true.
     */
    private final int MSG_COUNT_DOWN = 0x3EB;

    /**
     * One-shot flag: when set, the next startCountDown keeps the existing startTime instead of
     * resetting it, then clears the flag.
     */
    private boolean resumedFromBackground = false;
    /**
     * Sent with each resend request; the submit callback advances the stored SOS success count
     * only while this is true.
     */
    private boolean sosConfirmed = false;

    /**
     * Host page that owns navigation, progress dialogs and the text-to-speech manager used by the
     * callbacks.
     */
    private TaxiPage page = null;

    private View waitingView = null;
    private View sosDialogView = null;
    private LinearLayout resubmitLayout = null;
    private LinearLayout countDownLayout = null;
    private TextView carNumberText = null;
    private TextView leftSecondText = null;
    private ImageView locationIcon = null;
    private TextView titleText = null;
    private Button cancelWaitingButton = null;
    private Button cancelOrderButton = null;

    private Button enterBackgroundButton = null;
    private Button resubmitButton = null;
    /**
     * Last plain dialog or ok/cancel dialog opened here; dismissDialogs closes and clears them on
     * state changes.
     */
    TaxiDialog dialog = null;
    TaxiOkCancelDialog okCancelDialog = null;

    /**
     * -1 means no countdown has started yet; onResume skips its resume logic while it
     * holds this value.
     */
    private long startTime = -1;
    /**
     * Upper bound for the animated car count, replaced by the number of nearby taxis each time
     * polling starts.
     */
    private int carNumberLimit = 70;
    /**
     * Car count currently shown; 0 tells the next countdown tick to choose a new starting value.
     */
    private int currentCarNumber = 0;
    /**
     * Starting car count chosen by pickCarNumberStart; updateCarNumber grows the count from here.
     */
    private int carNumberStart;
    /**
     * Whole seconds left in the five-minute window, recomputed from startTime on every tick.
     */
    private int countDownSeconds;
    /**
     * Extra price sent with a resend, taken from the add-price bar selection; 0 means none chosen.
     */
    private int addPrice = 0;
    /**
     * Checked inside the handler so a countdown message delivered after stopCountDown neither
     * updates the screen nor reschedules itself.
     */
    private boolean countingDown;

    /**
     * Handles the resend request; every branch re-enables the resubmit button and closes the
     * progress dialog, but only while the page still has an activity.
     */
    TripCallback<SuccessInfo> submitCallback = new TripCallback<SuccessInfo>() {

        @Override
        public void onResult(SuccessInfo respInfo) {
            if (page.getActivity() != null) {
                resubmitButton.setEnabled(true);
                page.dismissProgressDialog();
                APIProxy.res().toast("订单已发送");
                showWaitingState();
                startDriverPolling();
                // The SOS time counter counts successful SOS-flagged sends and is used by the
                // resubmit listener as the index of the next SOS code.
                if (TaxiUserInfo.getInstance().getSosInfo() != null) {
                    int successNum = TaxiUserInfo.getInstance().getSosInfo().getTime();
                    if (sosConfirmed == true) {
                    	successNum++;
                    	TaxiUserInfo.getInstance().getSosInfo().setTime(successNum);
                    }
                }
            }
        }

        // Any other status only closes the progress dialog, leaving the resubmit state on screen.
        @Override
        public void onStatusCode(int errorNo) {
            if (page.getActivity() != null) {
                resubmitButton.setEnabled(true);
                page.dismissProgressDialog();
                // This status moves the page straight to the trip or reply screen that matches the
                // stored order type.
                if (errorNo == -602) {
                    navigateByOrderType(TaxiUserInfo.getInstance());
                }
            }
        }

        @Override
        public void onCheatOrder(int errorCode, CheatInfo cheatInfo) {
            if (page.getActivity() != null) {
                page.dismissProgressDialog();
                resubmitButton.setEnabled(true);
                // The cheat details are passed on with cheatCallback as the listener, so the
                // resulting dialog calls onWarned or onBanned.
                ServerError.dispatchCheatError(errorCode, cheatCallback, cheatInfo);
            }
        }

        // A repeated order is resolved by its last status: 1 resumes waiting and polling, 2 opens
        // the realtime trip, and any other value, or a null info, leaves the screen as it is.
        @Override
        public void onRepeatedOrder(int errorNo, final RepeatedOrderInfo orderInfo) {
            if (page.getActivity() != null) {
                page.dismissProgressDialog();
                resubmitButton.setEnabled(true);
                if (orderInfo != null) {
                    int lastStatus = orderInfo.getLastStatus();

                    switch (lastStatus) {
                    case 1:
                        showWaitingState();
                        startDriverPolling();
                        break;
                    case 2:
                        page.showRealtimeTrip();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    };

    /**
     * The dialog button resumes waiting after a warning and returns to idle after a ban.
     */
    private TaxiOrderListener cheatCallback = new TaxiOrderListener() {
        // Both handlers re-enable resubmission and close the progress dialog before the dialog is
        // shown, so the screen is usable once it is dismissed.
        @Override
        public void onWarned(CheatInfo cheatInfo) {
            resubmitButton.setEnabled(true);
            page.dismissProgressDialog();
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWaitingState();
                    startDriverPolling();
                }
            };
            showCheatDialog(cheatInfo, listener);
        }

        @Override
        public void onBanned(CheatInfo cheatInfo) {
            resubmitButton.setEnabled(true);
            page.dismissProgressDialog();
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    page.showIdleUi();
                }
            };
            showCheatDialog(cheatInfo, listener);
        }
    };
    /*
     * View OnClickListener
     */

    OnClickListener resubmitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A disabled button means an earlier request is still in flight; the toast tells the
            // user to wait.
            if (!resubmitButton.isEnabled()) {
                ToastHelper.showShortToast("请求正在发送中，请耐心等待。。。");
            }
            // Nearby taxis are refreshed on every resend so the map reflects the current area.
            TaxiMapController.getInstance().refreshNearbyTaxis();
            TaxiUtils.reportStat("23");
            // Disabled until the request fails to start, is cancelled, or a submit callback runs.
            resubmitButton.setEnabled(false);
            // Stays empty unless the SOS code list holds an entry at index successNum.
            String sosCode = "";
            // Example: with a stored count of 1, a code count of 3 and two stored codes, the code
            // at index 1 is sent and sosConfirmed becomes true.
            if (TaxiUserInfo.getInstance().getSosInfo() != null) {
                int successNum = TaxiUserInfo.getInstance().getSosInfo().getTime();
                // A stored successNum at or above the limit turns the SOS flag off. Below the
                // limit, the flag is only turned on when an SOS code exists at that index.
                // Otherwise the earlier value of sosConfirmed stands.
                if(successNum >= TaxiUserInfo.getInstance().getSosInfo().getSosCodeNum()) {
                	sosConfirmed = false;
                } else {
                    ArrayList<String> sosCodes = TaxiUserInfo.getInstance().getSosInfo().getSosCodes();
                    if (sosCodes != null && successNum < sosCodes.size()) {
                        sosCode = sosCodes.get(successNum);
                        sosConfirmed = true;
                    }
                }
            } else {
                sosConfirmed = false;
            }
            
            // A separate statistic is reported only when an extra price is being offered.
            if (addPrice != 0) {
                TaxiUtils.reportStat("24");
            }
            // A null client means no request was started, so no progress dialog is shown and the
            // button is re-enabled at once.
            final  AsyncHttpClient asyncHttpClient =
                    TaxiApi.getInstance().resendOrder(addPrice, sosConfirmed, sosCode, submitCallback);
            // Cancelling the progress dialog aborts the pending request and re-enables the button,
            // because no submit callback will follow.
            if (asyncHttpClient != null) {
                page.showProgressWithTip(R.string.taxi_loading_sending, R.string.taxi_loading_sending_tip,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Skipped once the page has no activity, since the request is
                                // bound to that activity.
                                if (page.getActivity() != null) {
                                    asyncHttpClient.cancelRequests(page.getActivity(), true);
                                    resubmitButton.setEnabled(true);
                                }
                            }
                        });
            } else {
                resubmitButton.setEnabled(true);
            }
        }
    };

    /**
     * Shows the SOS panel only when it is bound, SOS info exists and the success count is still
     * below the number of codes; in every other case it stays as it was.
     */
    private void showSosDialog() {
        if (sosDialogView == null) {
            return;
        }
        if(TaxiUserInfo.getInstance().getSosInfo() == null) {
        	return;
        }
        DebugLog.logError("taxi10", "showMySosDlg:" + TaxiUserInfo.getInstance().getSosInfo().getTime());
        if(TaxiUserInfo.getInstance().getSosInfo().getTime() >= TaxiUserInfo.getInstance().getSosInfo().getSosCodeNum()) {
        	return;
        }
       
        
        sosDialogView.setVisibility(View.VISIBLE);
    }

	/**
	 * Finds the SOS panel inside the waiting view and wires its two buttons; it does nothing if
	 * bindView has not found the waiting view.
	 */
	private void bindSosDialog() {
			if (waitingView == null) {
				return;
			}
			sosDialogView = waitingView.findViewById(R.id.taxi_sos_dlg);
			TextView cancel = (TextView) sosDialogView
					.findViewById(R.id.my_sos_cancel);
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Declining hides the panel and clears the flag, so a later resend goes
					// without SOS unless the resubmit listener sets it again.
					sosDialogView.setVisibility(View.GONE);
					sosConfirmed = false;
				}
			});

			TextView sure = (TextView) sosDialogView
					.findViewById(R.id.my_sos_sure);
			sure.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					TaxiUtils.reportStat("22");
					// The flag is set before the resubmit click runs, but the resubmit listener
					// then recomputes it from the stored SOS info.
					sosConfirmed = true;
					sosDialogView.setVisibility(View.GONE);

					if (resubmitButton != null) {
						// Confirming goes straight into the normal resubmit flow rather than a
						// separate request.
						resubmitButton.performClick();
					}
				}
			});
		}

    /**
     * Shows the warning or ban tip in the page's activity; the listener runs when its button is
     * pressed.
     */
    private void showCheatDialog(CheatInfo cheatInfo, OnClickListener listener) {
        TaxiBanedTipDialog.showBanedTip(page.getActivity(), cheatInfo, listener);
    }

    /**
     * The page must be set here because every callback and dialog goes through it.
     */
    public TaxiWaitingController(TaxiPage page) {
        this.page = page;
    }

    /**
     * Finds every view and wires every listener; the state methods and timers dereference these
     * views, so they rely on this having run with a non-null parent.
     */
    public void bindView(View parent) {
        if (parent == null) {
            return;
        }

        // The extra price starts at 0 on each binding, so a new order never inherits the previous
        // selection.
        addPrice = 0;
        waitingView = parent.findViewById(R.id.taxi_main_wating);
        resubmitLayout = (LinearLayout) waitingView.findViewById(R.id.taxi_watingtaxi_resubmmit_linearlayout);
        countDownLayout = (LinearLayout) waitingView.findViewById(R.id.taxi_count_down_linearlayout);
        carNumberText = (TextView) waitingView.findViewById(R.id.taxi_waitingtaxi_push_carnumber_textview);
        leftSecondText = (TextView) waitingView.findViewById(R.id.taxi_waitingtaxi_left_second_textview);
        locationIcon = (ImageView) waitingView.findViewById(R.id.taxi_location_imageview);
        titleText = (TextView) waitingView.findViewById(R.id.taxi_waitingtaxi_title_textview);
        cancelOrderButton = (Button) waitingView.findViewById(R.id.taxi_waitingtaxi_cancel_order_textview);
        // The cancel-waiting and enter-background buttons are looked up from the parent, not from
        // the waiting view.
        cancelWaitingButton = (Button) parent.findViewById(R.id.taxi_cancle_waiting_button);
        enterBackgroundButton = (Button) parent.findViewById(R.id.taxi_ready_waitingtaxi_enter_background_button);
        resubmitButton = (Button) waitingView.findViewById(R.id.taxi_resubmit_button);

        resubmitButton.setEnabled(true);
        resubmitButton.setOnClickListener(resubmitClickListener);

        enterBackgroundButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiUtils.reportStat("21");
                TaxiUtils.openMapFramePage();
                // Resetting the last animated count makes the next car-number update animate even
                // if the number has not changed; polling keeps running while the countdown stops.
                lastCarNumber = 0;
                stopCountDown();
            }
        });

        locationIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiMapController.getInstance().moveToUserLocation();
            }
        });
        cancelWaitingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToPage();
            }
        });
        cancelOrderButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiUtils.reportStat("20");
                OnClickListener okClickListner = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelOrder();
                    }
                };
                // The order is only cancelled after the user confirms in this dialog.
                okCancelDialog = TaxiOkCancelDialog.showOkCancelDialog(page.getActivity(), R.string.taxi_cancle_order,
                        R.string.taxi_confirm_cancel_order, okClickListner);
            }
        });

        // The add-price bar and SOS panel are bound before and after the waiting state is applied,
        // so both exist before showResubmitState can show the panel.
        setupAddPriceBar();
        showWaitingState();
        bindButtons(parent);

        bindSosDialog();
    }

    /**
     * Switches the layout to the countdown view and marks the order as submitted, which makes the
     * back key do nothing.
     */
    void showWaitingState() {
        orderSubmitted = true;
        resubmitLayout.setVisibility(View.GONE);
        countDownLayout.setVisibility(View.VISIBLE);

        enterBackgroundButton.setVisibility(View.VISIBLE);
        cancelOrderButton.setVisibility(View.VISIBLE);
        cancelWaitingButton.setVisibility(View.GONE);
        titleText.setText(R.string.taxi_waitingtaxi);
    }

    /**
     * Switches to the resubmit layout, stops the countdown, closes any open dialogs and may show
     * the SOS panel; back then returns to idle.
     */
    void showResubmitState() {
        orderSubmitted = false;
        stopCountDown();

        resubmitLayout.setVisibility(View.VISIBLE);
        countDownLayout.setVisibility(View.GONE);
        enterBackgroundButton.setVisibility(View.GONE);
        cancelOrderButton.setVisibility(View.GONE);
        cancelWaitingButton.setVisibility(View.VISIBLE);
        titleText.setText(R.string.taxi_resend_order);
        dismissDialogs();
        
        showSosDialog();
    }

    /**
     * Fields are cleared after dismissal so a later call does not act on a dialog that is already
     * closed.
     */
    private void dismissDialogs() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (okCancelDialog != null && okCancelDialog.isShowing()) {
            okCancelDialog.dismiss();
            okCancelDialog = null;
        }
        page.dismissProgressDialog();
    }

    /**
     * Sends a cancel request for the stored order and city and shows a progress dialog whose
     * dismissal aborts it.
     */
    private void cancelOrder() {
        String orderId = TaxiUserInfo.getInstance().getOrderId();
        String cityId = TaxiUserInfo.getInstance().getCityId();
        OrderCallback<CancelOrderInfo> handler = new OrderCallback<CancelOrderInfo>() {
            @Override
            public void onResult(CancelOrderInfo cancelOrderInfo) {
                // no used
            }

            // Status 0 stops polling and the countdown before the UI check, so timers stop even if
            // the page has no activity; other statuses show a retry dialog.
            @Override
            public void onStatusCode(int status) {
                if (status == 0) {
                    stopDriverPolling();
                    stopCountDown();
                    if (page.getActivity() != null) {
                        page.dismissProgressDialog();
                        page.showIdleUi();
                    }
                } else {
                    if (page.getActivity() != null) {
                        page.dismissProgressDialog();
                        dialog = new TaxiDialog(page.getActivity(), R.string.taxi_tip,
                                R.string.taxi_cancel_order_failed_retry);
                        dialog.show();
                    }
                }
            }

            @Override
            public void onOrderDetail(ServerError error, CancelOrderInfo cancelOrderInfo) {
                // The server message is used only when cancel details were returned and the
                // message is non-empty; otherwise the generic failure text is shown.
                if (page.getActivity() != null) {
                    page.dismissProgressDialog();
                    String errorMsg = "";
                    if (cancelOrderInfo != null) {
                        errorMsg = error.getErrmsg();
                    }
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = APIProxy.res().getString(R.string.taxi_cancel_order_failed);
                    }
                    String tip = APIProxy.res().getString(R.string.taxi_tip);
                    // Code -751 shows a dialog whose OK button stops polling and the countdown and
                    // then navigates by order type instead of returning to idle.
                    if (error.getErrno() == -751) {
                        final TaxiDialog taxiDialog = new TaxiDialog(page.getActivity(), tip, errorMsg);
                        dialog = taxiDialog;
                        taxiDialog.setOkClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stopDriverPolling();
                                stopCountDown();
                                taxiDialog.dismiss();
                                TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
                                navigateByOrderType(userInfo);
                            }
                        });
                        taxiDialog.show();
                    } else if (error.getErrno() == -750) {
                        dialog = new TaxiDialog(page.getActivity(), tip, errorMsg);
                        dialog.show();
                    } else {
                        dialog = new TaxiDialog(page.getActivity(), R.string.taxi_tip,
                                R.string.taxi_cancel_order_failed_retry);
                        dialog.show();
                    }
                }
            }
        };
        // The session token is sent with the order and city so the server can attribute the
        // cancel.
        final AsyncHttpClient asyncHttpClient =
                TaxiApi.getInstance().cancelOrder(orderId, cityId, TaxiUserInfo.getInstance().getBduss(), handler);
        // When no client is returned, no progress dialog is shown and nothing further happens.
        if (asyncHttpClient != null) {
            OnDismissListener onDimissClickListener = new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (page.getActivity() != null) {
                        asyncHttpClient.cancelRequests(page.getActivity(), true);
                    }
                }
            };
            // Dismissing this progress dialog, including when a callback closes it, cancels the
            // request if the activity still exists.
            page.showProgressDismissable(R.string.taxi_cancling_order, onDimissClickListener);
        }
    }

    private void returnToPage() {
        page.showIdleUi();
    }

    /**
     * Fills the add-price container with a price selection bar, or hides the whole row when
     * add-price is disabled, has no labels or its views are not the expected types.
     */
    private void setupAddPriceBar() {
        if (waitingView == null) {
            return;
        }
        View addPriceLinerLayout = waitingView.findViewById(R.id.taxi_addprice_linearlayout);
        TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
        // When add-price is disabled the row is hidden and addPrice stays 0.
        if (!userInfo.isAddPriceEnabled()) {     
            addPriceLinerLayout.setVisibility(View.GONE);
            return;
        } else {     
            addPriceLinerLayout.setVisibility(View.VISIBLE);
        }

        // Labels and prices are separate lists matched by index; the listener ignores any index
        // outside the price array.
        final int[] addPrices = userInfo.getAddPriceArray();
        ArrayList<String> addPriceList = userInfo.getAddPriceTexts();
        if (addPriceList == null) {
            addPriceLinerLayout.setVisibility(View.GONE);
            return;
        }
        final TaxiPriceSelectBar.OnPriceSelectListener disSelBarOnClickInterface =
                new TaxiPriceSelectBar.OnPriceSelectListener() {
            @Override
            public void onItemSelected(int which) {
                if (addPrices != null) {
                    if (which >= 0 && which < addPrices.length) {
                        addPrice = addPrices[which];
                    }
                }
            }
        };

        // Wrap-content size centered in the frame container.
        android.widget.FrameLayout.LayoutParams lps =
                new android.widget.FrameLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        lps.gravity = Gravity.CENTER;

        LayoutInflater inflater = APIProxy.res().getInflater();
        // Inflated without a parent; it is only attached below if the container is still empty.
        View tempView = inflater.inflate(R.layout.new_taxi_price_selectbar, null);

        try {
            TaxiPriceSelectBar bar = (TaxiPriceSelectBar) tempView.findViewById(R.id.taxi_disSelectBar);
            bar.setData(addPriceList, disSelBarOnClickInterface, 0, 0);
            tempView.setLayoutParams(lps);
            tempView.setFocusable(true);
            tempView.setVisibility(View.VISIBLE);

            FrameLayout linerLayout = (FrameLayout) addPriceLinerLayout.findViewById(R.id.taxi_waitingtaxi_addprice_container);
            // A container that already holds a bar keeps it, so binding again does not stack a
            // second bar.
            if (linerLayout.getChildCount() == 0) {
                linerLayout.addView(tempView);
            }
        } catch (ClassCastException e) {
            // A failed cast hides the row and reports a statistic instead of crashing.
            addPriceLinerLayout.setVisibility(View.GONE);
            TaxiUtils.reportStat("Error.Taxi.AddPirceCast");
            e.printStackTrace();
        }
    }

    /**
     * True while the countdown layout is shown and false in the resubmit layout; handleBack reads
     * it.
     */
    private boolean orderSubmitted = false;
    @Override
    public boolean handleBack(Bundle args) {
        // Only in the resubmit state does back go to idle and navigate to the taxi page; the event
        // is always reported as handled.
        if (!orderSubmitted) {
            returnToPage();
            APIProxy.navi().navigateTo(TaxiPage.class, null, true);
        }
        return true;
    }

    /**
     * Wires two extra buttons: one stores a reply with a fixed driver name, the other moves the
     * countdown start back.
     */
    private void bindButtons(View parent) {
        Button btnJiedan = (Button) parent.findViewById(R.id.btn_jiedan);
        Button btnJieTenSec = (Button) parent.findViewById(R.id.btn_jian_ten_sec);

        btnJiedan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // test
                ReplyInfo reply = new ReplyInfo();
                reply.setDriverName("小李");
                TaxiUserInfo.getInstance().setDriverReply(reply);
            }
        });

        btnJieTenSec.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving startTime back ten seconds makes the next tick show ten fewer seconds and
                // a higher car count.
                startTime -= 10 * DateUtils.SECOND_IN_MILLIS;
            }
        });
    }

    /**
     * Sets the car-count limit from the nearby taxi list, keeping the previous limit if there is
     * none, then restarts polling and the countdown.
     */
    public void startDriverPolling() {
        if (TaxiUserInfo.getInstance().getNearbyInfo() != null) {
            ArrayList<TaxiInfo> mNearbytaxiInfolist = TaxiUserInfo.getInstance().getNearbyInfo().getNearbyTaxis();
            if (mNearbytaxiInfolist != null) {
                carNumberLimit = mNearbytaxiInfolist.size();
                DebugLog.logError("taxi11", "startPollDriverReply:" + carNumberLimit);
            }
        }
        // Removing pending requests first stops repeated calls from stacking several polling
        // loops.
        stopDriverPolling();
        if (timerHandler != null) {
            // The first request is sent at once; each handled message schedules the next one.
            timerHandler.sendEmptyMessage(MSG_REQUEST_REPLY);
            startCountDown();
        }

    }

    /**
     * Only pending reply requests are removed; a request already sent still delivers its callback.
     */
    public void stopDriverPolling() {
        if (timerHandler != null) {
            timerHandler.removeMessages(MSG_REQUEST_REPLY);
        }
    }

    /**
     * Restarts the countdown from 300 seconds, keeping startTime when resuming from the background
     * or a loaded state.
     */
    private void startCountDown() {
        stopCountDown();
        // Zero makes the first tick choose a fresh starting car count.
        currentCarNumber = 0;
        countDownSeconds = 300;
        // Example: a wait that started 40 seconds ago and resumes with the flag set keeps its
        // startTime, so the next tick shows 260.
        if (!resumedFromBackground) {
            startTime = System.currentTimeMillis();
        }
        // The flag is consumed here, so only one restart keeps the old start time.
        resumedFromBackground = false;
        DebugLog.logWarn("test", "startCountDown " + startTime);
        countingDown = true;
        // The first tick runs at once and schedules the following ones.
        timerHandler.sendEmptyMessage(MSG_COUNT_DOWN);
    }

    /**
     * Clears the flag and any queued tick; polling is handled separately.
     */
    void stopCountDown() {
        countingDown = false;
        timerHandler.removeMessages(MSG_COUNT_DOWN);
    }

    /**
     * One handler on the creating thread runs both loops, so polling and countdown updates never
     * overlap.
     */
    @SuppressWarnings("unused")
    private final Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REQUEST_REPLY: {
                // The next request is scheduled before this one is sent, so polling keeps its
                // three-second period whatever the response time.
                sendEmptyMessageDelayed(MSG_REQUEST_REPLY, POLLING_INTERVAL);
                requestDriverReply();
            }
                break;
            case MSG_COUNT_DOWN: {
                // A tick is rescheduled only while the countdown is active, so stopCountDown ends
                // the loop even if a message was already delivered.
                if (countingDown) {
                    DebugLog.logError("taxi10", "recv MSG_COUNT_DOWN");
                    sendEmptyMessageDelayed(MSG_COUNT_DOWN, COUNT_DOWN_INTERVAL);
                    updateCountDown();
                }
            }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Leaving the page stops reply requests, while queued countdown ticks stay.
     */
    @Override
    public void onPause() {
        stopDriverPolling();
    }

    /**
     * orderType 0 opens the realtime trip with tips and 1 opens the driver-reply screen. Other values
     * only dismiss dialogs.
     */
    private void navigateByOrderType(TaxiUserInfo userInfo) {
        dismissDialogs();
        if (userInfo != null) {
            int orderType = userInfo.getOrderType();
            if (orderType == 0) {
                page.showRealtimeTrip();
                page.showArrivedTips();
            } else if (orderType == 1) {
                page.showDriverReply();
                page.showReceptionTips();
            }
        }
    }

    /**
     * Sends one reply request for the stored order; a usable reply moves the page on.
     */
    private void requestDriverReply() {
        final TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
        ResultCallback<ReplyInfo> replyHandler = new ResultCallback<ReplyInfo>() {
            @Override
            public void onResult(ReplyInfo respInfo) {
                // A reply is ignored while the user UI state is 16 or when it is null; otherwise
                // it is stored, announced by speech, ends the countdown and opens the screen for
                // the order type.
                if (userInfo.getUserUiState() != 16 && respInfo != null) {
                    userInfo.setDriverReply(respInfo);
                    if (page != null && page.ttsManager != null) {
                        page.ttsManager.speak("有司机抢单了", true);
                    }
                    stopCountDown();
                    navigateByOrderType(userInfo);
                }
            }

            @Override
            public void onStatusCode(int errorNo) {
            }
        };
        TaxiApi.getInstance().pollDriverReply(userInfo.getOrderId(), userInfo.getBduss(), replyHandler);
    }

    /**
     * Recomputes remaining seconds from startTime, switches to resubmit once they drop below zero,
     * and otherwise advances the padded seconds and car count.
     */
    protected void updateCountDown() {
        // Integer division drops partial seconds: 30,700 ms elapsed gives 300 - 30 = 270, and 301
        // s elapsed gives -1.
        countDownSeconds = (int) (300 - (System.currentTimeMillis() - startTime) / DateUtils.SECOND_IN_MILLIS);
        // Only a negative value ends the wait, so a displayed 000 is still part of the countdown.
        if (countDownSeconds < 0) {
            showResubmitState();
            return;
        }
        // In the last two seconds the count jumps to the limit so the map shows every nearby taxi.
        if (countDownSeconds <= 2) {
            currentCarNumber = carNumberLimit;
            TaxiMapController.getInstance().animateNearbyTaxis(currentCarNumber);
        }
        // Seconds are left-padded to three digits: 5 becomes 005 and 45 becomes 045.
        String timeText = String.valueOf(countDownSeconds);
        while (timeText.length() < 3) {
            timeText = "0" + timeText;
        }
        leftSecondText.setText(" " + timeText + " ");
        // The first tick only picks the starting count; it is displayed from the next tick on.
        if (currentCarNumber == 0) {
            pickCarNumberStart(carNumberLimit);
            currentCarNumber = carNumberStart;
            return;
        } else {
            // A seeded random draw of 0 to 2 lets the count advance on about two ticks in three.
            boolean canTimesUp = new Random(System.currentTimeMillis()).nextInt(3) >= 1;
            if (canTimesUp) {
                updateCarNumber(carNumberLimit);
            }
        }
        // Padding matches the seconds: 7 shows as 007 and 42 as 042; counts of three digits or
        // more are unchanged.
        String paddedNumber = String.valueOf(currentCarNumber);
        if (paddedNumber.length() == 1) {
            paddedNumber = "00" + paddedNumber;
        } else if (paddedNumber.length() == 2) {
            paddedNumber = "0" + paddedNumber;
        }
        carNumberText.setText(" " + paddedNumber + " ");
    }

    /**
     * Last car count sent to the map animation, so the map is only animated when the count
     * changes.
     */
    private int lastCarNumber = 0;

    /**
     * Grows the count linearly to 60 percent of the limit over the first 100 seconds, then spreads
     * the remaining 40 percent over the rest of five minutes, clamped to the limit.
     */
    private void updateCarNumber(int limit) {
        final long FIRST_SECTION = 100000L;
        long timePast = System.currentTimeMillis() - startTime;
        // Example with limit 70 and start 15: at 50,000 ms the count is 15 + 42 × 0.5 = 36.
        if (timePast < FIRST_SECTION) {
            // first section
            currentCarNumber = (int) (carNumberStart + limit * 0.6 * timePast / FIRST_SECTION);
        } else {
            // Example with limit 70 and start 15: at 200,000 ms it is 15 + 42 + 28 × 100,000 /
            // 200,000 = 71, clamped to 70 below.
            currentCarNumber = (int) (carNumberStart + limit * 0.6 + limit * 0.4 * (timePast - FIRST_SECTION)
                    / (5 * DateUtils.MINUTE_IN_MILLIS - FIRST_SECTION));
        }
        // The start offset can push the formula past the limit, so the count is capped here.
        if (currentCarNumber > limit) {
            currentCarNumber = limit;
        }
        // The map is animated only when the shown count changes, avoiding a repeat every tick.
        if (lastCarNumber != currentCarNumber) {
            TaxiMapController.getInstance().animateNearbyTaxis(currentCarNumber);
        }
        lastCarNumber = currentCarNumber;
    }

    /**
     * The start lies in [limit/5, limit/5 + step) and is at least 1. step is at least 1 so nextInt never gets 0.
     * With limit 70, from is 14 and step is 14 - 11 = 3, giving 14 to 16.
     */
    private void pickCarNumberStart(int limit) {
        int from = limit / 5;
        int step = limit / 5 - limit / 6;
        if (step == 0)
            step = 1;
        carNumberStart = from + new Random(System.currentTimeMillis()).nextInt(step);
        if (carNumberStart == 0)
            carNumberStart = 1;
    }

    /**
     * Outside user UI state 4 the start time is reset to now; in state 4 with a started countdown,
     * over five minutes sends one reply request, otherwise polling resumes with the old start
     * time.
     */
    @Override
    public void onResume() {
        if (TaxiUserInfo.getInstance().getUserUiState() != 4) {
            startTime = System.currentTimeMillis();
        } else if (startTime != -1) {
            // Past the five-minute window the countdown is not restarted, and only a single reply
            // check is made.
            if (System.currentTimeMillis() - startTime > 5 * DateUtils.MINUTE_IN_MILLIS) {
                requestDriverReply();
            } else {
                // Set just before startDriverPolling so its startCountDown keeps the existing
                // startTime.
                resumedFromBackground = true;
                startDriverPolling();
            }
        }
    }

    /**
     * Only toggles visibility; polling and the countdown are not started here.
     */
    @Override
    public void show() {
        if (waitingView != null) {
            waitingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide() {
        stopDriverPolling();
        if (waitingView != null) {
            waitingView.setVisibility(View.GONE);
        }
    }

    /**
     * Fixed page type 4 identifies this page to the state recording.
     */
    @Override
    public int getPageType() {
        return 4;
    }

    /**
     * Returns true after switching to idle when the saved countdown start is older than
     * RESERVE_WINDOW_MS; otherwise returns false and the screen is left as it is.
     */
    @Override
    public boolean acceptsState(WaitingPageState savedState) {
        DebugLog.logWarn("test", "naviToOtherPage : " + startTime);
        // Elapsed time is measured from the saved start, not from this controller's startTime.
        long timePast = System.currentTimeMillis() - savedState.startCountDownTime;
        if (timePast > RESERVE_WINDOW_MS) {
            page.showIdleUi();
            return true;
        }
        return false;
    }

    /**
     * Loads the saved countdown start and sets the resume flag so the next startCountDown
     * continues from it.
     */
    @Override
    public void recordState(WaitingPageState savedState) {
        startTime = savedState.startCountDownTime;
        resumedFromBackground = true;
        DebugLog.logWarn("test", "restorePageState : " + startTime);
    }

    /**
     * Writes the current countdown start into the holder, -1 if no countdown has started.
     */
    @Override
    public void restoreState(WaitingPageState stateToSave) {
        DebugLog.logWarn("test", "saveStateToHolder: " + startTime);
        stateToSave.startCountDownTime = startTime;
    }
}
