/*
 * Drives the order-confirmation screen of the taxi flow. bindViews wires the back, locate, replay
 * and submit controls and the add-price selector, and must run first, because the view-dependent
 * methods do nothing while their fields are null. Submitting needs an existing PCM recording; it
 * stops playback and logs in through LoginManager, then sends the order either with the bduss
 * token (type 1) or with a phone number (type 2) through requestOrder. Server results arrive in
 * orderCallback, which stores the order id and limit and switches the TaxiPage to the calling,
 * idle or trip UI, and routes cheat codes to the dialogs in cheatInfoCallback. addPrice and
 * addPriceIndex are shared by the price selector, the order request and recordState.
 */
package com.baidu.newtaxicomponent.taximain;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.newtaxicomponent.TaxiOrderListener;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.audio.AudioPlayer;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.cache.TaxiFileStore;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.login.LoginManager;
import com.baidu.newtaxicomponent.login.LoginManager.LoginCallback;
import com.baidu.newtaxicomponent.mapcontrol.TaxiMapController;
import com.baidu.newtaxicomponent.models.CheatInfo;
import com.baidu.newtaxicomponent.models.RepeatedOrderInfo;
import com.baidu.newtaxicomponent.models.ServerError;
import com.baidu.newtaxicomponent.models.SuccessInfo;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.network.TripCallback;
import com.baidu.newtaxicomponent.state.RecordablePage;
import com.baidu.newtaxicomponent.state.holder.VerifyPageState;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.util.ToastHelper;
import com.baidu.newtaxicomponent.taxitip.TaxiBanedTipDialog;
import com.baidu.newtaxicomponent.views.TaxiPriceSelectBar;
import com.baidu.newtaxicomponent.views.TaxiPriceSelectBar.OnPriceSelectListener;
import com.baidu.taxicomponent.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 叫车确认页面
 * 
 */
public class TaxiVerifyCallTaxi implements RecordablePage<VerifyPageState>, TaxiPageLifecycle {
    /**
     * Root of the confirmation panel, set in bindViews; while it is null, show, hide and
     * initAddPrice do nothing.
     */
    private View verifyView;
    private TextView replayView;
    private TextView submitView;
    /**
     * Taken from the replay text's right-hand compound drawable; started on replay, then stopped
     * and reset to frame 0 by stopRecording.
     */
    private AnimationDrawable replayAnimation;
    private TaxiPage taxiPage;
    /**
     * Set together with a phone-binding request when an order fails with -1002 and no retry is
     * pending.
     */
    private boolean needBdussLogin = false;
    /**
     * Checked on -1002: when true the error is swallowed and the flag is reset instead of binding
     * a phone again.
     */
    private boolean bdussRetried = false;
    /**
     * Extra fare sent with every order, taken from the add-price array at the selected index;
     * starts at 0 and keeps its last value while the selector is hidden.
     */
    private int addPrice = 0;
    /**
     * Selected position in that array; saved into TaxiUserInfo on selection so recordState can
     * read it back.
     */
    private int addPriceIndex = 0;

    /**
     * 构造函数
     * 
     * @param taxiInfoFragment
     *            对应的TaxiPage实例
     */
    public TaxiVerifyCallTaxi(TaxiPage taxiInfoFragment) {
        // Every UI switch, the activity and the resources go through this page; views are looked
        // up later, in bindViews, not here.
        this.taxiPage = taxiInfoFragment;
    }

