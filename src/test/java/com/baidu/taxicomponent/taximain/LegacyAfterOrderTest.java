/*
 * Takes the taxi component through what follows a placed order: waiting for a driver, cancelling,
 * sending again with an add-on price, following the driver, ending the trip, paying, and a
 * reservation a driver accepts. Each test places its order through the host's dispatch with a full
 * route in orderNow(), then moves time with later(), which runs the main looper for that many
 * seconds so the countdown and the polls advance. home() resets the shared singletons before every
 * method, because the process is shared. Assertions read the screen through the base class's
 * helpers, and read the back end's copy of the order through TaxiBackend, keyed by the order id
 * kept in TaxiUserInfo.
 */
package com.baidu.taxicomponent.taximain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.common.mapview.MapViewFactory;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.location.LocationManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.ItemizedOverlay;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.alipay.AlipayPayer;
import com.baidu.taxicomponent.taxisetting.TaxiMyOrderPage;
import com.baidu.taxicomponent.taxisetting.pay.TaxiPayPage;
import com.baidu.taxicomponent.taxitextinput.TextInputPage;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import taxibackend.TaxiBackend;

/** After the legacy order. The countdown reads the clock that the looper advances. */
@Config(instrumentedPackages = {"com.baidu.taxicomponent.taximain.TaxiWaitingController",
        "com.baidu.taxicomponent.alipay.AlipayPayer"})
public class LegacyAfterOrderTest extends TaxiTestCase {
    /** A Beijing street with no taxi within reach: nobody takes the order. */
    private static final double NO_TAXI_LAT = 40.10, NO_TAXI_LNG = 116.10;

    /** The process is shared by the methods: each starts with the main page at home, as a fresh start does. */
    @Before
    public void home() {
        // Puts the component back on its main panel, since an earlier method may have left it
        // waiting or on a driver panel.
        TaxiUserInfo.getInstance().setUserUiState(1);
        // Clears the map's overlays so that driverMarker(), which takes the last overlay, can only
        // find markers this method added.
        MapViewFactory.getInstance().getMapView().getOverlays().clear();
        // Signs the host in before any order, so each order below goes out without a login step.
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-with-phone", "1");
    }

    @Test
    public void waitsForTheDriverWhoTakesTheOrder() {
        // The listener is set before the order so that the player made for the ring is caught, and
        // it is the first entry in the list.
        List<MediaPlayer> sounds = notificationSound();
        orderNow(LAT, LNG);
        assertEquals("正在等待司机接单", text(R.id.taxi_waitingtaxi_title_textview));
        assertEquals("120", text(R.id.taxi_waitingtaxi_left_second_textview));
        // The countdown reads the clock the looper moves, so two seconds of looper time take it
        // from 120 to 118.
        later(2);
        assertEquals("118", text(R.id.taxi_waitingtaxi_left_second_textview));
        assertTrue(Integer.parseInt(text(R.id.taxi_waitingtaxi_push_carnumber_textview)) > 0);

        // The driver answers on the third poll, six seconds after the order, and this brings up
        // the driver panel.
        driverTakes();
        assertEquals("王建国", text(R.id.taxi_ready_geton_driver_name_textview));
        assertEquals("司机已接单，请准备上车", toast());
        // Reads the length of the last vibration from Robolectric's vibrator shadow.
        assertEquals(500, shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals("the ring", ShadowMediaPlayer.State.STARTED, shadowOf(sounds.get(0)).getState());
    }

    @Test
    public void cancelsTheWaitingOrderOrWaitsInTheBackground() {
        orderNow(LAT, LNG);
        click(R.id.taxi_ready_waitingtaxi_enter_background_button);
        // Going to the background asks the host to open its map frame page; lastRequest holds the
        // last page request the component made.
        assertEquals("map_frame_page", ComponentManager.getComponentManager().lastRequest.getParams().getTargetParameter());

        ConnectivityManager net = activity.getSystemService(ConnectivityManager.class);
        // Keeps the live network info so it can be put back after the offline attempt.
        NetworkInfo online = net.getActiveNetworkInfo();
        // With no active network the cancel is refused with a toast, and the waiting panel stays.
        shadowOf(net).setActiveNetworkInfo(null);
        cancelOrder();
        assertEquals("当前网络无法使用，请稍候重试", toast());
        assertTrue(shown(R.id.taxi_main_wating));

        shadowOf(net).setActiveNetworkInfo(online);
        cancelOrder();
        waitFor("the main page", () -> shown(R.id.taxi_main_calltaxi));
        // The back end's state shows that the cancel reached the server, not just the screen.
        assertEquals(8, serverState());
        // Ten more seconds of looper time prove that polling stopped with the cancel: the main
        // page is still shown.
        later(10);
        assertTrue("no more polls", shown(R.id.taxi_main_calltaxi));

        orderNow(LAT, LNG);
        // Waits until the back end has counted a poll, so the order exists there before the driver
        // is made to take it; the cancel that follows is then refused.
        waitFor("the first poll at the back end", () -> TaxiBackend.order(TaxiUserInfo.getInstance().getOrderId()).optInt("polls") > 0);
        TaxiBackend.driverTakes(TaxiUserInfo.getInstance().getOrderId());
        cancelOrder();
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof com.baidu.taxicomponent.TaxiDialog);
        assertEquals("司机已接单，不能取消", dialogText(R.id.taxi_dialog_info_textview));
        // Closing the refusal leaves the page on the taken order's driver panel.
        dialogClick(R.id.taxi_dialog_ok_button);
        assertTrue(shown(R.id.taxi_main_ready_geton));
        assertEquals("王建国", text(R.id.taxi_ready_geton_driver_name_textview));
    }

