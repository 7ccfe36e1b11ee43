/*
 * Drives the "my orders" list and the order detail page through the UI under Robolectric, with
 * orders placed straight through the API client against the test back end. Each test first signs
 * in from the settings icon, then places orders, opens the list and reads rows through a helper
 * that scrolls them into view. The field placed carries the order id from the asynchronous success
 * callback back to the polling in order(). Because order() sends the user's city and session, it
 * only works after signIn() has finished.
 */
package com.baidu.taxicomponent.taxisetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.api.OrderRequestCallback;
import com.baidu.taxicomponent.api.TaxiApiClient;
import com.baidu.taxicomponent.model.CheatInfo;
import com.baidu.taxicomponent.model.RepeatedOrderInfo;
import com.baidu.taxicomponent.model.SuccessInfo;
import com.baidu.taxicomponent.taximain.TaxiPage;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import taxibackend.TaxiBackend;

/** My orders (pages, total, finishing a reservation trip) and an order's detail page. */
public class LegacyMyOrdersTest extends TaxiTestCase {
    /**
     * Written only by the success callback in order(). It is reset to null before each submit so
     * the wait sees the new id and not the one from the previous order.
     */
    private String placed;

    /** Signs in from the settings icon (account with a bound phone); the main page is on top. */
    private void signIn() {
        // Logging out first means the settings icon always asks for sign-in, even if an earlier
        // test left a session; completeLogin below then finishes that sign-in.
        ComAPIManager.getComAPIManager().getSettingsAPI().logout();
        dispatch(0);
        // The city id is awaited as well as the page, because order() passes it to the submit
        // call.
        waitFor("main page", () -> top() instanceof TaxiPage && TaxiUserInfo.getInstance().getCityId() != null);
        click(R.id.taxi_calltaxi_setting_imageview);
        // The click only starts the sign-in. This call completes it with an account that has a
        // bound phone, and the settings page is pushed afterwards.
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-with-phone", "1");
        waitFor("settings page", () -> top() instanceof TaxiSettingPage);
    }

    /** An order from 天安门 to 西单 as the order pages send it: type 0 now, type 1 reserved that many seconds ahead. */
    private String order(int type, int secondsAhead) {
        placed = null;
        TaxiUserInfo u = TaxiUserInfo.getInstance();
        // Orders for now send 0. Reserved orders send Unix seconds plus the offset, so type 1 with
        // 7200 sends the current second plus two hours.
        int reserveTime = type == 0 ? 0 : (int) (System.currentTimeMillis() / 1000) + secondsAhead;
        TaxiApiClient.getInstance().submitUserReqDetailed("" + u.getLocationLng(), "" + u.getLocationLat(), u.getCityId(), "1",
                "天安门", "西单", "", 0, type, reserveTime, u.getBduss(), new OrderRequestCallback<SuccessInfo>() {
                    public void onSuccess(SuccessInfo s) { placed = s.getOrderId(); }
                    // Error, repeated-order and cheat answers leave placed null, so the wait below
                    // never sees an id.
                    public void onError(int e) { }
                    public void onRepeatedOrder(int e, RepeatedOrderInfo i) { }
                    public void onCheatOrder(int e, CheatInfo i) { }
                });
        waitFor("order placed", () -> placed != null);
        return placed;
    }

    /**
     * Must be called from the settings page. The list row count includes the total line and a
     * footer, so more than 2 rows means at least one order has loaded.
     */
    private ListView openOrders() {
        click(R.id.taxi_setting_ordercenter);
        assertTrue(top() instanceof TaxiMyOrderPage);
        ListView list = view(R.id.taxi_setting_myorder_listview);
        waitFor("first page", () -> list.getCount() > 2);
        return list;
    }

