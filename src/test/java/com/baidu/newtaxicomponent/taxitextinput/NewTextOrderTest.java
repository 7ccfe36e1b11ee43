package com.baidu.newtaxicomponent.taxitextinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.taximain.TaxiPage;
import com.baidu.newtaxicomponent.taxitip.TaxiBanedTipDialog;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import taxibackend.TaxiBackend;

/** Text order with route history and add-on, suggestions and the home shortcut, saved phone / verified account. */
public class NewTextOrderTest extends TaxiTestCase {

    @Test
    public void textOrder() throws Exception {
        TaxiPrefs.setPhoneNum(activity, "13800000701"); // confirmed earlier; the back end bans it for no-shows
        dispatch(1);
        waitFor("main page", () -> text(R.id.taxi_mapcenter_uptext).equals("在天安门附近"));

        // the start is where the user stands; without a destination the order can't go
        click(R.id.taxi_calltaxi_inputtext_imageview);
        assertEquals("天安门", text(R.id.taxi_from_where_textview));
        assertFalse(view(R.id.taxi_submit_textorder_button).isEnabled());

        // the destination from the suggestions for what the user types
        click(R.id.taxi_go_where_textview);
        type("北京");
        pick("北京站");
        assertEquals("北京站", text(R.id.taxi_go_where_textview));
        assertTrue(view(R.id.taxi_submit_textorder_button).isEnabled());

        // a send dialog the user cancels leaves the next send a dialog of its own
        synchronized (TaxiBackend.class) { // holds the back end's answer
            click(R.id.taxi_submit_textorder_button);
            Dialog cancelled = ShadowDialog.getLatestDialog();
            cancelled.cancel();
            idle();
            click(R.id.taxi_submit_textorder_button);
            assertTrue(ShadowDialog.getLatestDialog() != cancelled && ShadowDialog.getLatestDialog().isShowing());
        }

        // the saved phone is banned: the order is refused with the back end's reason
        waitFor("ban", () -> ShadowDialog.getLatestDialog() instanceof TaxiBanedTipDialog);
        Dialog ban = ShadowDialog.getLatestDialog();
        assertEquals("您因多次叫车后未上车，已被限制叫车",
                ((TextView) ban.findViewById(R.id.taxi_dialog_baned_err_text_textview)).getText().toString());
        ban.findViewById(R.id.taxi_dialog_ok_button).performClick();
        idle();
        assertTrue(top() instanceof TaxiPage);

        // home: the first tap asks for the address, the next one opens the order with it
        click(R.id.taxi_calltaxi_shortcuts_home_imageview);
        assertEquals("设置家的地址", ((EditText) view(R.id.taxi_inputtext_sug_from_where_edittext)).getHint().toString());
        type("北京西");
        pick("北京西站");
        assertEquals("北京西站", text(R.id.taxi_go_where_textview));
        click(R.id.taxi_inputtext_back_imageview);
        click(R.id.taxi_calltaxi_shortcuts_home_imageview);
        assertTrue(top() instanceof TextInputPage);
        assertEquals("天安门", text(R.id.taxi_from_where_textview));
        assertEquals("北京西站", text(R.id.taxi_go_where_textview));

        // the refused route is in the history; signed in on the host, the account is verified and the order goes
        pick("天安门 [->] 北京站");
        assertEquals("北京站", text(R.id.taxi_go_where_textview));
        click(findText(view(R.id.taxi_addprice_container), "20元"));
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-with-phone", "1");
        click(R.id.taxi_submit_textorder_button);
        waitFor("waiting panel", () -> top() instanceof TaxiPage && shown(R.id.taxi_main_wating));

        JSONObject order = TaxiBackend.order(TaxiUserInfo.getInstance().getOrderId());
        assertEquals("1", order.getString("input_type"));
        assertEquals("天安门", order.getString("route_start"));
        assertEquals("北京站", order.getString("route_end"));
        assertEquals(20, order.getInt("add_price"));
    }

    private void type(String text) {
        ((EditText) view(R.id.taxi_inputtext_sug_from_where_edittext)).setText(text);
        idle();
    }

    /** Taps the row of the shown list (suggestions or history) whose text is this. */
    private void pick(String row) {
        int listId = top() instanceof TextInputSugPage ? R.id.taxi_textinput_sug_listview : R.id.taxi_textinput_history_listview;
        ListView list = view(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (findText(list.getAdapter().getView(i, null, list), row) != null) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }


}
