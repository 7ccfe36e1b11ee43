package com.baidu.taxicomponent.taximain;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.taxisetting.TaxiSettingPage;
import com.baidu.taxicomponent.taxitextinput.TextInputPage;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import taxibackend.TaxiBackend;

/** L12: log in through the host, check the bound phone, bind it on the host's page; an order waiting for it is sent on return. */
public class LegacyLoginTest extends TaxiTestCase {
    private final ComAPIManager.SettingsAPI host = ComAPIManager.getComAPIManager().getSettingsAPI();
    private final ComponentManager pages = ComponentManager.getComponentManager();

    /** Methods share the singletons: each starts signed out, on the main panel, with nothing cached. */
    @Before
    public void fresh() {
        ComAPIManager.getComAPIManager().getSettingsAPI().logout();
        TaxiUserInfo.getInstance().setUserUiState(1);
        TaxiUserInfo.getInstance().setNearbyInfo(null);
        TaxiUserInfo.getInstance().setAddressForGeo(null);
    }

    /** The host opened its bind-phone page; the user binds this phone there (null: none) and comes back. */
    private void bindPageReturns(String bduss, String phone) {
        waitFor("bind-phone page", () -> pages.lastRequest != null);
        assertEquals("user_center_webview_page", pages.lastRequest.getParams().getTargetParameter());
        pages.lastRequest = null;
        if (phone != null) {
            TaxiBackend.bindPhone(bduss, phone);
        }
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    @Test
    public void loginFromSettings() {
        dispatch(0);
        pages.lastRequest = null;
        click(R.id.taxi_calltaxi_setting_imageview);
        host.completeLogin("bduss-new-1", "1");
        bindPageReturns("bduss-new-1", "13800138123");
        waitFor("settings page", () -> top() instanceof TaxiSettingPage);
        assertEquals("13800138123", TaxiUserInfo.getInstance().getUserTel());
    }

    @Test
    public void orderWaitsForTheBinding() {
        dispatch(0);
        click(R.id.taxi_calltaxi_inputtext_imageview);
        click(R.id.taxi_go_where_textview);
        this.<EditText>view(R.id.taxi_inputtext_sug_from_where_edittext).setText("国贸大厦");
        click(R.id.taxi_inputtext_sug_ok_button);
        pages.lastRequest = null;
        click(R.id.taxi_submit_textorder_button);
        host.completeLogin("bduss-new-2", "2");
        bindPageReturns("bduss-new-2", null); // not bound: the order is sent once more, then the form stays
        waitFor("form enabled", () -> view(R.id.taxi_submit_textorder_button).isEnabled());
        assertNull(pages.lastRequest);
        assertTrue(top() instanceof TextInputPage);

        click(R.id.taxi_submit_textorder_button);
        bindPageReturns("bduss-new-2", "13800138124");
        waitFor("waiting panel", () -> top() instanceof TaxiPage && shown(R.id.taxi_main_wating));
    }
}
