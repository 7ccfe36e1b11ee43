/*
 * Drives the text order form and the reservation form: place input with suggestions and history,
 * the price add-on, the wheel time picker, and sign-in on submit. Each test then reads the order
 * that the test back end recorded. Submitting while signed out leaves the order pending until
 * completeLogin; after that, the waiting panel shows. Tests that depend on the time shift the
 * default time zone so the local clock reads ten o'clock, and fresh() undoes the shift.
 */
package com.baidu.taxicomponent.taxitextinput;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.taximain.TaxiPage;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;
import com.baidu.taxicomponent.views.TextinputHistroyAndSugListView.SuggestionItem;
import com.baidu.taxicomponent.views.wheel.WheelView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import taxibackend.TaxiBackend;

/** Text order, suggestions and place history, reservation. */
public class LegacyTextOrderTest extends TaxiTestCase {
    /** Methods share the singletons: each starts signed out, on the main panel, with nothing cached. */
    @Before
    public void fresh() {
        // Logs out so that every submit goes through sign-in, and clears the cached address so
        // open() waits for a new one.
        ComAPIManager.getComAPIManager().getSettingsAPI().logout();
        TaxiUserInfo.getInstance().setUserUiState(1);
        TaxiUserInfo.getInstance().setNearbyInfo(null);
        TaxiUserInfo.getInstance().setAddressForGeo(null);
        // Passing null restores the JVM's original default zone after clockAt10Plus changed it.
        TimeZone.setDefault(null);
    }

    private void open() {
        dispatch(0);
        // A non-null geocoded address marks the main page as ready for the form buttons.
        waitFor("address", () -> TaxiUserInfo.getInstance().getAddressForGeo() != null);
    }

    /** On the place input page: types the text and confirms it. */
    private void enter(String place) {
        this.<EditText>view(R.id.taxi_inputtext_sug_from_where_edittext).setText(place);
        click(R.id.taxi_inputtext_sug_ok_button);
    }

    private void pickPrice(int index) {
        // The options sit inside the bar's first child; in textOrderWithRouteHistory, index 1
        // yields add_price 10.
        ViewGroup bar = view(R.id.taxi_disSelectBar);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(index).performClick();
    }

    private void waitForWaitingPanel() {
        // Shown on the main page once an order has been placed and is waiting for a driver.
        waitFor("waiting panel", () -> top() instanceof TaxiPage && shown(R.id.taxi_main_wating));
    }

    private JSONObject order() {
        // Looks up the back end's record by the order id that the app stored after submitting.
        return TaxiBackend.order(TaxiUserInfo.getInstance().getOrderId());
    }

    @Test
    public void textOrderWithRouteHistory() throws Exception {
        open();
        String here = TaxiUserInfo.getInstance().getAddressForGeo();
        click(R.id.taxi_calltaxi_inputtext_imageview);
        // The start field is prefilled with the geocoded address, and submit stays disabled until
        // a destination is entered.
        assertEquals(here, text(R.id.taxi_from_where_textview));
        assertFalse(view(R.id.taxi_submit_textorder_button).isEnabled());
        assertFalse(shown(R.id.taxi_textinput_history_listview));
        click(R.id.taxi_go_where_textview);
        enter("国贸大厦");
        assertEquals("国贸大厦", text(R.id.taxi_go_where_textview));
        // Submitting while signed out opens the host's sign-in page; leaving it places no order,
        // but the route is still kept in history.
        click(R.id.taxi_submit_textorder_button);
        activity.onBackPressed(); // the user leaves the host's sign-in page and the form
        idle();

        click(R.id.taxi_calltaxi_inputtext_imageview);
        // A reopened form starts with an empty destination and shows the route history.
        assertEquals("", text(R.id.taxi_go_where_textview));
        ListView history = view(R.id.taxi_textinput_history_listview);
        assertTrue(history.isShown());
        // Item 0 is the route entered above; clicking it fills in the destination again.
        history.performItemClick(null, 0, 0);
        assertEquals("国贸大厦", text(R.id.taxi_go_where_textview));
        pickPrice(1);
        click(R.id.taxi_submit_textorder_button);
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-with-phone", "1");
        waitForWaitingPanel();
        JSONObject order = order();
        assertEquals(here, order.getString("route_start"));
        assertEquals("国贸大厦", order.getString("route_end"));
        // A text order is sent with input_type 1.
        assertEquals("1", order.getString("input_type"));
        assertEquals(10, order.getInt("add_price"));
    }

