/*
 * Drives the screen shown once the order has reached the reception stage. It binds click handlers
 * for the dial, location, order-center and back-to-main buttons, fills in the driver's details,
 * and can alert the user with vibration, sound and a toast. Unlike the pickup screen it does no
 * polling, so its lifecycle hooks only toggle visibility. The TaxiPage passed to the constructor
 * does all map and home-view work.
 */
package com.baidu.taxicomponent.taximain;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiManager;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.model.ReplyInfo;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.taxisetting.TaxiMyOrderPage;
import com.baidu.taxicomponent.taxitip.RingtonePlayer;
import com.baidu.taxicomponent.taxitip.ToastHelper;
import com.baidu.taxicomponent.taxitip.VibratorHelper;
import com.baidu.taxicomponent.util.TaxiLog;

public class TaxiReadyReceptionPage implements TaxiManager, PageLifecycle {

    private View readyReceptionView;
    private TaxiPage taxiPage;

    public TaxiReadyReceptionPage(TaxiPage taxiPage) {
        this.taxiPage = taxiPage;
    }

    /**
     * Must run before show, hide or updateDriverInfo take effect; a null container is only logged
     * and leaves the view unset.
     */
    public void bindViews(View container) {
        if (container == null) {
            TaxiLog.error("ReadyReception", "container = null");
        } else {
            readyReceptionView = container.findViewById(R.id.taxi_main_ready_reception);

            View enterBackgroundButton =
                    readyReceptionView
                            .findViewById(R.id.taxi_ready_reception_enter_background_button);

            View locationImageView =
                    readyReceptionView.findViewById(R.id.taxi_ready_reception_location_imageview);
            View callImageView =
                    readyReceptionView.findViewById(R.id.taxi_ready_reception_call_imageview);

            View backmainButton =
                    readyReceptionView.findViewById(R.id.taxi_ready_reception_backmain_button);
            View enterOrdercenterButton =
                    readyReceptionView
                            .findViewById(R.id.taxi_ready_reception_enter_ordercenter_button);

            enterBackgroundButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TaxiHelper.openMapFramePage();
                }
            });

            locationImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    taxiPage.updateMyLocation();
                }
            });

            callImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TaxiHelper.addControlLog("MCTaxiMainPG.taxi_tel_clk");

                    TaxiUserInfo taxiUserInfo = TaxiUserInfo.getInstance();
                    String driverTel = taxiUserInfo.getDriverPhone();
                    if (driverTel != null && driverTel.length() > 0) {
                        Intent intent =
                                new Intent("android.intent.action.DIAL", Uri.parse("tel:"
                                        + driverTel));
                        APIProxy.res().getBaseActivity().startActivity(intent);
                    } else {
                        TaxiLog.info("ReadyReception", "driver tel is empty");
                    }
                }
            });

            // Returns to the home view and refreshes the location and nearby taxis without opening
            // any other page.
            backmainButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    taxiPage.showHomeView();
                    taxiPage.updateMyLocation();
                    taxiPage.refreshNearbyTaxis();
                }
            });

            // Opens the order list page, then resets the main screen to home so that screen is
            // ready on return.
            enterOrdercenterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    navigateToOrderCenter();
                    taxiPage.showHomeView();
                    taxiPage.refreshNearbyTaxis();
                    taxiPage.updateMyLocation();
                }
            });
        }
    }

    private void navigateToOrderCenter() {
        APIProxy.navi().navigateTo(TaxiMyOrderPage.class, null);
    }

    /**
     * Does nothing before views are bound or when given null. Otherwise the texts are read from
     * the reply stored in TaxiUserInfo, not from the argument.
     */
    public void updateDriverInfo(ReplyInfo driverReply) {
        if (readyReceptionView == null || driverReply == null) {
            return;
        }

        TextView driverNameTextView =
                (TextView) readyReceptionView
                        .findViewById(R.id.taxi_ready_reception_driver_name_textview);
        TextView noCompanyTextView =
                (TextView) readyReceptionView
                        .findViewById(R.id.taxi_ready_reception_no_company_textview);
        TextView orderPraiseTextView =
                (TextView) readyReceptionView
                        .findViewById(R.id.taxi_ready_reception_order_praise_textview);

        ReplyInfo replyInfo = TaxiUserInfo.getInstance().getDriverReply();
        driverNameTextView.setText(replyInfo.getDriverName());
        noCompanyTextView.setText(replyInfo.getTaxiDescription());
        orderPraiseTextView.setText(replyInfo.getOrderAndPraiseText());
    }

    @Override
    public boolean onBackPressed(Bundle bundle) {
        // Always reports the back press as consumed.
        return true;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void show() {
        if (readyReceptionView != null) {
            readyReceptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Vibrates, plays the default ringtone and toasts the driver's integral text, falling back to
     * a fixed message when it is empty; all of it is skipped without an activity.
     */
    public void showReceptionTip() {
        Activity context = taxiPage.getActivity();
        if (context != null) {
            showVibrate();
            showSoundTip();

            String integral = TaxiUserInfo.getInstance().getDriverReply().getIntegral();
            if (TextUtils.isEmpty(integral)) {
                ToastHelper.showToastRes(context, R.string.taxi_driver_receive_dorder_tip);
            } else {
                ToastHelper.showToast(context, integral);
            }
        }
    }

    private void showVibrate() {
        Activity context = taxiPage.getActivity();
        if (context != null) {
            // Vibrates for 500 ms; the activity is only checked for presence.
            VibratorHelper.vibrate(APP_CONTEXT, 500);
        }
    }

    private void showSoundTip() {
        Activity context = taxiPage.getActivity();
        if (context != null) {
            RingtonePlayer.playDefaultRingtone(context);
        }

    }

    @Override
    public void hide() {
        if (readyReceptionView != null) {
            readyReceptionView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getPageType() {
        // Page type 32 identifies this reception screen, alongside 16 for the pickup screen.
        return 32;
    }

    @Override
    public void onResume() {

    }
}
