/*
 * Robolectric tests of the order centre and the pay result flow for a signed-in user. Through the
 * Paid shadow, the pay SDK reports success on every payment. Each test either drives the main page
 * through a new trip or first creates trips on the back end with pastTrip or takenOrder, then
 * opens the order list. The tests work views by id and use waitFor for asynchronous results.
 * openOrder and back move between the list and the detail page, whose content differs with the
 * order's state.
 */
package com.baidu.newtaxicomponent.order;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.newtaxicomponent.pay.GotOnCase;
import com.baidu.newtaxicomponent.taxisetting.TaxiMorePage;
import com.baidu.taxicomponent.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Here the user's payments go through (pay SDK shadow {@link GotOnCase.Paid}). */
@Config(shadows = GotOnCase.Paid.class)
public class NewMyOrdersTest extends GotOnCase {
    /**
     * The order list used by openOrder, row and scrollToEnd.
     */
    private static final int LIST = R.id.taxi_setting_myorder_listview;

    private void openMore() {
        openMainPage();
        click(R.id.taxi_calltaxi_more_imageview);
        // The more page is reached through the main page's more button.
        waitFor("the more page", () -> top() instanceof TaxiMorePage);
    }

    /** Opens the detail of row k (0 is the list header) once the list (re)loaded. */
    private void openOrder(int k) {
        ListView list = view(LIST);
        // Waits until the adapter holds at least k + 2 items, e.g. 3 before opening row 1, so the
        // wanted row exists.
        waitFor("the rows", () -> list.getAdapter().getCount() >= k + 2);
        // getChildAt counts only laid-out children, so row k must be on screen; the position and
        // id passed are both k.
        list.performItemClick(list.getChildAt(k), k, k);
        idle();
        assertTrue(top() instanceof TaxiMyOrderDetailPage);
    }

    private void back() {
        // Back pops the top page; idle then runs the work this posted.
        activity.onBackPressed();
        idle();
    }

    @Test
    public void paidThenRateAndShare() {
        openMainPage();
        gotOn();
        // The fare typed is 25.5, and the result shows 20.5 paid with 5 off. The order info sent
        // to the pay SDK carries 2050, which is 20.5 × 100.
        pay("25.5");
        waitFor("paid", () -> shown(R.id.taxi_common_payresult_container));
        assertTrue(Paid.orderInfo, Paid.orderInfo.contains("&total_amount=2050&"));
        assertEquals("已成功支付20.5元", text(R.id.taxi_common_payresult_tip_textview));
        assertEquals("本次打车为您优惠5元", text(R.id.taxi_common_payresult_extra_tip_textview));

        // Committing with no stars is refused and shows the network-error toast text.
        rate(0, "");
        waitFor("no stars refused", () -> "网络异常，请稍后重试".equals(toast()));
        rate(4, "准时");
        waitFor("rated", () -> "提交成功！".equals(toast()));
        // After a successful rating the commit button hides and the chosen comment text stays on
        // the page.
        assertFalse(shown(R.id.taxi_common_payresult_commit_comment_textview));
        assertEquals("准时", text(R.id.taxi_common_payresult_rating_result_textview));

        click(R.id.taxi_common_payresult_share_textview);
        // Sharing goes out as a component request; the test waits until one is recorded.
        waitFor("shared", () -> ComponentManager.getComponentManager().lastRequest != null);
        assertEquals("social_share", ComponentManager.getComponentManager().lastRequest.getParams().getTargetParameter());
        String img = (String) ComponentManager.getComponentManager().lastRequest.getParams().getParameter("img_path");
        // img_path is given as a file URL; cutting the "file:/" prefix gives the path of the
        // image, which must not be empty.
        assertTrue(img, new File(img.substring("file:/".length())).length() > 0);

    }

    @Test
    public void myOrdersPageByPageWithVoiceReplay() {
        // 3200 bytes of repeating letters, so the replayed audio can be compared byte for byte.
        byte[] voice = new byte[3200];
        for (int k = 0; k < voice.length; k++) {
            voice[k] = (byte) ('a' + k % 26);
        }
        // Ten text trips and then one voice trip give 11 orders; the voice trip is the one shown
        // at row 1 below.
        for (int k = 0; k < 10; k++) {
            pastTrip(ME, null, 4, 0, null);
        }
        pastTrip(ME, voice, 4, 0, null);
        openMore();
        click(R.id.taxi_more_ordercenter);
        waitFor("the orders", () -> text(R.id.taxi_setting_myorder_totalnum_textview).equals("我的订单 11"));
        ListView list = view(LIST);
        assertTrue(list.getChildAt(1).findViewById(R.id.taxi_setting_voice_container).isShown());
        assertEquals("天安门", row(LIST, 2, R.id.taxi_settting_start_addr_textview));
        assertEquals("西单", row(LIST, 2, R.id.taxi_settting_end_addr_textview));
        // offline the load-more is not sent; back online, the next one still asks for the second page
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        scrollToEnd(LIST);
        // At the list's end while offline, the next page is not asked for and only a toast
        // appears.
        assertEquals("当前网络无法使用，请稍候重试", toast());
        shadowOf(network).setActiveNetworkInfo(online);
        list.setSelection(0);
        idle();
        // Back online, scrolling to the end again must still request the second page.
        scrollToEnd(LIST);
        // 13 items in the adapter marks the second page as loaded.
        waitFor("the second page", () -> list.getAdapter().getCount() == 13);
        scrollToEnd(LIST);
        // A further scroll to the end finds no more orders, and the last row says so.
        assertEquals("没有更多订单了", row(LIST, list.getChildCount() - 1, R.id.taxi_loadingdialog_message_textview));

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every chunk written to an AudioTrack is collected, so the voice that was played can be
        // compared.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        // Back at the top, row 1, the voice order, is laid out again and its replay view can be
        // clicked.
        list.setSelection(0);
        idle();
        list.getChildAt(1).findViewById(R.id.taxi_setting_replay_textview).performClick();
        waitFor("the voice played", () -> played.size() == voice.length);
        assertArrayEquals(voice, played.toByteArray());
    }