    @Test
    public void sendsAgainWithAPriceAddOnAfterTheCountdown() {
        // Nobody takes an order from this point, so the countdown runs out.
        orderNow(NO_TAXI_LAT, NO_TAXI_LNG);
        // 121 s is one second past the 120 s countdown, enough for the panel to switch to the
        // resend title and button.
        later(121);
        assertEquals("暂无司机接单，请重新发送", text(R.id.taxi_waitingtaxi_title_textview));
        assertTrue(shown(R.id.taxi_resubmit_button));
        click(R.id.taxi_waitingtaxi_cancel_order_textview);
        // One more tick after the countdown ended must not close the cancel confirmation that is
        // now open.
        later(1);
        assertTrue("the ended countdown closes no dialog", ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Looks for a text view labelled 10元 anywhere under the add-on container and clicks it.
        clickText(view(R.id.taxi_waitingtaxi_addprice_container), "10元");
        click(R.id.taxi_resubmit_button);
        waitFor("the order sent again", () -> "订单已发送".equals(toast()));
        // The back end stores the chosen add-on, and the resent order starts a new 120 s
        // countdown.
        assertEquals(10, TaxiBackend.order(TaxiUserInfo.getInstance().getOrderId()).optInt("add_price"));
        assertEquals("正在等待司机接单", text(R.id.taxi_waitingtaxi_title_textview));
        assertEquals("120", text(R.id.taxi_waitingtaxi_left_second_textview));
    }

    @Test
    public void showsTheDriverComing() {
        orderNow(LAT, LNG);
        driverTakes();
        assertEquals("京B·T3721 北京银建出租汽车有限公司", text(R.id.taxi_ready_geton_no_company_textview));
        // The first taxi position comes back from a later poll, so the test waits for the 0.4
        // distance.
        waitFor("the taxi's position", () -> "0.4".equals(text(R.id.taxi_ready_geton_distance_textview)));
        assertEquals("1", text(R.id.taxi_ready_geton_watingtime_textview));
        GeoPoint before = driverMarker();
        later(10);
        waitFor("the taxi closer", () -> "0.1".equals(text(R.id.taxi_ready_geton_distance_textview)));
        // The marker must move on at least one axis once the taxi is ten seconds closer.
        assertTrue("the marker moves", before.getLongitudeE6() != driverMarker().getLongitudeE6()
                || before.getLatitudeE6() != driverMarker().getLatitudeE6());

        click(R.id.taxi_ready_geton_call_imageview);
        // getNextStartedActivity takes the dial intent from the queue; action and data are joined
        // so that one failure message shows both.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:13910000001", dial.getAction() + " " + dial.getDataString());
    }

    @Test
    public void endsTheTripAndOffersTheShortcutTheFirstTimeOnly() {
        orderNow(LAT, LNG);
        driverTakes();
        // The first trip ends with the driver-did-not-come button, and that end offers a
        // home-screen shortcut.
        finishTrip(R.id.taxi_finishorder_dialog_driver_nocome_button);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button sends the launcher's install-shortcut broadcast, which is checked
        // next.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        waitFor("the main page", () -> shown(R.id.taxi_main_calltaxi));
        assertTrue(top() instanceof TaxiPage);
        // The back end's state records this way of ending the trip.
        assertEquals(5, serverState());

        orderNow(LAT, LNG);
        driverTakes();
        finishTrip(R.id.taxi_finishorder_dialog_goton_button);
        // The latest alert dialog is still the first offer, so the second trip's end showed no new
        // offer.
        assertEquals("not offered again", offer, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue("got on opens the pay page", top() instanceof TaxiPayPage);
        // The trip's end reaches the back end after the pay page opens, so the test waits for the
        // state.
        waitFor("the trip's end", () -> serverState() == 4);
    }

    @Test
    public void paysTheDriverWhoAnswersUnpaid() {
        openPayPage();
        assertEquals("王建国 京B·T3721", text(R.id.taxi_paypage_driver_name_textview));
        // The pay page opens with the discount tip in its tip line.
        assertEquals("在线支付车费立减5元，每天限2单", text(R.id.taxi_paypage_input_tip_textview));
        ((EditText) view(R.id.taxi_paypage_input_edittext)).setText("0.05");
        // An amount this small replaces the tip with an error while the user types.
        assertEquals("支付金额过小，请重新输入", text(R.id.taxi_paypage_input_tip_textview));

        ((EditText) view(R.id.taxi_paypage_input_edittext)).setText("20");
        click(R.id.taxi_paypage_confirm_payment_textview);
        waitFor("the pay answer", () -> shown(R.id.taxi_paypage_input_container));
        // Without a completed payment the page goes back to its input, with no result panel, and
        // the tip returns.
        assertFalse(shown(R.id.taxi_paypage_payresult_container));
        assertEquals("在线支付车费立减5元，每天限2单", text(R.id.taxi_paypage_input_tip_textview));
    }

    @Test
    @Config(shadows = PaidAlipay.class)
    public void afterPayingBackToTheFirstPageResetsTheMainPage() {
        openPayPage();
        ((EditText) view(R.id.taxi_paypage_input_edittext)).setText("20");
        click(R.id.taxi_paypage_confirm_payment_textview);
        waitFor("the pay result", () -> shown(R.id.taxi_paypage_payresult_container));
        assertEquals("支付成功", text(R.id.taxi_paypage_payresult_tip_textview));
        // The paid amount shown comes from the total_fee that PaidAlipay returns, which is the
        // amount typed.
        assertEquals("本次打车成功支付20元", text(R.id.taxi_paypage_payresult_payment_textview));

        click(R.id.taxi_paypage_payresult_gototaxifirstpage_textview);
        assertTrue(top() instanceof TaxiPage);
        assertTrue(shown(R.id.taxi_main_calltaxi));
        // Going back to the first page leaves no driver panel behind: the main page starts over.
        assertFalse(shown(R.id.taxi_main_ready_geton));
    }

    @Test
    public void showsTheReservationAccepted() {
        List<MediaPlayer> sounds = notificationSound();
        // A dispatch with no route opens the main page; waiting for the geocoded address makes
        // sure the page has finished loading.
        dispatch(0);
        waitFor("the address", () -> TaxiUserInfo.getInstance().getAddressForGeo() != null);
        click(R.id.taxi_calltaxi_reservation_textview);
        place(R.id.taxi_from_where_textview, "天安门");
        place(R.id.taxi_go_where_textview, "王府井");
        click(R.id.taxi_reservation_time_textview);
        // Confirms the time wheel without moving it, so the default reservation time is used.
        ShadowDialog.getLatestDialog().findViewById(R.id.taxi_reservation_wheel_ok_textview).performClick();
        click(R.id.taxi_submit_textorder_button);
        waitFor("the waiting panel", () -> top() instanceof TaxiPage && shown(R.id.taxi_main_wating));
        // A reservation is taken on the same poll schedule, six seconds in, but shown on the
        // reception panel.
        later(6);
        waitFor("the driver", () -> shown(R.id.taxi_main_ready_reception));
        assertEquals("王建国", text(R.id.taxi_ready_reception_driver_name_textview));
        assertEquals("京B·T3721 北京银建出租汽车有限公司", text(R.id.taxi_ready_reception_no_company_textview));
        assertEquals("司机已接单，请准备上车", toast());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sounds.get(0)).getState());

        click(R.id.taxi_ready_reception_call_imageview);
        assertEquals("tel:13910000001", shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.taxi_ready_reception_enter_ordercenter_button);
        assertTrue(top() instanceof TaxiMyOrderPage);
        // Back from the order center returns to the main page, not to the accepted reservation.
        activity.onBackPressed();
        idle();
        assertTrue(top() instanceof TaxiPage);
        assertTrue(shown(R.id.taxi_main_calltaxi));
    }

