/*
 * Walks an order from the new main page through what follows it, driving time by idling the main
 * looper instead of waiting in real time. Covered are the countdown and polls, a driver taking,
 * cancelling or coming, boarding or not, resends after the countdown, a reservation, and spoken
 * announcements. The helpers build in layers: openMainPage resets the shared session, order places
 * a text order on top of it, and driverTakes advances the clock until the back end hands out a
 * driver. Results are checked on screen, on TTSPlayer.lastPlayed, on the map overlays and at the
 * back end, either through TaxiBackend or through backEnd, which reads the same HTTP answers the
 * app gets.
 */
package com.baidu.newtaxicomponent.taximain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapframework.common.mapview.MapViewFactory;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.newtaxicomponent.TaxiDialog;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.mapcontrol.overlay.MyPositionBubbleOverlay;
import com.baidu.newtaxicomponent.mapcontrol.overlay.NearbyTaxisOverlay;
import com.baidu.newtaxicomponent.order.TaxiComplainPage;
import com.baidu.newtaxicomponent.order.TaxiMyOrderPage;
import com.baidu.newtaxicomponent.order.TaxiNotGetOnPage;
import com.baidu.newtaxicomponent.pay.TaxiPayPage;
import com.baidu.newtaxicomponent.reservation.ReservationPage;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;
import com.sinovoice.ejttsplayer.TTSPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import taxibackend.TaxiBackend;

/** The new generation after an order: waiting, cancel/resend, driver coming, driver cancel, got on or not, reservation, speech. */
@Config(instrumentedPackages = "com.baidu.newtaxicomponent.taximain") // their clock moves with the looper's
public class NewAfterOrderTest extends TaxiTestCase {
    private static final String PHONE = "13800138000";
    /**
     * Captured by order before any time passes; litTaxis compares markers to this object by
     * reference, so it must be taken while every marker is still unlit.
     */
    private Drawable gray;

    /** A user with a saved phone opens the new main page; the session is fresh, as in a new process. */
    private void openMainPage() {
        // Cleared so that checks on the last announcement see only this test's speech.
        TTSPlayer.lastPlayed = null;
        TaxiUserInfo session = TaxiUserInfo.getInstance(); // outlives the earlier tests of this sandbox
        // The UI state and emergency info are put back as a fresh entry would find them; state 1
        // is also what the boarding test waits for once the trip is confirmed.
        session.setUserUiState(1);
        session.setSosInfo(null);
        session.setServiceEnabled(true);
        // The same number is used by the backEnd queries for the user's orders and emergency
        // codes.
        TaxiPrefs.setPhoneNum(activity, PHONE);
        dispatch(1);
        shownOnMainPage("main page", R.id.taxi_main_calltaxi);
    }

    /** From the main page a text order 天安门 → 北京站; the waiting panel shows. */
    private void order() {
        openMainPage();
        click(R.id.taxi_calltaxi_inputtext_imageview);
        ((TextView) view(R.id.taxi_from_where_textview)).setText("天安门");
        ((TextView) view(R.id.taxi_go_where_textview)).setText("北京站");
        click(R.id.taxi_submit_textorder_button);
        shownOnMainPage("waiting panel", R.id.taxi_main_wating);
        gray = NearbyTaxisOverlay.getInstance().getAllItem().get(0).marker; // all gray until the countdown ticks
    }

