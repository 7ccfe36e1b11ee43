/*
 * Drives the pay page reached after boarding, through the inherited openMainPage and gotOn steps,
 * and checks what it shows and where its controls lead. The tests cover the amount checks and a
 * cancelled payment, the route search handed to the host, and the driver's detail page with its
 * paged ratings. They also cover a complaint that returns to the pay page. The ratings test seeds
 * the back end with past trips before opening the main page, so the detail page has them to fetch.
 */
package com.baidu.newtaxicomponent.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComParams;
import com.baidu.newtaxicomponent.driver.TaxiDriverDetailPage;
import com.baidu.newtaxicomponent.order.TaxiComplainPage;
import com.baidu.taxicomponent.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import taxibackend.TaxiBackend;

public class NewPayTest extends GotOnCase {
    @Test
    public void payIsAnsweredUnpaidThenRouteAndDriver() {
        openMainPage();
        gotOn();
        assertEquals("王师傅", text(R.id.taxi_paypage_driver_name_textview));
        assertEquals("京B·T3721 北京银...", text(R.id.taxi_paypage_no_company_textview));
        assertEquals(4, this.<RatingBar>view(R.id.taxi_paypage_driver_ratingbar).getRating(), 0);
        assertEquals("百度支付车费，立减5元", text(R.id.taxi_common_input_tip_textview));
        // An empty amount is refused with an input tip instead of being sent.
        pay("");
        assertEquals("金额输入有误", text(R.id.taxi_common_input_tip_textview));
        // Setting the text alone, without pressing pay, updates the tip, so the minimum-amount
        // check runs on each change of the amount.
        setText(R.id.taxi_common_input_edittext, "0");
        assertEquals("支付金额过小，请重新输入", text(R.id.taxi_common_input_tip_textview));
        // A well-formed amount goes out; the answer here is a cancel, shown as a toast, and the
        // amount input stays up for another try.
        pay("25.5");
        waitFor("the pay answer", () -> "支付取消".equals(toast()));
        assertTrue(shown(R.id.taxi_common_input_container));

        click(R.id.taxi_paypage_route_button);
        // lastRequest is the latest request the page handed to the component manager; the route
        // button asks for the host's route search, keyed by the trip's destination.
        ComParams route = ComponentManager.getComponentManager().lastRequest.getParams();
        assertEquals("route_search_page", route.getTargetParameter());
        assertEquals("西单", route.getParameter("end_keyword"));

        click(R.id.taxi_paypage_driverinfo_linearlayout);
        assertTrue(top() instanceof TaxiDriverDetailPage);
        assertEquals("王师傅", text(R.id.taxi_driver_detailpage_driver_name));
        assertEquals("1268单", text(R.id.taxi_driver_detailpage_order_num));
        // Ratings load after the page opens, so the no-ratings text is waited for instead of
        // checked at once.
        waitFor("no ratings yet", () -> shown(R.id.taxi_driver_detailpage_norating_textview));
    }

    @Test
    public void driverRatingsPageByPage() {
        // Eleven trips whose phones run from 13900000000 to 13900000010; for k = 10 the format
        // gives "13900000010", and each trip gets the comment 好k.
        for (int k = 0; k < 11; k++) {
            pastTrip(String.format("139000000%02d", k), null, 4, 5, "好" + k);
        }
        openMainPage();
        gotOn();
        click(R.id.taxi_paypage_driverinfo_linearlayout);
        ListView list = view(R.id.taxi_driver_detailpage_listview);
        // Eleven ratings plus one closing footer row make the adapter count of 12, which is
        // reached only once a second page has been fetched.
        waitFor("two pages", () -> list.getAdapter().getCount() == 12);
        list.setSelection(0);
        idle();
        // The first row is the newest trip, k = 10, with the middle digits of its phone masked:
        // 13900000010 shows as 139****0010.
        assertEquals("139****0010", row(R.id.taxi_driver_detailpage_listview, 0, R.id.taxi_driver_detail_listview_tel_number));
        assertEquals("好10", row(R.id.taxi_driver_detailpage_listview, 0, R.id.taxi_driver_detail_listview_rate_content));
        scrollToEnd(R.id.taxi_driver_detailpage_listview);
        // getChildCount counts only the rows on screen; after scrolling to the end, the last of
        // them is the footer and the one before it is the oldest rating.
        assertEquals("好0", row(R.id.taxi_driver_detailpage_listview, list.getChildCount() - 2, R.id.taxi_driver_detail_listview_rate_content));
        assertEquals("没有更多评价了", row(R.id.taxi_driver_detailpage_listview, list.getChildCount() - 1, R.id.taxi_loadingdialog_message_textview));
    }

    @Test
    public void complainWithAReason() {
        openMainPage();
        gotOn();
        click(R.id.taxi_paypage_title_button);
        assertTrue(top() instanceof TaxiComplainPage);
        // Submitting with no reason chosen is refused with a toast, and the page stays.
        click(R.id.taxi_complain_submit_textview);
        assertEquals("请选择或填写投诉原因", toast());
        view(R.id.taxi_more_route1).performClick();
        view(R.id.taxi_bad_attitude1).performClick();
        click(R.id.taxi_complain_submit_textview);
        waitFor("accepted", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("提交成功", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.taxi_tip_textview)).getText().toString());
        // Confirming the success dialog closes the complaint page and brings the pay page back on
        // top.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(top() instanceof TaxiPayPage);
        // The complaint reaches the back end as statistic "39" some time after the dialog, hence
        // the wait.
        waitFor("bad attitude reported", () -> TaxiBackend.statCount("39") == 1);
    }
}