    /** The row at this list position (0 is the total line), scrolled into view. */
    private View row(ListView list, int position) {
        // setSelection followed by idle lets the list lay out. getChildAt takes an index among
        // visible children, so position 12 with first visible position 5 gives child 7.
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Throws ClassCastException if the id does not name a TextView in that row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void myOrdersPageByPageWithTotal() {
        signIn();
        // Eleven reserved orders are placed, one more than the first page shows; they start two
        // hours ahead and are a minute apart, so k = 10 reserves 7800 seconds ahead.
        for (int k = 0; k < 11; k++) {
            order(1, 7200 + 60 * k);
        }
        ListView list = openOrders();
        assertEquals("我的订单 11", text(R.id.taxi_setting_myorder_totalnum_textview));
        // The ten orders of the first page, plus the total line and the footer row.
        assertEquals(10 + 2, list.getCount());
        View newest = row(list, 1);
        assertTrue(text(newest, R.id.taxi_setting_myorder_time_textview).startsWith("预约时间：  "));
        assertTrue(newest.findViewById(R.id.taxi_setting_myorder_reservation_textview).isShown());

        // scrolling to the last row loads the next page
        row(list, 10);
        // Row 10 is the last order row of the first page. Once the eleventh order arrives, the
        // count is 11 orders plus the two extra rows.
        waitFor("second page", () -> list.getCount() == 11 + 2);
        // Position 12 is the footer row. With every order loaded, its message is the end-of-list
        // text and no longer a loading text.
        assertEquals("没有更多订单了", text(row(list, 12), R.id.taxi_loadingdialog_message_textview));
        assertEquals("我的订单 11", text(R.id.taxi_setting_myorder_totalnum_textview));
    }

    @Test
    public void finishReservationTripFromList() {
        signIn();
        // Once a driver takes the reserved order, its row shows the ready-to-go entry checked
        // below.
        TaxiBackend.driverTakes(order(1, 7200));
        ListView list = openOrders();
        View row = row(list, 1);
        assertEquals("准备出发", text(row, R.id.taxi_setting_myorder_readygo_textview));

        row.findViewById(R.id.taxi_setting_myorder_readygo_textview).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TaxiFinishReadygoDialog && dialog.isShowing());
        // The reserve time is two hours ahead, so the got-on button is still disabled.
        assertFalse("got on only from the reserve time", dialog.findViewById(R.id.taxi_finish_readygo_dialog_goton_button).isEnabled());
        // a send dialog the user cancels leaves the next send a dialog of its own
        synchronized (TaxiBackend.class) { // holds the back end's answer
            // While the lock is held, the first send stays pending while its dialog is cancelled
            // and a second send starts. The test can therefore check that the second send shows a
            // new dialog before either answer arrives.
            dialog.findViewById(R.id.taxi_finish_readygo_dialog_noneed_button).performClick();
            idle();
            Dialog cancelled = ShadowDialog.getLatestDialog();
            cancelled.cancel();
            idle();
            row(list, 1).findViewById(R.id.taxi_setting_myorder_readygo_textview).performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.taxi_finish_readygo_dialog_noneed_button).performClick();
            idle();
            assertTrue(ShadowDialog.getLatestDialog() != cancelled && ShadowDialog.getLatestDialog().isShowing());
        }
        // After the lock is released, the answer closes the finish dialog and the latest send
        // dialog.
        waitFor("comment sent", () -> !dialog.isShowing() && !ShadowDialog.getLatestDialog().isShowing());

        // the row still offers the trip; the back end refuses a second answer
        row(list, 1).findViewById(R.id.taxi_setting_myorder_readygo_textview).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.taxi_finish_readygo_dialog_driver_agreement_button).performClick();
        // A second answer for the same trip comes back as the generic network-error toast.
        waitFor("refusal", () -> "网络异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));

        click(R.id.taxi_myorder_back_imageview);
        // Reopening the list reloads it from the back end, and the answered trip no longer shows
        // the entry.
        list = openOrders();
        assertFalse(row(list, 1).findViewById(R.id.taxi_setting_myorder_readygo_textview).isShown());
    }

    @Test
    public void orderDetailFromListRow() {
        signIn();
        // Type 0 is an order for now, so its row shows the call time instead of a reserve time.
        String id = order(0, 0);
        TaxiBackend.driverTakes(id);
        ListView list = openOrders();
        View row = row(list, 1);
        assertTrue(text(row, R.id.taxi_setting_myorder_time_textview).startsWith("叫车时间：  "));
        String driver = text(row, R.id.taxi_setting_myorder_driverinfo_textview);

        row.findViewById(R.id.taxi_setting_myorder_driverinfo_container).performClick();
        idle();
        assertTrue(top() instanceof TaxiMyOrderDetailPage);
        String name = text(R.id.taxi_myorder_detail_driver_name_textview);
        // The field holds the plate followed by more text after a space; only the first token is
        // compared.
        String plate = text(R.id.taxi_myorder_detail_no_company_textview).split(" ")[0];
        // The list row shows the driver name and plate joined by two spaces.
        assertEquals(driver, name + "  " + plate);
        assertTrue(text(R.id.taxi_myorder_detail_order_praise_textview).matches("接单\\d+ 好评\\d+"));
        assertEquals("订单号：" + id, text(R.id.taxi_myorder_detail_order_id_textview));
        assertEquals("司机已接单", text(R.id.taxi_myorder_detail_status_textview));

        click(R.id.taxi_myorder_detail_call_textview);
        // Robolectric records the dial intent instead of starting a dialer, so its action and
        // number can be read here.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getDataString().matches("tel:\\d+"));
        click(R.id.taxi_myorder_detail_back_imageview);
        assertTrue(top() instanceof TaxiMyOrderPage);
    }

    @Test
    public void noOrdersAndNoNetwork() {
        signIn();
        click(R.id.taxi_setting_ordercenter);
        // This test places no order, so the page is expected to settle on the empty-list text.
        waitFor("empty list", () -> shown(R.id.taxi_setting_myorder_noorder_textview));
        assertEquals("我的订单 0", text(R.id.taxi_setting_myorder_totalnum_textview));
        click(R.id.taxi_myorder_back_imageview);

        ConnectivityManager cm = (ConnectivityManager) activity.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the page shows its network-error text at once, without the list
        // container and without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.taxi_setting_ordercenter);
        assertTrue(shown(R.id.taxi_setting_myorder_neterror_textview));
        assertFalse(shown(R.id.taxi_setting_myorder_list_container));
    }
}