    @Test
    public void myOrdersOfflineAndEmpty() {
        openMore();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Opening the order centre offline shows the network error view instead of the list.
        shadowOf(network).setActiveNetworkInfo(null);
        click(R.id.taxi_more_ordercenter);
        assertTrue(shown(R.id.taxi_setting_myorder_neterror_textview));
        back();
        shadowOf(network).setActiveNetworkInfo(online);
        click(R.id.taxi_more_ordercenter);
        // This user has no trips, so the no-orders view shows once loading is done.
        waitFor("no orders", () -> shown(R.id.taxi_setting_myorder_noorder_textview));
    }

    @Test
    public void orderDetailInEachState() {
        // Three past trips, one of them rated five stars with a comment and one ended with comment
        // type 5, plus a reservation two hours ahead (7200 s in Unix seconds): four orders.
        pastTrip(ME, null, 4, 0, null);
        pastTrip(ME, null, 4, 5, "很好");
        pastTrip(ME, null, 5, 0, null);
        takenOrder(ME, null, System.currentTimeMillis() / 1000 + 7200);
        openMore();
        click(R.id.taxi_more_ordercenter);
        waitFor("the orders", () -> text(R.id.taxi_setting_myorder_totalnum_textview).equals("我的订单 4"));

        // Row 1 is the reservation. Its title button first leads to the not-got-on page; after
        // "got on" the fare input shows and the button turns to complaint.
        openOrder(1);
        assertTrue(shown(R.id.taxi_common_reservation));
        assertEquals("天安门", text(R.id.taxi_common_reservation_start_addr_textview));
        assertEquals("我未上车", text(R.id.taxi_myorder_detailpage_title_button));
        click(R.id.taxi_myorder_detailpage_title_button);
        assertTrue(top() instanceof TaxiNotGetOnPage);
        back();
        click(R.id.taxi_common_reservation_goton_textview);
        waitFor("got on, to pay", () -> shown(R.id.taxi_common_input_container));
        assertEquals("投诉", text(R.id.taxi_myorder_detailpage_title_button));
        back();

        // Row 2 is a closed order with the reason text shown.
        openOrder(2);
        assertTrue(shown(R.id.taxi_common_notsupport_container));
        assertEquals("订单已关闭", text(R.id.taxi_common_notsupport_tip_textview));
        assertEquals("司机没来接我", text(R.id.taxi_common_norsupport_extra_tip_textview));
        back();

        // Row 3 was already rated, so its comment shows and the commit button is hidden.
        openOrder(3);
        assertTrue(shown(R.id.taxi_common_payresult_container));
        assertEquals("很好", text(R.id.taxi_common_payresult_rating_result_textview));
        assertFalse(shown(R.id.taxi_common_payresult_commit_comment_textview));
        back();

        // Row 4 is still to pay; the driver name loads asynchronously before the call and pay
        // steps.
        openOrder(4);
        waitFor("the driver", () -> text(R.id.taxi_myorder_detailpage_driver_name_textview).equals("王师傅"));
        click(R.id.taxi_myorder_detailpage_call_imageview);
        // Calling first shows a dialog with the number; confirming it starts an activity with a
        // tel: URI.
        assertEquals("13910000001", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.taxi_tip_textview)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("tel:13910000001", shadowOf(activity).getNextStartedActivity().getDataString());
        // A non-numeric fare is rejected with a tip. A fare of 30 then shows 25.0 paid.
        pay("abc");
        assertEquals("金额输入有误", text(R.id.taxi_common_input_tip_textview));
        pay("30");
        waitFor("paid, to rate", () -> shown(R.id.taxi_common_payresult_container));
        assertEquals("已成功支付25.0元", text(R.id.taxi_common_payresult_tip_textview));
        rate(3, "");
        waitFor("rated", () -> "提交成功！".equals(toast()));

        // The complaint page accepts a reason and a text. Confirming its dialog returns to the
        // detail page.
        click(R.id.taxi_myorder_detailpage_title_button);
        assertTrue(top() instanceof TaxiComplainPage);
        view(R.id.taxi_black_car).performClick();
        setText(R.id.taxi_complain_detail_edit_text, "司机绕路");
        click(R.id.taxi_complain_submit_textview);
        waitFor("accepted", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(top() instanceof TaxiMyOrderDetailPage);
        // Waits until the back end has counted one stat under "40".
        waitFor("the text reported", () -> taxibackend.TaxiBackend.statCount("40") == 1);
    }
}
