/*
 * Drives the screen where the user replays a recorded voice clip, picks an added price and submits
 * a taxi order. A submit click checks that the recording exists, then takes one of two paths. With
 * no BDUSS but a stored phone number it sends by phone. Otherwise trySendOrder logs in by SMS if
 * needed and sends with the BDUSS. Both paths end in sendOrderRequest, whose orderCallback moves
 * the host TaxiPage to the waiting, arrived or home view, or starts a login or phone-binding
 * retry. The two flags resendOnResume and retryingAfterLogin link that retry to onResume, and a
 * single MediaPlayer is shared by playback, pause and navigation.
 */
package com.baidu.taxicomponent.taximain;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.component.comcore.message.ComResponse;
import com.baidu.mapframework.component.comcore.message.ComResponseHandler;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiEventListener;
import com.baidu.taxicomponent.TaxiPrefs;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.api.OrderRequestCallback;
import com.baidu.taxicomponent.api.TaxiApiClient;
import com.baidu.taxicomponent.http.AsyncHttpClient;
import com.baidu.taxicomponent.model.CheatInfo;
import com.baidu.taxicomponent.model.RepeatedOrderInfo;
import com.baidu.taxicomponent.model.ServerError;
import com.baidu.taxicomponent.model.SuccessInfo;
import com.baidu.taxicomponent.state.PageStateListener;
import com.baidu.taxicomponent.state.model.EmptyPageState;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.state.util.ToastUtils;
import com.baidu.taxicomponent.taximain.recording.RecordStorage;
import com.baidu.taxicomponent.taxitip.TaxiBanedTipDialog;
import com.baidu.taxicomponent.util.TaxiLog;
import com.baidu.taxicomponent.views.TaxiPriceSelectBar;

import java.io.IOException;
import java.util.ArrayList;

