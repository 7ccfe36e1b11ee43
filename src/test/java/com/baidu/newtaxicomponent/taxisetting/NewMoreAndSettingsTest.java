/*
 * Drives the more page, its banner, the settings page and the pages reached from settings against
 * the test back end. openMore() opens the main page as a returning user with a saved phone.
 * openSettings() builds on openMore(). The tests read ComponentManager's lastRequest to see what
 * was asked of the host. Some tests clear lastRequest themselves so that a later wait only passes
 * on a new request. Sign-in on the host's settings API outlives a test, so the test that signs in
 * signs out again at its end.
 */
package com.baidu.newtaxicomponent.taxisetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.order.TaxiMyOrderPage;
import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.newtaxicomponent.taximain.TaxiPage;
import com.baidu.newtaxicomponent.taxitextinput.TextInputSugPage;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import taxibackend.TaxiBackend;

/** The more page, its banners, the settings and their pages. */
public class NewMoreAndSettingsTest extends TaxiTestCase {

    /** Dispatches to the new page as a returning user (saved phone) and opens "more". */
    private void openMore() {
        // Saved before dispatch, so the user arrives with a phone; settings shows this number
        // later.
        TaxiPrefs.setPhoneNum(activity, "13800138000");
        dispatch(1);
        // The wait covers the car count and also non-null activity info, not just the page, so the
        // more page opens with that info already loaded.
        waitFor("main page", () -> top() instanceof TaxiPage && text(R.id.taxi_number_textview).contains("8")
                && TaxiUserInfo.getInstance().getActivityInfo() != null);
        click(R.id.taxi_calltaxi_more_imageview);
        waitFor("more page", () -> top() instanceof TaxiMorePage);
    }

    /**
     * Each entry row holds its own user_center_title view, so the title is looked up inside the
     * given row, not across the whole activity.
     */
    private String item(int id) {
        return ((TextView) view(id).findViewById(R.id.user_center_title)).getText().toString();
    }

