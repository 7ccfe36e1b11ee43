package com.baidu.taxicomponent.taxisetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.component.comcore.impl.message.params.ComBaseParams;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiPrefs;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.taximain.TaxiPage;
import com.baidu.taxicomponent.taxitextinput.TextInputSugPage;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** L17 settings menu, L18 home address, L22 banner page, L23 terms, L24 host web pages, L25 desktop shortcut. */
public class LegacySettingsTest extends TaxiTestCase {

    /** A new user taps the settings icon and signs in with an account that has a bound phone. */
    private void openSettings() {
        ComAPIManager.getComAPIManager().getSettingsAPI().logout();
        dispatch(0);
        waitFor("main page", () -> top() instanceof TaxiPage && TaxiUserInfo.getInstance().getActivityInfo() != null);
        click(R.id.taxi_calltaxi_setting_imageview);
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-with-phone", "1");
        waitFor("settings page", () -> top() instanceof TaxiSettingPage);
    }

    private String entryText(int entryId, int textId) {
        return ((TextView) view(entryId).findViewById(textId)).getText().toString();
    }

    /** What the host was asked to open: target, then the values of the given keys. */
    private String hostPage(String... keys) {
        ComBaseParams p = (ComBaseParams) ComponentManager.getComponentManager().lastRequest.getParams();
        StringBuilder sb = new StringBuilder(p.getTargetParameter());
        for (String key : keys) {
            sb.append(' ').append(p.getParameter(key));
        }
        return sb.toString();
    }

    @Test
    public void settingsMenuShowsPhoneAndOpensBannerAndTerms() {
        openSettings();
        assertEquals("订单中心", entryText(R.id.taxi_setting_ordercenter, R.id.user_center_title));
        TextView phone = view(R.id.taxi_my_phone).findViewById(R.id.user_center_info_textview);
        waitFor("bound phone", () -> phone.isShown() && phone.getText().toString().equals("13800138000"));
        assertTrue(shown(R.id.taxi_setting_custom_activity));
        assertEquals("我在用地图叫出租车，又快又方便，你也试试吧", entryText(R.id.taxi_setting_custom_activity, R.id.user_center_title));
        ImageView banner = view(R.id.taxi_setting_banner_imageview);
        waitFor("banner image", () -> banner.getDrawable() != null && banner.isShown());

        click(R.id.taxi_setting_banner_imageview);
        assertTrue(top() instanceof TaxiBannerPage);
        String url = shadowOf((WebView) view(R.id.taxi_banner_webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://client.maps.example/activity.html?os="));
        assertTrue(url, url.contains("&da_src=dache_activity&cuid="));
        click(R.id.taxi_bannerpage_back_imageview);
        assertTrue(top() instanceof TaxiSettingPage);

        click(R.id.taxi_setting_declaration);
        assertTrue(top() instanceof TaxiDeclarationPage);
        click(R.id.taxi_declaration_back_imageview);
        assertTrue(top() instanceof TaxiSettingPage);
    }

    @Test
    public void setAndDeleteHomeAddress() {
        openSettings();
        click(R.id.taxi_setting_shortcuts_commonuse_calltaxi);
        assertTrue(top() instanceof TaxiCommonusePage);
        assertEquals("", text(R.id.taxi_setting_home_content_textview));
        assertFalse(shown(R.id.taxi_setting_home_delete_imageview));

        click(R.id.taxi_setting_home_linearlayout);
        assertTrue(top() instanceof TextInputSugPage);
        EditText input = view(R.id.taxi_inputtext_sug_from_where_edittext);
        assertEquals("设置家的地址", input.getHint().toString());
        input.setText("北京站");
        click(R.id.taxi_inputtext_sug_ok_button);
        assertTrue(top() instanceof TaxiCommonusePage);
        assertEquals("北京站", text(R.id.taxi_setting_home_content_textview));
        assertEquals("北京站", TaxiPrefs.getHomeShortcut(activity));

        // the user changes his mind in the confirm dialog: the address stays
        click(R.id.taxi_setting_home_delete_imageview);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除家的地址吗？", ((TextView) dialog.findViewById(R.id.taxi_tip_textview)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("北京站", text(R.id.taxi_setting_home_content_textview));

        click(R.id.taxi_setting_home_delete_imageview);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", text(R.id.taxi_setting_home_content_textview));
        assertFalse(shown(R.id.taxi_setting_home_delete_imageview));
        assertEquals("", TaxiPrefs.getHomeShortcut(activity));
    }

    @Test
    public void pointsAndInvitePagesOpenInHost() {
        openSettings();
        click(R.id.taxi_setting_award_exchange);
        String exchange = hostPage("webview_title", "webview_url");
        assertTrue(exchange, exchange.startsWith("user_center_webview_page 积分兑换 https://"));
        assertTrue(exchange, exchange.contains("&sysbduss=bduss-with-phone&"));

        click(R.id.taxi_setting_award_rule);
        assertTrue(hostPage("webview_title", "webview_url").startsWith("user_center_webview_page 积分规则 http://"));

        // the back end gives no invite URL: the fixed home page opens
        click(R.id.taxi_setting_custom_activity);
        assertEquals("promote_web_page http://www.baidu.com", hostPage("url"));
    }

    @Test
    public void phoneOnlyUserSignsInBeforePointsExchange() {
        ComAPIManager.getComAPIManager().getSettingsAPI().logout();
        TaxiPrefs.savePhoneNum(activity, "13900000000");
        dispatch(0);
        waitFor("main page", () -> top() instanceof TaxiPage);
        click(R.id.taxi_calltaxi_setting_imageview);
        assertTrue(top() instanceof TaxiSettingPage);
        assertEquals("13900000000", entryText(R.id.taxi_my_phone, R.id.user_center_info_textview));

        ComponentManager.getComponentManager().lastRequest = null;
        click(R.id.taxi_setting_award_exchange);
        assertNull("no page before sign-in", ComponentManager.getComponentManager().lastRequest);
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-with-phone", "1");
        waitFor("exchange page", () -> ComponentManager.getComponentManager().lastRequest != null);
        assertTrue(hostPage("webview_url").contains("&sysbduss=bduss-with-phone&"));
        assertEquals("13800138000", entryText(R.id.taxi_my_phone, R.id.user_center_info_textview));
        assertEquals("", TaxiPrefs.getPhoneNum(activity));
    }

    @Test
    public void addShortcutToDesktop() {
        openSettings();
        click(R.id.taxi_add_shortcut);
        assertEquals("已添加到手机桌面", ShadowToast.getTextOfLatestToast());
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("百度打车", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("bdapp://map/component?comName=taxi&param={\"from\":\"taxi_shortcut_openapi\"}", open.getDataString());
        assertTrue(TaxiPrefs.isAddShortcutTipShown(activity));
    }
}