public class VerifyCallTaxiPage implements PageStateListener<EmptyPageState>,
        PageLifecycle {

    private TaxiPage taxiPage;
    private View callTaxiView;
    private AnimationDrawable replayDrawable;
    private TextView replayTextView;
    /**
     * Set when an order fails with -1002 and phone binding starts. onResume consumes it to resend
     * the order once.
     */
    private boolean resendOnResume = false;
    /**
     * True while the resend from onResume is in flight. A second -1002 then only clears it, so
     * binding is not requested again in a loop. A success also clears it.
     */
    private boolean retryingAfterLogin = false;
    /**
     * Amount sent with the order, taken from getAddPriceAmounts at the selected position. It stays
     * 0 until the selector applies a position.
     */
    private int addPrice = 0;
    /**
     * Index into the price bar. applyState restores it from TaxiUserInfo, and each selection
     * stores it back there.
     */
    private int addPricePosition = 0;
    /**
     * Created on demand by playRecording and released and nulled by stopPlayback, so a play after
     * any stop builds a new player.
     */
    MediaPlayer mediaPlayer = null;

    public VerifyCallTaxiPage(TaxiPage tPage) {
        this.taxiPage = tPage;
    }
    
    /**
     * Must run before show, hide or the replay UI has any effect. With a null container every view
     * field stays null and those calls skip their view work.
     */
    public void bindViews(View container) {
        if (container == null) {
            Log.e("VerifyCallTaxi", "container = null");
        } else {
            callTaxiView = container.findViewById(R.id.taxi_main_verify_calltaxi);
            View backImageView = callTaxiView
                    .findViewById(R.id.taxi_verify_calltaxi_back_imageview);
            View locationImageView = callTaxiView
                    .findViewById(R.id.taxi_verify_calltaxi_location_imageview);
            replayTextView = (TextView) callTaxiView
                    .findViewById(R.id.taxi_verify_calltaxi_replay_imageview);
            View submitorderImageView = callTaxiView
                    .findViewById(R.id.taxi_verify_calltaxi_submitorder_textview);
            // Index 2 of getCompoundDrawables is the right-hand drawable. The cast needs the
            // layout to put an animation drawable there.
            replayDrawable = (AnimationDrawable) replayTextView.getCompoundDrawables()[2];
            // Needs callTaxiView, which is assigned above.
            setupAddPriceSelector();

            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback is stopped first so the player is released before the page changes.
                    stopPlayback();
                    taxiPage.showHomeView();
                }
            });
            locationImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taxiPage.updateMyLocation();
                }
            });
            replayTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playRecording();
                }
            });
            submitorderImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (!RecordStorage.amrFileExists()) {
                        ToastUtils.showShortToast("录音缺失，请重新录音");
                    } else {
                        stopPlayback();
                        String phoneNum = TaxiPrefs.getPhoneNum(taxiPage.getActivity());
                        String bduss = ComAPIManager.getComAPIManager().getSettingsAPI()
                                .getBDUSS();
                        // The phone path is taken only when there is no login token and a phone
                        // number is saved. Every other case, including neither being present, goes
                        // through trySendOrder, which can prompt an SMS login.
                        if (TextUtils.isEmpty(bduss) && !TextUtils.isEmpty(phoneNum)) {
                            sendOrderWithPhone();
                        } else {
                            TaxiLog.debug("taxidev", "新用户发单 新流程");
                            trySendOrder();
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears the saved phone in both TaxiPrefs and TaxiUserInfo, so the next submit no longer
     * takes the phone path. It sends with the BDUSS already stored in TaxiUserInfo, which
     * trySendOrder sets just before and onResume relies on from an earlier call.
     */
    private void sendOrderWithBduss() {
        TaxiPrefs.savePhoneNum(taxiPage.getActivity(), "");
        TaxiUserInfo.getInstance().setUserTel("");
        TaxiLog.debug("taxidev", "sendOrderWithBduss");
        TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
        // Coordinates are turned into strings by concatenation.
        String lng = userInfo.getLocationLng() + "";
        String lat = userInfo.getLocationLat() + "";
        String cityId = userInfo.getCityId();
        String inputType = "2";
        String routeStart = userInfo.getAddressForGeo();
        String routeEnd = "";
        String phone = "";
        String bduss = userInfo.getBduss();
        sendOrderRequest(lng, lat, cityId, inputType, routeStart, routeEnd, phone, addPrice,
                bduss, orderCallback);
    }

    private void sendOrderWithPhone() {
        TaxiLog.debug("taxidev", "sendOrderWithPhone");
        TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
        String lng = userInfo.getLocationLng() + "";
        String lat = userInfo.getLocationLat() + "";
        String cityId = userInfo.getCityId();
        String inputType = "2";
        String routeStart = userInfo.getAddressForGeo();
        String routeEnd = "";
        // The phone number held in memory wins, and the saved preference is the fallback. The
        // BDUSS is sent empty on this path.
        String phone = userInfo.getUserTel();
        if (TextUtils.isEmpty(phone)) {
            phone = TaxiPrefs.getPhoneNum(taxiPage.getActivity());
        }
        String bduss = "";
        sendOrderRequest(lng, lat, cityId, inputType, routeStart, routeEnd, phone, addPrice,
                bduss, orderCallback);
    }

    /**
     * Both branches store the current BDUSS in TaxiUserInfo and send only when it is non-empty.
     * When it is empty nothing is sent and no message is shown. When not logged in, the send
     * happens inside the login handler, after the SMS login returns.
     */
    private void trySendOrder() {
        TaxiLog.debug("taxidev", "trySendOrder");
        if (!ComAPIManager.getComAPIManager().getSettingsAPI().isLogin()) {
            TaxiLog.debug("taxidev", "无手机号 未登录");
            ComAPIManager.getComAPIManager().getSettingsAPI().goToSmsLogin(new ComResponseHandler<Object>() {

                public Object handleResponse(ComResponse response) {
                    TaxiHelper.addControlLog("MCTaxiPassPG.taxi_passlogin_success_clk");
                    String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
                    TaxiUserInfo.getInstance().setBduss(bduss);
                    TaxiLog.debug("taxidev", "bduss empty:" + TextUtils.isEmpty(bduss));
                    if (!TextUtils.isEmpty(bduss)) {
                        sendOrderWithBduss();
                    }
                    return this;
                }
            });
        } else {
            TaxiLog.debug("taxidev", "无手机号 已登录");
            String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
            TaxiUserInfo.getInstance().setBduss(bduss);
            TaxiLog.debug("taxidev", "bduss empty:" + TextUtils.isEmpty(bduss));
            if (!TextUtils.isEmpty(bduss)) {
                sendOrderWithBduss();
            }
        }
    }

    /**
     * Starts the replay animation first, then plays the clip on the music stream. reset is called
     * before setDataSource because a reused player must return to the idle state. prepare runs
     * synchronously, and an unreadable file raises IOException.
     */
    public void playRecording() {
        if (!RecordStorage.amrFileExists()) {
            ToastUtils.showShortToast("录音缺失，请重新录音");
        } else {

            if (replayDrawable != null) {
                replayDrawable.start();
            }
            try {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                mediaPlayer.reset();
                String fileName = RecordStorage.getAmrFilePath();

                mediaPlayer.setDataSource(fileName);
                AudioManager audioManager = (AudioManager) taxiPage.getActivity()
                        .getSystemService(Context.AUDIO_SERVICE);
                // This changes the device-wide music stream volume, not just this clip's volume.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
                mediaPlayer.start();

                // When playback finishes, stopPlayback re-enables the button, rewinds the
                // animation and releases the player.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlayback();
                    }
                });
                // The button is disabled during playback so a tap cannot restart it. stopPlayback
                // enables it again.
                if (replayTextView != null) {
                    replayTextView.setEnabled(false);
                }
            } catch (IOException e) {
                // Undoes the started animation and releases the half-set-up player.
                stopPlayback();
                e.printStackTrace();
                Log.e("VerifyCallTaxi", "IOException() failed");
            } catch (IllegalStateException ise) {
                // In this case the player is kept, and the next tap resets and reuses it.
                ise.printStackTrace();
            }

        }
    }

    /**
     * Can be called with nothing playing: every part is null-checked. It is called from back,
     * pause, submit, completion and the IOException path. Rewinding to frame 0 shows the idle icon
     * again. Exceptions from stopping a player in an unexpected state are caught and printed.
     */
    public void stopPlayback() {
        if (replayTextView != null) {
            replayTextView.setEnabled(true);
        }
        try {
            if (replayDrawable != null) {
                replayDrawable.stop();
                replayDrawable.selectDrawable(0);
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the price row when nearby is disabled or no names are available. Runs from bindViews
     * and again on every applyState.
     */
    private void setupAddPriceSelector() {
        // Does nothing before bindViews has set callTaxiView.
        if (callTaxiView != null) {
            final View addPriceLinerLayout = callTaxiView.findViewById(R.id.taxi_addprice_linearlayout);
            final TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
            if (!userInfo.isAddPrice()) {
                addPriceLinerLayout.setVisibility(View.GONE);
            } else {
                addPriceLinerLayout.setVisibility(View.VISIBLE);
                // Labels and amounts are read in parallel, so label i shown by the bar pays amount
                // i.
                final int[] addPrices = userInfo.getAddPriceAmounts();
                ArrayList<String> addPriceList = userInfo.getAddPriceLabels();
                if (addPriceList == null) {
                    addPriceLinerLayout.setVisibility(View.GONE);
                } else {
                    TaxiPriceSelectBar.OnItemSelectListener disSelBarOnClickInterface = new TaxiPriceSelectBar.OnItemSelectListener() {
    
                        @Override
                        public void onItemSelected(final int position) {
                            // A position outside the amounts array leaves addPrice and the stored
                            // position unchanged.
                            if (addPrices != null && position >= 0
                                    && position < addPrices.length) {
                                addPrice = addPrices[position];
                                addPricePosition = position;
                                // Stored in TaxiUserInfo so that applyState can restore the
                                // selection later.
                                userInfo.setAddPricePosition(addPricePosition);
                            }
                        }
                    };
    
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
    
                    // A new bar is inflated on every call.
                    View view = APIProxy.res().getInflater()
                            .inflate(R.layout.taxi_price_selectbar, null);
    
                    try {
                        TaxiPriceSelectBar addPriceView = (TaxiPriceSelectBar) view
                                .findViewById(R.id.taxi_disSelectBar);
                        // The bar starts on the stored position, and addPrice is set to match so
                        // the price sent agrees with the visible selection. Example: with addPrices
                        // {0, 5, 10} and stored position 1, addPrice is 5 until another item is picked.
                        int mAddPricePosition = addPricePosition;
                        addPriceView.setData(addPriceList, disSelBarOnClickInterface, mAddPricePosition, 0);
                        if (addPrices != null && mAddPricePosition >= 0
                                && mAddPricePosition < addPrices.length) {
                            addPrice = addPrices[mAddPricePosition];
                        }
                        view.setLayoutParams(params);
                        view.setFocusable(true);
                        view.setVisibility(View.VISIBLE);
                        FrameLayout addPriceContainer = (FrameLayout)callTaxiView
                                .findViewById(R.id.taxi_addprice_container);
                        // On later calls, such as from applyState, the container already holds a
                        // bar, so the new one is not added. The addPrice update above still takes
                        // effect.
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
    }

    /**
     * The addPrice parameter shadows the field, and the send methods pass the field in. A progress
     * dialog appears only when submitUserReq returns a client. Cancelling the dialog cancels that
     * client's requests for the activity, if the activity still exists.
     */
    public void sendOrderRequest(String lng, String lat, String cityId, String inputType,
            String routeStart, String routeEnd, String phone, int addPrice,
            String bduss, OrderRequestCallback<SuccessInfo> handleData) {
        final AsyncHttpClient asyncHttpClient = TaxiApiClient.getInstance()
                .submitUserReq(lng, lat, cityId, inputType, routeStart, routeEnd, phone,
                        addPrice, bduss, handleData);
        if (asyncHttpClient != null) {
            taxiPage.showProgressDialog(R.string.taxi_loading_sending,
                    R.string.taxi_loading_sending_tip, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (taxiPage.getActivity() != null) {
                                asyncHttpClient.cancelRequests(taxiPage.getActivity(), true);
                            }
                        }
                    });
        }
    }


    /**
     * Each handler first checks that the page still has an activity and skips all UI work
     * otherwise. Every handler that reaches that point dismisses the progress dialog first.
     */
    OrderRequestCallback<SuccessInfo> orderCallback = new OrderRequestCallback<SuccessInfo>() {
        @Override
        public void onSuccess(SuccessInfo result) {
            // Cleared even when the activity is gone, so a later -1002 goes back to binding.
            retryingAfterLogin = false;
            if (taxiPage.getActivity() != null) {
                taxiPage.dismissProgressDialog();
                String orderId = result.getOrderId();
                int successNum = result.getSuccessNum();
                int limit = result.getLimit();
                TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
                userInfo.setOrderId(orderId);
                userInfo.setLimit(limit);
                taxiPage.showWaitingView();
            }
        }

        @Override
        public void onError(int error) {
            if (taxiPage.getActivity() != null) {
                taxiPage.dismissProgressDialog();
                // -1001 reruns the login-then-send flow. For -1002, trace: a first -1002 sets
                // resendOnResume and starts binding. onResume sets retryingAfterLogin and resends.
                // A second -1002 then clears the flag and stops. Any other code only dismisses the
                // dialog.
                if (error == -1001) {
                    trySendOrder();
                } else if (error == -1002) {
                    if (retryingAfterLogin) {
                        retryingAfterLogin = false;
                    } else {
                        resendOnResume = true;
                        TaxiApiClient.getInstance().bindPhone();
                    }
                }
            }
        }

        @Override
        public void onCheatOrder(int error, CheatInfo cheatInfo) {
            if (taxiPage.getActivity() != null) {
                taxiPage.dismissProgressDialog();
                // ServerError decides whether cheatCallback receives onWarned or onBanned.
                ServerError.dispatchCheatError(error, cheatCallback, cheatInfo);
            }
        }

        @Override
        public void onRepeatedOrder(int error, RepeatedOrderInfo repeatedOrderInfo) {
            if (taxiPage.getActivity() != null) {
                taxiPage.dismissProgressDialog();
                if (repeatedOrderInfo != null) {
                    // Status 1 shows the waiting view and 2 the arrived view. Any other status
                    // keeps this page.
                    switch(repeatedOrderInfo.getLastStatus()) {
                    case 1:
                        taxiPage.showWaitingView();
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
     * The dialog's button leads to the waiting view on a warning, where the order stands, and back
     * home on a ban.
     */
    private TaxiEventListener cheatCallback = new TaxiEventListener() {
        @Override
        public void onWarned(CheatInfo cheatInfo) {
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taxiPage.showWaitingView();
                }
            };
            showCheatDialog(cheatInfo, l);
        }

        @Override
        public void onBanned(CheatInfo cheatInfo) {
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taxiPage.showHomeView();
                }
            };
            showCheatDialog(cheatInfo, l);
        }
    };

    /**
     * Both cheat outcomes use the same dialog, and only the click action differs.
     */
    private void showCheatDialog(CheatInfo cheatInfo, View.OnClickListener l) {
        TaxiBanedTipDialog.show(taxiPage.getActivity(), cheatInfo, l);
    }

    @Override
    public boolean onBackPressed(Bundle arg) {
        stopPlayback();
        taxiPage.showHomeView();
        return true;
    }

    @Override
    public void onPause() {
        // Releases the player so the clip does not keep playing while the page is paused.
        stopPlayback();
    }

    @Override
    public void onResume() {
        TaxiLog.debug("taxidev", "onResume");
        // The flag is consumed before sending, so the resend happens once per bind.
        // retryingAfterLogin is set first so that a repeated -1002 does not bind again.
        if (resendOnResume) {
            resendOnResume = false;
            retryingAfterLogin  = true;
            sendOrderWithBduss();
        }
    }

    @Override
    public void show() {
        if (callTaxiView != null) {
            callTaxiView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide() {
        if (callTaxiView != null) {
            callTaxiView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isStateApplied(EmptyPageState args) {
        return false;
    }

    @Override
    public void applyState(EmptyPageState state) {
        // Restores the saved position before rebuilding the selector, so addPrice follows the
        // stored selection.
        addPricePosition = TaxiUserInfo.getInstance().getAddPricePositionValue();
        setupAddPriceSelector ();
    }

    @Override
    public void setPageState(EmptyPageState state) {
    }

    @Override
    public int getPageType() {
        return 2;
    }

}