    /** The panel on the main page once the page's version check is answered: its answer closes the page's progress dialog, a cancel's too. */
    private void shownOnMainPage(String what, int panel) {
        // Waiting for the dialog as well as the panel keeps later clicks from landing while the
        // progress dialog still covers the page.
        waitFor(what, () -> top() instanceof TaxiPage && shown(panel) && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The order went out with one poll; two more, 3 s apart, and the nearest driver takes it. */
    private void driverTakes(int panel) {
        // Each advance runs every task due in the next 3 simulated seconds, letting one more poll
        // fire.
        advance(3);
        advance(3);
        waitFor("driver panel", () -> shown(panel));
    }

    private void advance(int seconds) {
        // idleFor moves the looper's clock forward and runs the messages that fall due, so delayed
        // countdown ticks and polls run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String orderId() {
        return TaxiUserInfo.getInstance().getOrderId();
    }


    private void clickIn(Dialog dialog, int id) {
        click(dialog.findViewById(id));
    }

    private void okIn(Dialog dialog) {
        click(((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE));
    }

    /** The info of a back-end answer, asked on its own wire, e.g. "queryorder?order_id=1". */
    private static JSONObject backEnd(String query) throws Exception {
        // Reads the whole body as UTF-8 JSON and returns its "info" object; try-with-resources
        // closes the stream even when parsing throws.
        try (InputStream in = new URL("http://api.dispatch.example/pairing/" + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("info");
        }
    }

    private static int serverStatus() throws Exception {
        // The order's numeric status as the back end reports it for the current order id.
        return backEnd("queryorder?order_id=" + orderId()).getInt("status");
    }

    /** Taxis on the map drawn other than gray, i.e. shown as having got the order. */
    private long litTaxis() {
        // Any marker that is not the captured drawable counts as lit, whatever it was replaced
        // with.
        return NearbyTaxisOverlay.getInstance().getAllItem().stream().filter(item -> item.marker != gray).count();
    }

    private void online(boolean on) {
        // Only the state of the shadowed network info flips, so the app sees the same active
        // network as connected or disconnected.
        shadowOf(activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo())
                .setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void waitingCountsDownLightsTaxisAndAnnouncesTheDriver() {
        order();
        advance(3);
        // The countdown shows three digits padded with spaces; after 3 seconds it reads 297, so it
        // started from 300.
        assertEquals(" 297 ", text(R.id.taxi_waitingtaxi_left_second_textview));
        assertTrue(MapViewFactory.getInstance().getMapView().getOverlays().contains(NearbyTaxisOverlay.getInstance()));
        // The number of taxis the order was pushed to must equal the taxis drawn lit on the map.
        int pushed = Integer.parseInt(text(R.id.taxi_waitingtaxi_push_carnumber_textview).trim());
        assertTrue(pushed > 0);
        assertEquals(pushed, litTaxis());
        // Another 3 seconds, the same step driverTakes takes twice, brings the driver and replaces
        // the waiting panel.
        advance(3);
        waitFor("driver panel", () -> shown(R.id.taxi_main_ready_geton));
        assertFalse(shown(R.id.taxi_main_wating));
        assertEquals("有司机抢单了", TTSPlayer.lastPlayed);
    }

    @Test
    public void announcementsAreSilentWhenSwitchedOffOrInACall() {
        // With this preference off, no announcement is made, so lastPlayed stays null after a
        // driver takes the order.
        TaxiPrefs.setTtsSwitchTipShown(activity, false);
        order();
        driverTakes(R.id.taxi_main_ready_geton);
        assertNull(TTSPlayer.lastPlayed);

        TaxiPrefs.setTtsSwitchTipShown(activity, true);
        // With the preference back on, an ongoing call is enough to keep the driver's cancel
        // silent.
        activity.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        TaxiBackend.driverAbandon(orderId());
        // The page learns of the abandonment only as the clock moves; the overlay is then awaited.
        advance(2);
        waitFor("cancel overlay", () -> shown(R.id.order_cancel_dlg_container));
        assertNull(TTSPlayer.lastPlayed);
    }

    @Test
    public void driverComingShowsTheDriverHisLiveBubbleAndCallsHim() {
        order();
        driverTakes(R.id.taxi_main_ready_geton);
        assertEquals("王师傅", text(R.id.taxi_ready_geton_driver_name_textview));
        assertEquals("京B·T3721 北京银建出租汽车有限公司", text(R.id.taxi_ready_geton_no_company_textview));
        assertEquals(4f, ((RatingBar) view(R.id.taxi_ready_geton_driver_ratingbar)).getRating(), 0);
        assertTrue(MapViewFactory.getInstance().getMapView().getOverlays().contains(MyPositionBubbleOverlay.getInstance()));
        // The bubble's first latitude is kept so that movement can be told apart once the clock
        // advances.
        int lat = MyPositionBubbleOverlay.getInstance().getAllItem().get(0).point.getLatitudeE6();
        advance(2);
        waitFor("the driver moves", () -> MyPositionBubbleOverlay.getInstance().getAllItem().get(0).point.getLatitudeE6() != lat);
        click(R.id.taxi_ready_geton_call_imageview);
        // Tapping call starts a dial intent, not a call, filled with the driver's number.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13910000001", dial.getDataString());
    }

    @Test
    public void driverCancelsIsAnnouncedThenComplainOrConfirm() {
        order();
        driverTakes(R.id.taxi_main_ready_geton);
        TaxiBackend.driverAbandon(orderId());
        advance(2);
        waitFor("cancel overlay", () -> shown(R.id.order_cancel_dlg_container));
        assertEquals("订单已经被司机取消了！", TTSPlayer.lastPlayed);
        click(R.id.order_cancel_complain_btn);
        assertTrue(top() instanceof TaxiComplainPage);
        // Backing out of the complaint page returns to the main page with the cancel overlay still
        // up, so the user must still confirm.
        activity.onBackPressed();
        idle();
        waitFor("cancel overlay again", () -> top() instanceof TaxiPage && shown(R.id.order_cancel_dlg_container));
        // Confirming the cancel drops the driver panel and brings back the call panel.
        click(R.id.order_cancel_confirm_btn);
        assertTrue(shown(R.id.taxi_main_calltaxi));
        assertFalse(shown(R.id.taxi_main_ready_geton));
    }

    @Test
    public void gotOnConfirmsTheTripOpensThePayPageAndOffersTheShortcutOnce() throws Exception {
        order();
        driverTakes(R.id.taxi_main_ready_geton);
        click(R.id.taxi_ready_geton_goton_button);
        // The first boarding asks for confirmation in a dialog before the pay page opens.
        okIn(ShadowDialog.getLatestDialog());
        assertTrue(top() instanceof TaxiPayPage);
        // The home-screen shortcut request is the test's first broadcast, sent on this first
        // boarding.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT",
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        // The UI state returns to 1 once the back end has confirmed the trip; the status it then
        // reports is 4.
        waitFor("trip confirmed", () -> TaxiUserInfo.getInstance().getUserUiState() == 1);
        assertEquals(4, serverStatus());

        // A second trip in the same test: this time no dialog stands between the button and the
        // pay page.
        order();
        driverTakes(R.id.taxi_main_ready_geton);
        click(R.id.taxi_ready_geton_goton_button);
        assertTrue(top() instanceof TaxiPayPage);
    }

    @Test
    public void notGotOnAsksForAReason() throws Exception {
        order();
        driverTakes(R.id.taxi_main_ready_geton);
        click(R.id.taxi_ready_geton_not_goton_button);
        assertTrue(top() instanceof TaxiNotGetOnPage);
        click(R.id.taxi_complain_submit_textview);
        // Submitting without a reason is refused with a toast.
        assertEquals("请选择未上车原因", ShadowToast.getTextOfLatestToast());
        click(R.id.taxi_driver_not_pick_me);
        click(R.id.taxi_complain_submit_textview);
        waitFor("submitted", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("提交成功", ((TextView) done.findViewById(R.id.taxi_tip_textview)).getText().toString());
        // The first entry of the user's order list is the newest order, and its stored reason code
        // is 5.
        assertEquals(5, backEnd("myorder?page_num=0&phone=" + PHONE).getJSONArray("order_info").getJSONObject(0).getInt("not_geton_reason"));
        okIn(done);
        assertTrue(top() instanceof TaxiPage);
        assertTrue(shown(R.id.taxi_main_calltaxi));
    }

    @Test
    public void cancelWhileWaitingOfflineThenOnlineAndAfterADriverCame() throws Exception {
        order();
        // With the network down, the cancel is refused with a toast and the waiting panel stays.
        online(false);
        click(R.id.taxi_waitingtaxi_cancel_order_textview);
        clickIn(ShadowDialog.getLatestDialog(), R.id.taxi_okcancel_dialog_ok_button);
        assertEquals("当前网络无法使用，请稍候重试", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.taxi_main_wating));
        online(true);
        click(R.id.taxi_waitingtaxi_cancel_order_textview);
        clickIn(ShadowDialog.getLatestDialog(), R.id.taxi_okcancel_dialog_ok_button);
        waitFor("main panel", () -> shown(R.id.taxi_main_calltaxi));
        assertFalse(shown(R.id.taxi_main_wating));
        // The cancel reached the back end, which now reports status 8.
        assertEquals(8, serverStatus());

        order();
        // The driver is assigned only after this poll has been counted, so the cancel request, not
        // a poll, is what first meets the taken order.
        waitFor("the first poll at the back end", () -> TaxiBackend.order(orderId()).optInt("polls") > 0); // its answer can't tell of the driver
        TaxiBackend.driverTakes(orderId());
        click(R.id.taxi_waitingtaxi_cancel_order_textview);
        clickIn(ShadowDialog.getLatestDialog(), R.id.taxi_okcancel_dialog_ok_button);
        // The back end refuses because a driver already has the order; the refusal arrives in the
        // app's own dialog class.
        waitFor("refusal", () -> ShadowDialog.getLatestDialog() instanceof TaxiDialog);
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals("司机已接单，不能取消", ((TextView) refusal.findViewById(R.id.taxi_dialog_info_textview)).getText().toString());
        clickIn(refusal, R.id.taxi_dialog_ok_button);
        // Confirming the refusal leads to the driver panel.
        waitFor("driver panel", () -> shown(R.id.taxi_main_ready_geton));
    }

    /** The network is off while the countdown runs out, so no poll finds a driver; at the end every taxi is lit. */
    private void countdownRunsOut() {
        online(false);
        // 298 seconds of countdown leave 2, and with no poll answered every nearby taxi is lit by
        // now.
        advance(298);
        assertEquals(" 002 ", text(R.id.taxi_waitingtaxi_left_second_textview));
        assertEquals(NearbyTaxisOverlay.getInstance().getAllItem().size(), litTaxis());
        // Three more seconds run past the end of the countdown, and the resend button shows.
        advance(3);
        assertTrue(shown(R.id.taxi_resubmit_button));
        // The network comes back so that the resend which follows can reach the back end.
        online(true);
    }

    @Test
    public void afterTheCountdownResendWithSosCodesWhileTheyLastThenAPriceAddOn() throws Exception {
        order();
        // The emergency codes arrive after the order, so they are awaited before the first
        // countdown.
        waitFor("sos codes", () -> TaxiUserInfo.getInstance().getSosInfo() != null);
        // Two codes: each resend uses one, so the back end reports 1 left after the first pass and
        // 0 after the second.
        for (int used = 1; used <= 2; used++) {
            countdownRunsOut();
            click(R.id.my_sos_sure);
            waitFor("sent again", () -> shown(R.id.taxi_count_down_linearlayout));
            assertEquals("订单已发送", ShadowToast.getTextOfLatestToast());
            assertEquals(2 - used, backEnd("mysos?phone=" + PHONE).getInt("sos_code_num"));
        }
        countdownRunsOut();
        // With no codes left, the code dialog does not appear after the countdown; a price add-on
        // is picked instead.
        assertFalse(shown(R.id.taxi_sos_dlg));
        // The 10元 option is found by its text inside the waiting panel and chosen before
        // resending.
        click(findText(view(R.id.taxi_main_wating), "10元"));
        click(R.id.taxi_resubmit_button);
        waitFor("sent again", () -> shown(R.id.taxi_count_down_linearlayout));
        assertEquals(10, TaxiBackend.order(orderId()).optInt("add_price"));

        // Sending the wait to the background asks the host for its map frame page.
        click(R.id.taxi_ready_waitingtaxi_enter_background_button);
        assertEquals("map_frame_page", ComponentManager.getComponentManager().lastRequest.getParams().getTargetParameter());
    }


    @Test
    public void reservationAcceptedShowsTheDriverCallsAndOpensTheOrders() {
        openMainPage();
        click(R.id.taxi_calltaxi_reservation_textview);
        assertTrue(top() instanceof ReservationPage);
        ((TextView) view(R.id.taxi_from_where_textview)).setText("天安门");
        ((TextView) view(R.id.taxi_go_where_textview)).setText("北京站");
        click(R.id.taxi_reservation_time_textview);
        // The wheel dialog is confirmed with its default choice.
        clickIn(ShadowDialog.getLatestDialog(), R.id.taxi_reservation_wheel_ok_textview);
        click(R.id.taxi_submit_textorder_button);
        shownOnMainPage("waiting panel", R.id.taxi_main_wating);
        // A reservation taken by a driver shows the reception panel, not the boarding one.
        driverTakes(R.id.taxi_main_ready_reception);
        // The acceptance comes as a custom toast, so its text is read from the toast's view.
        TextView tip = ShadowToast.getLatestToast().getView().findViewById(R.id.taxi_toast_info_textview);
        assertEquals("司机已接单，请准备上车", tip.getText().toString());
        assertEquals("王建国", text(R.id.taxi_ready_reception_driver_name_textview));
        assertEquals("京B·T3721 北京银建出租汽车有限公司", text(R.id.taxi_ready_reception_no_company_textview));
        click(R.id.taxi_ready_reception_call_imageview);
        assertEquals("tel:13910000001", shadowOf(activity).getNextStartedActivity().getDataString());
        // The order center button opens the order list; backing out returns to the call panel.
        click(R.id.taxi_ready_reception_enter_ordercenter_button);
        assertTrue(top() instanceof TaxiMyOrderPage);
        activity.onBackPressed();
        idle();
        assertTrue(shown(R.id.taxi_main_calltaxi));
    }
}