    @Test
    public void morePageShowsItsItemsAndTheTappedBannersWebPage() {
        openMore();
        assertEquals("订单中心", item(R.id.taxi_more_ordercenter));
        assertEquals("设置", item(R.id.taxi_more_goto_setting));
        assertEquals("我在用地图叫出租车，又快又方便，你也试试吧", item(R.id.taxi_more_custom_activity));
        ViewPager pager = view(R.id.taxi_more_adv_pager);
        // The banner adapter is filled later, so the test waits for it to hold exactly one page.
        waitFor("banner image", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
        assertTrue(shown(R.id.taxi_more_adv_pager_container));

        // performClick returns true only when a click listener on the banner ran.
        assertTrue(pager.getChildAt(0).performClick());
        waitFor("banner page", () -> top() instanceof TaxiBannerPage);
        String url = Shadows.shadowOf((WebView) view(R.id.taxi_banner_webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://client.maps.example/activity.html?os="));
        click(R.id.taxi_bannerpage_back_imageview);
        click(R.id.taxi_more_ordercenter);
        waitFor("order centre", () -> top() instanceof TaxiMyOrderPage);
    }

    @Test
    public void awardExchangeOpensAfterSigningInAndAgainRightAfter() {
        openMore();
        // The saved phone is cleared after the more page is open, and the exchange tap then asks
        // the host to sign in.
        TaxiPrefs.setPhoneNum(activity, "");
        click(R.id.taxi_more_award_exchange);
        assertEquals("request_login_info", ComponentManager.getComponentManager().lastRequest.getParams().getTargetParameter());
        // Completing sign-in on the host leads to the exchange request; idle() lets the component
        // handle it.
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-with-phone", "1");
        idle();
        // The first pass checks the request made after sign-in; the second checks the one made by
        // a fresh tap.
        for (int i = 0; i < 2; i++) {
            ComRequest exchange = ComponentManager.getComponentManager().lastRequest;
            assertEquals("积分兑换", exchange.getParams().getParameter("webview_title"));
            // The signed-in BDUSS travels in the exchange URL as the sysbduss parameter, with an &
            // on each side.
            assertTrue(exchange.getParams().getParameter("webview_url").toString().contains("&sysbduss=bduss-with-phone&"));
            // Cleared so the wait below passes only once a new request has been made.
            ComponentManager.getComponentManager().lastRequest = null;
            // the second tap checks the new sign-in with the back end first
            click(R.id.taxi_more_award_exchange);
            waitFor("exchange page", () -> ComponentManager.getComponentManager().lastRequest != null);
        }
        ComAPIManager.getComAPIManager().getSettingsAPI().logout(); // the other tests here start signed out
    }

    private void openSettings() {
        openMore();
        click(R.id.taxi_more_goto_setting);
        waitFor("settings", () -> top() instanceof TaxiSettingPage);
    }

    @Test
    public void settingsEntriesOpenTheirPagesAndTheVoiceSwitchFlips() {
        openSettings();
        // The number saved in openMore() is what the phone entry shows.
        assertEquals("13800138000", ((TextView) view(R.id.taxi_my_phone).findViewById(R.id.user_center_info_textview)).getText().toString());
        assertFalse(shown(R.id.taxi_setting_declaration));

        // The pref's value is read first, and one tap must flip it and a second tap restore it, so
        // the check holds whatever the default is.
        boolean voice = TaxiPrefs.isTtsSwitchTipShown(activity);
        click(R.id.taxi_sound_checkbox_imageview);
        assertEquals(!voice, TaxiPrefs.isTtsSwitchTipShown(activity));
        click(R.id.taxi_sound_checkbox_imageview);
        assertEquals(voice, TaxiPrefs.isTtsSwitchTipShown(activity));

        click(R.id.taxi_add_shortcut);
        assertEquals("已添加到手机桌面", ShadowToast.getTextOfLatestToast());
        // The shortcut is the first broadcast the shadow application recorded, and its name comes
        // from the extra.
        Intent shortcut = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("叫车助手", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        click(R.id.taxi_setting_award_rule);
        // The rules open through a host request for the web view page, not through a page of the
        // component.
        ComRequest rules = ComponentManager.getComponentManager().lastRequest;
        assertEquals("user_center_webview_page", rules.getParams().getTargetParameter());
        assertEquals("积分规则", rules.getParams().getParameter("webview_title"));

        click(R.id.taxi_setting_strategy);
        waitFor("guide", () -> top() instanceof TaxiStrategyPage);
        // Going back from the guide returns to settings, where the common-addresses entry is
        // tapped.
        click(R.id.taxi_strategy_back_imageview);
        click(R.id.taxi_setting_shortcuts_commonuse_calltaxi);
        waitFor("common addresses", () -> top() instanceof TaxiCommonusePage);
    }

    @Test
    public void homeAddressIsSetFromTheInputPageAndDeleted() {
        openSettings();
        click(R.id.taxi_setting_shortcuts_commonuse_calltaxi);
        waitFor("common addresses", () -> top() instanceof TaxiCommonusePage);
        // While no home address is set, the delete icon stays hidden.
        assertFalse(shown(R.id.taxi_setting_home_delete_imageview));

        click(R.id.taxi_setting_home_linearlayout);
        waitFor("input page", () -> top() instanceof TextInputSugPage);
        ((EditText) view(R.id.taxi_inputtext_sug_from_where_edittext)).setText("北京站");
        // Confirming returns to the common-addresses page, where the chosen place shows and is
        // saved in prefs.
        click(R.id.taxi_inputtext_sug_ok_button);
        waitFor("back", () -> top() instanceof TaxiCommonusePage);
        assertEquals("北京站", text(R.id.taxi_setting_home_content_textview));
        assertEquals("北京站", TaxiPrefs.getHomeShortcut(activity));

        click(R.id.taxi_setting_home_delete_imageview);
        // The positive button confirms the delete; idle() runs what it posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the delete, both the shown text and the pref are the empty string, and the icon is
        // hidden again.
        assertEquals("", text(R.id.taxi_setting_home_content_textview));
        assertFalse(shown(R.id.taxi_setting_home_delete_imageview));
        assertEquals("", TaxiPrefs.getHomeShortcut(activity));
    }

    @Test
    public void phoneIsConfirmedWithTheSmsCode() {
        openSettings();
        click(R.id.taxi_my_phone);
        waitFor("confirm page", () -> top() instanceof TaxiConfirmPhoneNumPage);
        EditText phone = view(R.id.taxi_input_phonenum_edittext);
        EditText code = view(R.id.taxi_input_identifycode_edittext);

        phone.setText("13800138000");
        // The saved number is refused as already bound, and the toast is checked right after the
        // click.
        click(R.id.taxi_get_verify_code_button);
        assertEquals("该号码已绑定，不用再次验证", ShadowToast.getTextOfLatestToast());
        phone.setText("23900139000");
        // A number starting with 2 is refused as invalid, also right away.
        click(R.id.taxi_get_verify_code_button);
        assertEquals("手机号无效，请重新验证", ShadowToast.getTextOfLatestToast());

        phone.setText("13900139000");
        click(R.id.taxi_get_verify_code_button);
        // The code has been sent once the back end holds one and the button is disabled with its
        // label changed, that is, its countdown has started.
        waitFor("code sent", () -> TaxiBackend.lastCode("13900139000") != null && !view(R.id.taxi_get_verify_code_button).isEnabled()
                && !"获取验证码".equals(text(R.id.taxi_get_verify_code_button)));
        code.setText("12345"); // the codes sent have four digits
        click(R.id.taxi_confirm_phonenum_button);
        waitFor("wrong code", () -> "验证码输入错误".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // the countdown ends, the back end's clock has not
        click(R.id.taxi_get_verify_code_button);
        waitFor("too soon", () -> "短信发送太频繁，请60秒后再试".equals(ShadowToast.getTextOfLatestToast()));
        // The button is enabled again even though the back end refused the resend.
        assertTrue(view(R.id.taxi_get_verify_code_button).isEnabled());

        // The real code is read from the back end, so confirming now succeeds.
        code.setText(TaxiBackend.lastCode("13900139000"));
        click(R.id.taxi_confirm_phonenum_button);
        // Success returns to settings, where the new number is saved in prefs and shown in the
        // phone entry.
        waitFor("confirmed", () -> top() instanceof TaxiSettingPage);
        assertEquals("验证手机号成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13900139000", TaxiPrefs.getPhoneNum(activity));
        assertEquals("13900139000", ((TextView) view(R.id.taxi_my_phone).findViewById(R.id.user_center_info_textview)).getText().toString());
    }
}
