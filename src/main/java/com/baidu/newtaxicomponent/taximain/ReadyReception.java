/*
 * Drives the driver-accepted panel inside the taxi page's UI container and claims status 32, so
 * TaxiPage's status matching shows or hides it. bindViews must run first: it finds the panel and
 * wires its buttons (go to background, recenter the map, dial the driver, back to idle, open the
 * order center). show, hide and setDriverReply all work on the panel that bindViews found. When a
 * driver accepts, TaxiPage calls setDriverReply to fill in the driver texts and showReceivedTip to
 * vibrate, ring and toast, both reading from the shared TaxiUserInfo singleton.
 */
package com.baidu.newtaxicomponent.taximain;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.newtaxicomponent.TaxiConsts;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.mapcontrol.TaxiMapController;
import com.baidu.newtaxicomponent.models.ReplyInfo;
import com.baidu.newtaxicomponent.order.TaxiMyOrderPage;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.taxitip.RingtonePlayer;
import com.baidu.newtaxicomponent.taxitip.ToastUtil;
import com.baidu.newtaxicomponent.taxitip.VibratorUtil;
import com.baidu.taxicomponent.R;

/**
 * 打车已接单(检测到司机接单时展现的界面)
 */
public class ReadyReception implements TaxiConsts, TaxiPageLifecycle {
    /**
     * Owning page; the button handlers and tip methods use its showIdleUi and getActivity.
     */
    private TaxiPage taxiPage;
    /**
     * Panel root found in bindViews. It stays null until then, and show and hide do nothing while
     * it is null.
     */
    private View readyView;

    public ReadyReception(TaxiPage taxiPage) {
        this.taxiPage = taxiPage;
    }

    /**
     * 绑定相关控件
     */
    public void bindViews(View container) {

        // Without a container the panel stays unbound, and readyView keeps whatever value it had
        // before.
        if (container == null) {
            DebugLog.logError("ReadyReception", "container = null");
            return;
        }

        readyView = container.findViewById(R.id.taxi_main_ready_reception);
        // 顶部，进入后台按钮
        View enterBackgroundButton = readyView
                .findViewById(R.id.taxi_ready_reception_enter_background_button);
        // 底部，定位按钮
        View locationImageView = readyView
                .findViewById(R.id.taxi_ready_reception_location_imageview);
        // 底部，电话按钮
        View callImageView = readyView
                .findViewById(R.id.taxi_ready_reception_call_imageview);
        // 底部，回到首页按钮
        View backmainButton = readyView
                .findViewById(R.id.taxi_ready_reception_backmain_button);
        // 底部，进入订单中心按钮
        View enterOrdercenterButton = readyView
                .findViewById(R.id.taxi_ready_reception_enter_ordercenter_button);

        enterBackgroundButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TaxiUtils.openMapFramePage();
            }
        });

        locationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiMapController.getInstance().moveToUserLocation();
            }
        });

        callImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
                String driverTel = userInfo.getDriverPhone();
                // ACTION_DIAL only opens the dialer with the number filled in; the user places the
                // call. A missing or empty number is just logged.
                if (driverTel != null && driverTel.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                            .parse("tel:" + driverTel));
                    APIProxy.res().getBaseActivity().startActivity(intent);
                } else {
                    DebugLog.logInfo("ReadyReception", "driver tel is empty");
                }
            }
        });

        backmainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Going back to the home state switches the page to status 1 and recenters the map
                // on the user.
                taxiPage.showIdleUi();
                TaxiMapController.getInstance().moveToUserLocation();
            }
        });

        enterOrdercenterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 进入订单中心
                navigateToOrderCenter();
                // After the order center page opens, the page is reset to idle, so this panel is
                // no longer the current one when the user comes back.
                taxiPage.showIdleUi();
                TaxiMapController.getInstance().moveToUserLocation();
            }
        });
    }

    private void navigateToOrderCenter() {
        APIProxy.navi().navigateTo(
                TaxiMyOrderPage.class, null);

    }

    public void setDriverReply(ReplyInfo driverReply) {

        TextView driverNameTextView = (TextView) readyView
                .findViewById(R.id.taxi_ready_reception_driver_name_textview);
        TextView noCompanyTextView = (TextView) readyView
                .findViewById(R.id.taxi_ready_reception_no_company_textview);
        TextView orderPraiseTextView = (TextView) readyView
                .findViewById(R.id.taxi_ready_reception_order_praise_textview);
        // The texts come from the reply held in TaxiUserInfo; the argument only decides whether
        // the update happens. Driver name, taxi label and summary fill the three text views.
        if (readyView != null && driverReply != null) {

            ReplyInfo currentReply = TaxiUserInfo.getInstance().getDriverReply();
            driverNameTextView.setText(currentReply.getDriverName());
            noCompanyTextView.setText(currentReply.getTaxiLabel());
            orderPraiseTextView.setText(currentReply.getSummary());
        }

    }

    @Override
    public boolean handleBack(Bundle args) {
        // Returning true consumes the back key while status 32 is current, because TaxiPage sends
        // back presses to the view whose type equals the current status.
        return true;
    }

    @Override
    public void hide() {
        if (readyView != null) {
            readyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        if (readyView != null) {
            readyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * Does nothing when the page has no activity. Otherwise it vibrates and rings, then toasts the
     * reply's integral text, or the default accepted-order string when that text is null or empty.
     */
    public void showReceivedTip() {
        Activity activity = taxiPage.getActivity();
        if (activity != null) {
            showVibrate();
            showSoundTip();
            String integral = TaxiUserInfo.getInstance().getDriverReply()
                    .getIntegral();
            if (TextUtils.isEmpty(integral)) {
                ToastUtil.showToastRes(activity,
                        R.string.taxi_driver_receive_dorder_tip);
            } else {
                ToastUtil.showToast(activity, integral);
            }

        }
    }

    private void showVibrate() {
        Activity activity = taxiPage.getActivity();
        if (activity != null) {
            // Vibrates for 500 ms using the application context; the activity only serves as a
            // check that the page is still attached.
            VibratorUtil.vibrate(TaxiConsts.APP_CONTEXT, 500);
        }
    }

    private void showSoundTip() {
        Activity activity = taxiPage.getActivity();
        if (activity != null) {
            RingtonePlayer.playDefaultRingtone(activity);
        }
    }

    @Override
    public int getPageType() {
        // Status bit 32. TaxiPage shows this panel whenever that bit is set in the status it
        // applies.
        return 32;
    }
}