    /** The stand-in pay SDK of a user who completes the payment. */
    @Implements(AlipayPayer.class)
    public static class PaidAlipay {
        @Implementation
        protected boolean pay(Handler handler, String money) {
            // Answers through the pay page's handler with message 1 and a result string whose
            // total_fee is built from the amount passed in, so the result text follows what the
            // test typed.
            handler.obtainMessage(1, "resultStatus={9000};memo={};result={total_fee=\"" + money + "\"}").sendToTarget();
            // Returning true reports that the pay call started.
            return true;
        }
    }

    /** The host's "taxi for this route" from (lat, lng) to 北京站: the text order opens filled in and is sent. */
    private void orderNow(double lat, double lng) {
        // Sets the device location to the route's start so that the nearby lookup and the order
        // use the same point.
        LocationManager.getInstance().setCurLocation(lat, lng);
        // Passes all six route extras; the main page tests show that a route missing a coordinate
        // keeps the main page.
        dispatch(0, "taxi_from_where_loc_lat", lat, "taxi_from_where_loc_lng", lng, "taxi_from_where_text", "路边",
                "taxi_go_where_loc_lat", 39.910431, "taxi_go_where_loc_lng", 116.433478, "taxi_go_where_text", "北京站");
        assertTrue(top() instanceof TextInputPage);
        click(R.id.taxi_submit_textorder_button);
        // The page switch and the waiting panel can appear at different times, so the wait checks
        // both.
        waitFor("the waiting panel", () -> top() instanceof TaxiPage && shown(R.id.taxi_main_wating));
    }