    /**
     * 初始化确认页面按钮
     * 
     * @param container
     */
    public void bindViews(View container) {
        // With no container nothing is bound, so every view field stays null.
        if (container == null) {
            Log.e("VerifyCallTaxi", "container = null");
            return;
        }
        verifyView = container.findViewById(R.id.taxi_main_verify_calltaxi);
        View backImageView = verifyView.findViewById(R.id.taxi_verify_calltaxi_back_imageview);
        View locationImageView = verifyView.findViewById(R.id.taxi_verify_calltaxi_location_imageview);
        replayView = (TextView) verifyView.findViewById(R.id.taxi_verify_calltaxi_replay_imageview);
        submitView = (TextView) verifyView.findViewById(R.id.taxi_verify_calltaxi_submitorder_textview);
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right drawable,
        // and the cast requires it to be an AnimationDrawable.
        replayAnimation = (AnimationDrawable) replayView.getCompoundDrawables()[2];
        // Runs after verifyView is assigned, since initAddPrice returns early while it is null.
        initAddPrice();
        backImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before leaving, so the recording does not keep playing on
                // the idle screen.
                stopRecording();
                taxiPage.showIdleUi();
            }
        });

        locationImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiMapController.getInstance().moveToUserLocation();
            }
        });

        replayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();
            }
        });

        submitView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Without the PCM recording the submit is refused with a toast, and the button
                // stays enabled.
                if (!TaxiFileStore.getInstance().pcmFileExists()) {
                    ToastHelper.showShortToast("录音缺失，请重新录音");
                } else {

                    // Disabled to block repeat submissions; each orderCallback branch that passes
                    // its activity check enables it again.
                    submitView.setEnabled(false);
                    stopRecording();

                    LoginManager.getInstance().login(taxiPage, TaxiVerifyCallTaxi.this, new LoginCallback() {
                        @Override
                        public void onResult(int type, boolean verifyed) {
                            // Type 1 sends with the bduss token and type 2 with a phone number;
                            // any other type sends nothing.
                            if (type == 1) {
                                sendOrderWithBduss(verifyed);
                            } else if (type == 2) {
                                sendOrderWithPhone(verifyed);
                            }
                        }
                    });

                }
            }
        });
    }

    private void sendOrderWithBduss(boolean verifyed) {
        // Both copies of the phone number are cleared, so a later sendOrderWithPhone, which reads
        // TaxiUserInfo first and prefs second, does not pick up the old number.
        TaxiPrefs.setPhoneNum(taxiPage.getActivity(), "");
        TaxiUserInfo.getInstance().setUserTel("");

        DebugLog.logDebug("devuser", "sendOrderWithBduss");
        TaxiUserInfo userinfo = TaxiUserInfo.getInstance();
        String lng = userinfo.getMocLng() + "";
        String lat = userinfo.getMocLat() + "";
        String cityId = userinfo.getCityId();
        String inputType = "2";
        String routeStart = userinfo.getAddressForGeo();
        String routeEnd = "";
        String phone = "";
        String bduss = userinfo.getBduss();
        // addPrice is read from the field at submit time, so it is whatever the selector or
        // recordState last set.
        requestOrder(lng, lat, cityId, inputType, routeStart, routeEnd, phone, addPrice, bduss, verifyed,
                orderCallback);
        // When the service flag is on, user info is refreshed once (argument 0 here, 1 on the
        // phone path), and the flag is cleared so later orders skip the refresh.
        if (TaxiUserInfo.getInstance().isServiceEnabled()) {
            TaxiApi.getInstance().refreshUserInfo(0);
            TaxiUserInfo.getInstance().setServiceEnabled(false);
        }
    }

    private void sendOrderWithPhone(boolean verifyed) {
        DebugLog.logDebug("devuser", "sendOrderWithPhone");
        TaxiUserInfo userinfo = TaxiUserInfo.getInstance();
        String lng = userinfo.getMocLng() + "";
        String lat = userinfo.getMocLat() + "";
        String cityId = userinfo.getCityId();
        String inputType = "2";
        String routeStart = userinfo.getAddressForGeo();
        String routeEnd = "";
        String phone = userinfo.getUserTel();
        // Falls back to the number saved in prefs when the in-memory phone is empty; if both are
        // empty, the order goes out with an empty phone.
        if (TextUtils.isEmpty(phone)) {
            phone = TaxiPrefs.getPhoneNum(taxiPage.getActivity());
        }
        // The token is left empty on this path, just as the phone is left empty on the bduss path.
        String bduss = "";
        requestOrder(lng, lat, cityId, inputType, routeStart, routeEnd, phone, addPrice, bduss, verifyed,
                orderCallback);
        if (TaxiUserInfo.getInstance().isServiceEnabled()) {
            TaxiApi.getInstance().refreshUserInfo(1);
            TaxiUserInfo.getInstance().setServiceEnabled(false);
        }
    }

    /**
     * Shared by both send paths; each branch returns at once if the page has lost its activity, so
     * no view is touched after the page is detached.
     */
    TripCallback<SuccessInfo> orderCallback = new TripCallback<SuccessInfo>() {
        @Override
        public void onResult(SuccessInfo data) {
            if (taxiPage.getActivity() == null) {
                return;
            }
            taxiPage.dismissProgressDialog();

            // The order id and limit go into the shared TaxiUserInfo before the calling UI is
            // shown.
            String orderId = data.getOrderId();
            int limit = data.getLimit();
            TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
            userInfo.setOrderId(orderId);
            userInfo.setLimit(limit);
            taxiPage.showCallingUi();
            submitView.setEnabled(true);
        }

        @Override
        public void onStatusCode(int errorCode) {
            if (taxiPage.getActivity() == null) {
                return;
            }
            submitView.setEnabled(true);

            taxiPage.dismissProgressDialog();
            // -1001 shows a bduss timeout toast. -1002 triggers one phone binding: normally it
            // sets needBdussLogin and calls bindPhone, but if bdussRetried is already true it only
            // resets that flag and shows nothing. Every other code shows the generic server-error
            // toast.
            if (errorCode == -1001) {
                APIProxy.res().toast(taxiPage.getResources().getString(R.string.bduss_timeout));
            } else if (errorCode == -1002) {
                if (bdussRetried) {
                    bdussRetried = false;
                } else {
                    needBdussLogin = true;
                    TaxiApi.getInstance().bindPhone();
                }
            } else if (taxiPage != null) {
                APIProxy.res().toast(taxiPage.getResources().getString(R.string.taxi_server_error_tip));
            }
        }

        @Override
        public void onCheatOrder(int errorCode, CheatInfo cheatInfo) {
            if (taxiPage.getActivity() == null) {
                return;
            }
            submitView.setEnabled(true);
            taxiPage.dismissProgressDialog();
            // Hands the code and the cheat details to ServerError, which reports back through
            // cheatInfoCallback.
            ServerError.dispatchCheatError(errorCode, cheatInfoCallback, cheatInfo);
        }

        @Override
        public void onRepeatedOrder(int errorCode, RepeatedOrderInfo orderInfo) {
            if (taxiPage.getActivity() == null) {
                return;
            }
            submitView.setEnabled(true);
            taxiPage.dismissProgressDialog();
            // A repeated order reopens the existing one: last status 1 shows the calling UI and 2
            // the realtime trip, while any other status or a null info leaves the current screen
            // as it is.
            if (orderInfo != null) {
                switch (orderInfo.getLastStatus()) {
                case 1:
                    taxiPage.showCallingUi();
                    break;
                case 2:
                    taxiPage.showRealtimeTrip();
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Both cases show the same banned-tip dialog and differ only in the click action: a warning
     * continues to the calling UI, and a ban returns to idle.
     */
    private TaxiOrderListener cheatInfoCallback = new TaxiOrderListener() {

        @Override
        public void onWarned(CheatInfo cheatInfo) {
            OnClickListener l = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    taxiPage.showCallingUi();
                }
            };
            showBannedTip(cheatInfo, l);
        }

        @Override
        public void onBanned(CheatInfo cheatInfo) {
            OnClickListener l = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    taxiPage.showIdleUi();
                }
            };
            showBannedTip(cheatInfo, l);
        }
    };

    /**
     * 读取录音文件的字节数据
     */
    public byte[] readRecordBytes() {
        File f;
        FileInputStream inStream = null;
        byte[] data = null;
        // Reads the whole PCM file into one array sized from File.length(); a missing file or an
        // I/O error logs the stack trace and returns null.
        f = new File(TaxiFileStore.getInstance().getInputPcmPath());
        if (f == null) {
            return null;
        }
        try {
            inStream = new FileInputStream(f);
            if (inStream == null) {
                return null;
            }
            long l = f.length();
            data = new byte[(int) l];
            inStream.read(data);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed in finally on both success and failure, and an error from close
            // is only logged.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * 开始播放录音
     */
    public void startRecording() {
        if (!TaxiFileStore.getInstance().pcmFileExists()) {
            ToastHelper.showShortToast("录音缺失，请重新录音");
        } else {
            // The animation starts before the file is read, so it shows at once; it stops only
            // through onPlayComplete or stopRecording.
            if (replayAnimation != null)
                replayAnimation.start();
            try {
                // The bytes, or null if reading failed, go straight to AudioPlayer; any exception
                // from reading or starting playback is caught and logged.
                byte[] buffer = readRecordBytes();
                AudioPlayer.getInstance().start(buffer, new AudioPlayer.PlayListener() {
                    @Override
                    public void onPlayComplete() {
                        if (replayAnimation != null) {
                            replayAnimation.stop();
                        }
                    }
                });
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 停止播放录音并重置播放按钮动画
     */
    public void stopRecording() {
        // The null checks let this run from onPause or handleBack even when bindViews never found
        // the views.
        if (replayView != null) {
            replayView.setEnabled(true);
        }

        try {
            if (replayAnimation != null) {
                replayAnimation.stop();
                // Frame 0 is selected after stopping, so the icon returns to its first frame
                // instead of freezing mid-animation.
                replayAnimation.selectDrawable(0);
            }
            // Inside the same try as the animation reset, so a failure to stop the player is only
            // logged.
            AudioPlayer.getInstance().stop();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    // 额外的加价
    private void initAddPrice() {
        // Needs verifyView from bindViews; recordState calls this again, so it can run more than
        // once.
        if (verifyView == null) {
            return;
        }
        View addPriceLinerLayout = verifyView.findViewById(R.id.taxi_addprice_linearlayout);
        final TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
        // The add-price row is hidden when the feature is off or there are no price texts, and
        // addPrice then keeps its previous value.
        if (!userInfo.isAddPriceEnabled()) {
            addPriceLinerLayout.setVisibility(View.GONE);
            return;
        }
        addPriceLinerLayout.setVisibility(View.VISIBLE);
        // The amounts and the labels shown on the bar are matched by position.
        final int[] addPrices = userInfo.getAddPriceArray();
        final ArrayList<String> addPriceList = userInfo.getAddPriceTexts();
        if (addPriceList == null) {
            addPriceLinerLayout.setVisibility(View.GONE);
            return;
        }

        OnPriceSelectListener disSelBarOnClickInterface = new OnPriceSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // Out-of-range positions, or a missing amount array, are ignored, so addPrice
                // stays at the last valid choice. Example: prices {0, 5, 10} and position 2 give
                // addPrice 10 and save index 2.
                if (addPrices != null && position >= 0 && position < addPrices.length) {
                    addPrice = addPrices[position];
                    addPriceIndex = position;
                    userInfo.setAddPricePosition(addPriceIndex);
                }
            }
        };
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // A bar is inflated on every call, but the container check below attaches one only while
        // the container is empty, so repeated calls keep a single bar.
        View view = APIProxy.res().getInflater().inflate(R.layout.new_taxi_price_selectbar, null);
        try {
            TaxiPriceSelectBar addPriceView = (TaxiPriceSelectBar) view.findViewById(R.id.taxi_disSelectBar);
            // The bar starts at addPriceIndex (0 until a selection is made), and addPrice takes the
            // matching price so an untouched bar still sends a value. Example: prices {0, 5, 10}
            // with index 0 give addPrice 0.
            int mAddPricePosition = addPriceIndex;
            addPriceView.setData(addPriceList, disSelBarOnClickInterface, mAddPricePosition, 0);
            if (addPrices != null && mAddPricePosition >= 0 && mAddPricePosition < addPrices.length) {
                addPrice = addPrices[mAddPricePosition];
            }
            view.setLayoutParams(params);
            view.setFocusable(true);
            view.setVisibility(View.VISIBLE);
            FrameLayout addPriceContainer = (FrameLayout) verifyView.findViewById(R.id.taxi_addprice_container);
            if (addPriceContainer.getChildCount() == 0) {
                addPriceContainer.addView(view);
            }
        } catch (ClassCastException e) {
            addPriceLinerLayout.setVisibility(View.GONE);
            TaxiUtils.reportStat("Error.Taxi.AddPirceCast");
            e.printStackTrace();
        }
    }

    /**
     * 请求服务器发送报单信息创建报单
     * 
     * @param lng
     *            经度
     * @param lat
     *            纬度
     * @param cityId
     *            城市id
     * @param inputType
     *            创建方式
     * @param routeStart
     *            起点
     * @param routeEnd
     *            终点
     * @param phone
     *            手机号
     * @param addPrice
     *            附加价格
     * @param bduss
     *            bduss登陆
     * @param handleData
     *            回调
     */
    public void requestOrder(String lng, String lat, String cityId, String inputType, String routeStart,
            String routeEnd, String phone, int addPrice, String bduss, boolean verifyed,
            final TripCallback<SuccessInfo> handleData) {
        // TaxiApi builds the request with the given callback; the returned client is kept only so
        // the request can be cancelled.
        final AsyncHttpClient asyncHttpClient = TaxiApi.getInstance().createOrder(lng,
                lat, cityId, inputType, routeStart, routeEnd, phone, addPrice, bduss, handleData);

        // The progress dialog appears only when login was not already verified and a client
        // exists; cancelling the dialog cancels the request while the activity is still attached.
        if (!verifyed && asyncHttpClient != null) {
            taxiPage.showProgressWithTip(R.string.taxi_loading_sending, R.string.taxi_loading_sending_tip,
                    new OnCancelListener() {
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
     * 显示禁单弹窗
     * 
     * @param cheatInfo
     * @param l
     *            点击事件
     */
    private void showBannedTip(CheatInfo cheatInfo, OnClickListener l) {
        // Needs the page's activity to host the dialog; the listener decides where the user goes
        // after the tip.
        TaxiBanedTipDialog.showBanedTip(taxiPage.getActivity(), cheatInfo, l);
    }

    @Override
    public boolean handleBack(Bundle args) {
        stopRecording();
        taxiPage.showIdleUi();
        return true;
    }

    @Override
    public void onPause() {
        // Playback stops on pause, so the recording does not keep playing in the background.
        stopRecording();
    }

    @Override
    public void onResume() {
        DebugLog.logDebug("devuser", "onResume");
    }

    @Override
    public void show() {
        if (verifyView != null) {
            verifyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide() {
        if (verifyView != null) {
            verifyView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean acceptsState(VerifyPageState stateHolder) {
        // Returns false for every state holder.
        return false;
    }

    /**
     * The stateHolder argument is not read; the position comes from TaxiUserInfo, where
     * onItemSelected saved it.
     */
    @Override
    public void recordState(VerifyPageState stateHolder) {
        // The saved position is read back, and initAddPrice sets addPrice from that position.
        addPriceIndex = TaxiUserInfo.getInstance().getAddPricePosition();
        initAddPrice();
    }

    @Override
    public void restoreState(VerifyPageState stateHolder) {
        
    }

    @Override
    public int getPageType() {
        // Always 2, whatever the page's state.
        return 2;
    }

}
