/*
 * Books a reservation from the main page while the host holds an expired session. The submit
 * button first asks for each missing field in turn; the place fields are filled through their
 * suggestion search and the time comes from the wheel dialog. Submitting then sends the user to
 * the host's sign-in, and once a new login completes the order goes out and the waiting panel
 * shows. The test finally reads the stored order from the back end and checks its type, places and
 * reservation time against the time the page displayed.
 */
package com.baidu.newtaxicomponent.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.taximain.TaxiPage;
import com.baidu.newtaxicomponent.views.wheel.WheelView;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import taxibackend.TaxiBackend;

/** Reserve a taxi with the date/time wheels; an overdue account signs in again on the host. */
public class NewReservationTest extends TaxiTestCase {

    @Test
    public void reservation() throws Exception {
        // Signs in with the expired session, so the later submit leads to a new sign-in instead of
        // an order.
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-expired", "1");
        dispatch(1);
        waitFor("main page", () -> text(R.id.taxi_mapcenter_uptext).equals("在天安门附近"));
        click(R.id.taxi_calltaxi_reservation_textview);
        assertTrue(top() instanceof ReservationPage);

        // each missing field is asked for in turn
        click(R.id.taxi_submit_textorder_button);
        assertEquals("请输入上车地点", ShadowToast.getTextOfLatestToast());
        choose(R.id.taxi_from_where_textview, "王府井", "王府井百货大楼");
        choose(R.id.taxi_go_where_textview, "首都", "首都国际机场T3航站楼");
        assertEquals("王府井百货大楼", text(R.id.taxi_from_where_textview));
        assertEquals("首都国际机场T3航站楼", text(R.id.taxi_go_where_textview));
        click(R.id.taxi_submit_textorder_button);
        assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());

        // tomorrow on the day wheel, the ninth hour on the hour wheel, the first minutes
        click(R.id.taxi_reservation_time_textview);
        // The wheel dialog is the latest dialog; its container holds the day wheel first and the
        // hour wheel second.
        Dialog wheels = ShadowDialog.getLatestDialog();
        ViewGroup container = wheels.findViewById(R.id.taxi_wheel_container);
        WheelView day = (WheelView) container.getChildAt(0);
        // Item 1 of the day wheel gives tomorrow, as the shown text confirms below.
        day.setCurrentItem(1);
        ((WheelView) container.getChildAt(1)).setCurrentItem(8);
        wheels.findViewById(R.id.taxi_reservation_wheel_ok_textview).performClick();
        idle();
        String time = text(R.id.taxi_reservation_time_textview);
        // The pattern accepts hour 08 or 09, so it holds whichever hour item 8 of the hour wheel
        // stands for; the exact hour is read back from this text further down.
        assertTrue(time, time.matches("明天 0[89]:00"));

        // the host session has expired: the host signs the user out and in again, then the order goes
        click(R.id.taxi_submit_textorder_button);
        waitFor("sign-in page", () -> "request_login_info".equals(
                ComponentManager.getComponentManager().lastRequest.getParams().getTargetParameter()));
        // The host signed the user out before asking for sign-in, so isLogin stays false until
        // completeLogin runs.
        assertFalse(ComAPIManager.getComAPIManager().getSettingsAPI().isLogin());
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-with-phone", "1");
        waitFor("waiting panel", () -> top() instanceof TaxiPage && shown(R.id.taxi_main_wating));

        JSONObject order = TaxiBackend.order(TaxiUserInfo.getInstance().getOrderId());
        assertEquals(1, order.getInt("order_type"));
        assertEquals("王府井百货大楼", order.getString("route_start"));
        assertEquals("首都国际机场T3航站楼", order.getString("route_end"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // For "明天 08:00" the characters at indexes 3 and 4 are "08", the hour the page showed.
        tomorrow.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(3, 5)));
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        // The order keeps its time in whole seconds; the integer division by 1000 drops the
        // milliseconds that Calendar.getInstance left in place.
        assertEquals(tomorrow.getTimeInMillis() / 1000, order.getLong("reserve_time"));
    }

    /** Opens the place search of a field, types, and taps the suggestion. */
    private void choose(int field, String typed, String suggestion) {
        click(field);
        ((EditText) view(R.id.taxi_inputtext_sug_from_where_edittext)).setText(typed);
        idle();
        ListView list = view(R.id.taxi_textinput_sug_listview);
        // Each row is built fresh with getView and a null convertView, so rows that are not on
        // screen are searched too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (hasText(list.getAdapter().getView(i, null, list), suggestion)) {
                // Position and id are both i, and no row view is passed to the listener.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Failing here names the missing suggestion instead of letting a later text check fail.
        throw new AssertionError("no suggestion " + suggestion);
    }

    /**
     * Depth-first search of a view tree for a TextView whose text equals the given string exactly;
     * the loop condition lets the loop run only when root is a ViewGroup, so a leaf view ends
     * after the first check.
     */
    private static boolean hasText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (hasText(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