    /** The phone has a notification sound and the ringer on; the players made from now on are listed. */
    private List<MediaPlayer> notificationSound() {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Robolectric's media player only prepares a data source that has registered info, so the
        // default notification sound gets a 600000 ms entry.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // A non-zero ring volume stands for the ringer being on.
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<MediaPlayer> players = new ArrayList<>();
        // Every player made after this call is added in the order it is created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    /** The nearest driver answers the third poll, 6 s after the order. */
    private void driverTakes() {
        later(6);
        // The driver panel can appear after the looper time has passed, so the test waits for it.
        waitFor("the driver", () -> shown(R.id.taxi_main_ready_geton));
    }

    private static int serverState() {
        // optInt yields 0 when the back end's order has no state field.
        return TaxiBackend.order(TaxiUserInfo.getInstance().getOrderId()).optInt("state");
    }

    private void openPayPage() {
        orderNow(LAT, LNG);
        driverTakes();
        // The pay button only appears once a driver has taken the order.
        assertTrue(shown(R.id.taxi_ready_geton_pay_button));
        click(R.id.taxi_ready_geton_pay_button);
        assertTrue(top() instanceof TaxiPayPage);
    }

    private void cancelOrder() {
        click(R.id.taxi_waitingtaxi_cancel_order_textview);
        // The confirmation text is checked before OK, so a wrong dialog fails here and not later.
        assertEquals("确定要取消订单吗？", dialogText(R.id.taxi_okcancel_dialog_info_textview));
        dialogClick(R.id.taxi_okcancel_dialog_ok_button);
    }

    private void finishTrip(int button) {
        click(R.id.taxi_ready_geton_finish_order_button);
        // The button picked in the finish dialog decides how the trip ends.
        dialogClick(button);
    }

    private void place(int field, String name) {
        click(field);
        ((EditText) view(R.id.taxi_inputtext_sug_from_where_edittext)).setText(name);
        click(R.id.taxi_inputtext_sug_ok_button);
    }

    private void later(int seconds) {
        // idleFor runs every task due within that span and moves the clock with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static GeoPoint driverMarker() {
        List<ItemizedOverlay> overlays = MapViewFactory.getInstance().getMapView().getOverlays();
        // The driver marker is the first item of the overlay added last.
        return overlays.get(overlays.size() - 1).items.get(0).point;
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void dialogClick(int id) {
        // performClick returns true only when the view has a click listener, so a button that does
        // nothing fails the test.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(id).performClick());
        // Runs the work the click posted before the caller checks the result.
        idle();
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Null means no toast has been shown.
        if (t == null) {
            return null;
        }
        View custom = t.getView() == null ? null : t.getView().findViewById(R.id.taxi_toast_info_textview);
        // Toasts with the component's own layout carry their text in taxi_toast_info_textview;
        // other toasts fall back to the plain toast text.
        return custom != null ? ((TextView) custom).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    private static boolean clickText(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            // The result of the click is returned, so a match without a listener gives false and
            // the search goes on among its siblings.
            return v.performClick();
        }
        // Depth first: a non-group view ends the loop at once, and the first child that clicks
        // stops the search.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (clickText(((ViewGroup) v).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }
}