    @Test
    public void suggestionsAndPlaceHistory() {
        open();
        click(R.id.taxi_calltaxi_inputtext_imageview);
        click(R.id.taxi_go_where_textview);
        this.<EditText>view(R.id.taxi_inputtext_sug_from_where_edittext).setText("西单");
        ListView list = view(R.id.taxi_textinput_sug_listview);
        // Suggestions arrive asynchronously, so the test waits until the first adapter item is a
        // suggestion and not some other row.
        waitFor("suggestions", () -> list.getAdapter().getItem(0) instanceof SuggestionItem);
        assertEquals("西单大悦城", ((SuggestionItem) list.getAdapter().getItem(0)).getName());
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(top() instanceof TextInputPage);
        assertEquals("西单大悦城", text(R.id.taxi_go_where_textview));

        click(R.id.taxi_go_where_textview);
        click(R.id.taxi_inputtext_sug_clear_imagebutton); // with no text, the destinations picked before are offered
        ListView places = view(R.id.taxi_textinput_sug_listview);
        // Footer rows are excluded, leaving exactly the one destination picked above.
        assertEquals(1, places.getAdapter().getCount() - places.getFooterViewsCount());
        assertEquals("西单大悦城", ((SuggestionItem) places.getAdapter().getItem(0)).getName());
    }

    /** Sets the phone's time zone so that the local time now is 10:xx plus the given hours. */
    private static void clockAt10Plus(int hours) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Maps the wanted offset into -12..11. For example, at UTC hour 3: (10 + 0 - 3 + 12) mod
        // 24 = 19, minus 12 gives 7, and UTC+7 reads 10. At UTC hour 20: (10 - 20 + 12) mod 24 =
        // 2, minus 12 gives -10, and UTC-10 reads 10. Minutes are unchanged.
        int offset = Math.floorMod(10 + hours - utcHour + 12, 24) - 12;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "phone"));
    }

    /** Opens the wheel dialog, turns the day, hour and minute wheels to these rows and confirms. */
    private void pickTime(int... rows) {
        click(R.id.taxi_reservation_time_textview);
        // The wheels are expected in the order day, hour, minute; each rows value is applied to
        // the wheel at the same index.
        ViewGroup wheels = ShadowDialog.getLatestDialog().findViewById(R.id.taxi_wheel_container);
        for (int i = 0; i < rows.length; i++) {
            ((WheelView) wheels.getChildAt(i)).setCurrentItem(rows[i]);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.taxi_reservation_wheel_ok_textview).performClick();
        idle();
    }

    @Test
    public void reservation() throws Exception {
        clockAt10Plus(0);
        open();
        click(R.id.taxi_calltaxi_reservation_textview);
        click(R.id.taxi_from_where_textview);
        enter("北京站");
        click(R.id.taxi_go_where_textview);
        enter("北京西站");
        // Day row 1, hour row 9 and minute row 3 are expected to read tomorrow 09:30.
        pickTime(1, 9, 3);
        assertEquals("明天 09:30", text(R.id.taxi_reservation_time_textview));
        click(R.id.taxi_submit_textorder_button);
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-with-phone", "1");
        waitForWaitingPanel();
        JSONObject order = order();
        assertEquals("北京站", order.getString("route_start"));
        assertEquals("北京西站", order.getString("route_end"));
        assertEquals(1, order.getInt("order_type"));
        // The expected time is tomorrow at 09:30:00 in the shifted zone. set() leaves the
        // milliseconds in place, and dividing by 1000 drops them before comparing Unix seconds.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 1);
        at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DATE), 9, 30, 0);
        assertEquals(at.getTimeInMillis() / 1000, order.getLong("reserve_time"));
    }

    @Test
    public void reservationNeedsEveryFieldAndAnHourAhead() {
        clockAt10Plus(0);
        open();
        click(R.id.taxi_calltaxi_reservation_textview);
        click(R.id.taxi_submit_textorder_button);
        // With the form empty, the first missing field, the start place, is reported at once.
        assertEquals("请输入上车地点", ShadowToast.getTextOfLatestToast());
        click(R.id.taxi_from_where_textview);
        enter("北京站");
        click(R.id.taxi_go_where_textview);
        enter("北京西站");
        click(R.id.taxi_submit_textorder_button);
        assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());

        pickTime(0, 0, 0); // the earliest time offered today
        // Moving the clock an hour later leaves the picked time less than an hour ahead, so the
        // submit is refused.
        clockAt10Plus(1); // an hour later it is no longer an hour ahead
        click(R.id.taxi_submit_textorder_button);
        assertEquals("请预约1小时以后的时间", ShadowToast.getTextOfLatestToast());
    }
}
