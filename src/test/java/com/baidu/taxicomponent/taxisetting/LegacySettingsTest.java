/*
 * Exercises the settings page: the menu entries, the banner and terms pages, the home address, the
 * pages the host opens, the desktop shortcut and phone confirmation by SMS code. openSettings
 * reaches the page in one of two ways. With a phone saved in prefs, the icon goes straight to
 * settings; without one, completeLogin must finish a sign-in. Pages the host opens are never
 * shown, so hostPage reads the last request that ComponentManager recorded.
 */
package com.baidu.taxicomponent.taxisetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import taxibackend.TaxiBackend;

/** Settings menu, home address, phone confirmed by SMS, banner page, terms, host web pages, shortcut. */
public class LegacySettingsTest extends TaxiTestCase {
    /**
     * SAVED is the phone put in prefs for the phone-only path. NEW is a different valid number
     * used to request and confirm a code.
     */
    private static final String SAVED = "13900000000", NEW = "13911112222";

    /** The settings icon: a user whose phone an older version saved goes straight in, others sign in first. */
    private void openSettings(String savedPhone) {
        // Logging out first keeps a session left by an earlier test from skipping the sign-in
        // path.
        ComAPIManager.getComAPIManager().getSettingsAPI().logout();
        if (savedPhone != null) {
            // Saved before dispatch, so the main page already sees a phone-only user when the icon
            // is clicked.
            TaxiPrefs.savePhoneNum(activity, savedPhone);
        }
        dispatch(0);
        waitFor("main page", () -> top() instanceof TaxiPage && TaxiUserInfo.getInstance().getActivityInfo() != null);
        click(R.id.taxi_calltaxi_setting_imageview);
        // Only the path without a saved phone needs the login completed; with a saved phone,
        // settings opens directly.
        if (savedPhone == null) {
            ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-with-phone", "1");
        }
        waitFor("settings page", () -> top() instanceof TaxiSettingPage);
    }

    private void toast(String expected) {
        // Polls, because some toasts only appear after an asynchronous back-end answer.
        waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The text of a menu entry (its title, or the phone shown in "my phone"). */
    private String entry(int entryId, int textId) {
        return ((TextView) view(entryId).findViewById(textId)).getText().toString();
    }

    private String phone() {
        return entry(R.id.taxi_my_phone, R.id.user_center_info_textview);
    }

    /** What the host was asked to open: target, then the values of the given keys. */
    private String hostPage(String... keys) {
        // lastRequest is the latest request made to the host. If it is null, getParams throws
        // NullPointerException.
        ComBaseParams p = (ComBaseParams) ComponentManager.getComponentManager().lastRequest.getParams();
        // For example, the bind page with key webview_title yields "user_center_webview_page
        // 绑定手机号", which is the target and the value joined by a space.
        StringBuilder sb = new StringBuilder(p.getTargetParameter());
        for (String key : keys) {
            sb.append(' ').append(p.getParameter(key));
        }
        return sb.toString();
    }

    @Test
    public void settingsMenuShowsPhoneAndOpensBannerAndTerms() {
        openSettings(null);
        // The phone shown for the signed-in account comes from the back end's record for that
        // session.
        waitFor("bound phone", () -> phone().equals("13800138000"));
        assertTrue(shown(R.id.taxi_setting_custom_activity));
        assertEquals("我在用地图叫出租车，又快又方便，你也试试吧", entry(R.id.taxi_setting_custom_activity, R.id.user_center_title));
        ImageView banner = view(R.id.taxi_setting_banner_imageview);
        waitFor("banner image", () -> banner.getDrawable() != null && banner.isShown());

        click(R.id.taxi_setting_banner_imageview);
        assertTrue(top() instanceof TaxiBannerPage);
        String url = shadowOf((WebView) view(R.id.taxi_banner_webview)).getLastLoadedUrl();
        // Checks that the banner page loads its URL with os, da_src and cuid query parameters in
        // that order.
        assertTrue(url, url.matches("http://client\\.maps\\.example/activity\\.html\\?os=.*&da_src=dache_activity&cuid=.*"));
        click(R.id.taxi_bannerpage_back_imageview);
        assertTrue(top() instanceof TaxiSettingPage);

        click(R.id.taxi_setting_declaration);
        assertTrue(top() instanceof TaxiDeclarationPage);
        click(R.id.taxi_declaration_back_imageview);
        assertTrue(top() instanceof TaxiSettingPage);

        // "my phone" of a signed-in user: the host's bind page, then the new phone on return
        click(R.id.taxi_my_phone);
        assertEquals("user_center_webview_page 绑定手机号", hostPage("webview_title"));
        // The phone is bound on the back end while the host page is assumed open. Pausing and
        // resuming the activity then makes the settings page show the new phone.
        TaxiBackend.bindPhone("bduss-with-phone", "13700000000");
        // A bare Instrumentation is used only to call the pause and resume callbacks on the
        // activity.
        Instrumentation host = new Instrumentation();
        host.callActivityOnPause(activity);
        host.callActivityOnResume(activity);
        waitFor("new phone", () -> phone().equals("13700000000"));
    }

    @Test
    public void setAndDeleteHomeAddress() {
        openSettings(null);
        click(R.id.taxi_setting_shortcuts_commonuse_calltaxi);
        assertTrue(top() instanceof TaxiCommonusePage);
        // Empty text and a hidden delete icon mean no home address has been saved yet.
        assertEquals("", text(R.id.taxi_setting_home_content_textview));
        assertFalse(shown(R.id.taxi_setting_home_delete_imageview));

        click(R.id.taxi_setting_home_linearlayout);
        assertTrue(top() instanceof TextInputSugPage);
        EditText input = view(R.id.taxi_inputtext_sug_from_where_edittext);
        assertEquals("设置家的地址", input.getHint().toString());
        // Confirming on the input page returns to the common-use page and stores the text in prefs
        // as the home shortcut.
        input.setText("北京站");
        click(R.id.taxi_inputtext_sug_ok_button);
        assertTrue(top() instanceof TaxiCommonusePage);
        assertEquals("北京站", text(R.id.taxi_setting_home_content_textview));
        assertEquals("北京站", TaxiPrefs.getHomeShortcut(activity));

        // the user changes his mind in the confirm dialog: the address stays
        click(R.id.taxi_setting_home_delete_imageview);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除家的地址吗？", ((TextView) dialog.findViewById(R.id.taxi_tip_textview)).getText().toString());
        // The negative button closes the dialog without deleting.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("北京站", text(R.id.taxi_setting_home_content_textview));

        click(R.id.taxi_setting_home_delete_imageview);
        // The positive button clears the text, hides the delete icon and empties the saved
        // shortcut.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", text(R.id.taxi_setting_home_content_textview));
        assertFalse(shown(R.id.taxi_setting_home_delete_imageview));
        assertEquals("", TaxiPrefs.getHomeShortcut(activity));
    }

    @Test
    public void pointsAndInvitePagesOpenInHost() {
        openSettings(null);
        click(R.id.taxi_setting_award_exchange);
        // The exchange URL is expected to carry the current session's bduss as the sysbduss
        // parameter.
        String exchange = hostPage("webview_title", "webview_url");
        assertTrue(exchange, exchange.startsWith("user_center_webview_page 积分兑换 https://"));
        assertTrue(exchange, exchange.contains("&sysbduss=bduss-with-phone&"));

        click(R.id.taxi_setting_award_rule);
        assertTrue(hostPage("webview_title", "webview_url").startsWith("user_center_webview_page 积分规则 http://"));

        // the back end gives no invite URL: the fixed home page opens
        click(R.id.taxi_setting_custom_activity);
        // When the back end gives no invite URL, the request goes to the promote page with the
        // fixed URL under the key url.
        assertEquals("promote_web_page http://www.baidu.com", hostPage("url"));
    }

    @Test
    public void phoneOnlyUserSignsInBeforePointsExchange() {
        openSettings(SAVED);
        assertEquals(SAVED, phone());

        // Clearing the recorded request lets the null check prove that the click opened nothing
        // before sign-in.
        ComponentManager.getComponentManager().lastRequest = null;
        click(R.id.taxi_setting_award_exchange);
        assertNull("no page before sign-in", ComponentManager.getComponentManager().lastRequest);
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-with-phone", "1");
        // Completing the login then opens the exchange page that the click had asked for.
        waitFor("exchange page", () -> ComponentManager.getComponentManager().lastRequest != null);
        assertTrue(hostPage("webview_url").contains("&sysbduss=bduss-with-phone&"));
        // After sign-in, the account's bound phone replaces the saved one, and the saved phone in
        // prefs is emptied.
        assertEquals("13800138000", phone());
        assertEquals("", TaxiPrefs.getPhoneNum(activity));
    }

    @Test
    public void addShortcutToDesktop() {
        openSettings(null);
        click(R.id.taxi_add_shortcut);
        // The toast is read without waiting, so the shortcut broadcast and its toast happen during
        // the click.
        assertEquals("已添加到手机桌面", ShadowToast.getTextOfLatestToast());
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The install request is taken to be the most recent broadcast the application sent.
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("百度打车", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut opens the taxi component through a component URI whose param marks the
        // shortcut as the source.
        assertEquals("bdapp://map/component?comName=taxi&param={\"from\":\"taxi_shortcut_openapi\"}", open.getDataString());
        assertTrue(TaxiPrefs.isAddShortcutTipShown(activity));
    }

    @Test
    public void confirmNewPhoneWithSmsCode() {
        // External storage is reported as mounted before the confirm page opens and loads its
        // banner.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openSettings(SAVED);
        // With a saved phone and no sign-in, "my phone" opens the confirm page instead of the
        // host's bind page.
        click(R.id.taxi_my_phone);
        assertTrue(top() instanceof TaxiConfirmPhoneNumPage);
        ImageView banner = view(R.id.taxi_confirmphone_banner_imageview);
        waitFor("banner image", () -> banner.getDrawable() != null && banner.isShown());
        EditText phone = view(R.id.taxi_input_phonenum_edittext);
        Button getCode = view(R.id.taxi_get_verify_code_button);
        assertEquals(SAVED, phone.getText().toString());
        click(R.id.taxi_get_verify_code_button);
        // Asking for a code for the number already saved is refused with a toast, and no countdown
        // starts.
        toast("该号码已绑定，不用再次验证");

        phone.setText(NEW);
        click(R.id.taxi_get_verify_code_button);
        // The countdown shows a seconds label and keeps the button disabled.
        waitFor("countdown", () -> getCode.getText().toString().endsWith("秒") && !getCode.isEnabled());
        ((EditText) view(R.id.taxi_input_identifycode_edittext)).setText(TaxiBackend.lastCode(NEW));
        // TaxiBackend.lastCode returns the code the back end sent to NEW, so the confirmation
        // succeeds.
        click(R.id.taxi_confirm_phonenum_button);
        toast("验证手机号成功");
        assertTrue(top() instanceof TaxiSettingPage);
        // A successful confirmation saves the new phone in prefs and returns to settings, where it
        // is shown.
        assertEquals(NEW, TaxiPrefs.getPhoneNum(activity));
        assertEquals(NEW, phone());
    }

    @Test
    public void numberCodeAndResendRules() {
        openSettings(SAVED);
        click(R.id.taxi_my_phone);
        assertTrue(top() instanceof TaxiConfirmPhoneNumPage);
        EditText phone = view(R.id.taxi_input_phonenum_edittext), code = view(R.id.taxi_input_identifycode_edittext);
        Button getCode = view(R.id.taxi_get_verify_code_button), confirm = view(R.id.taxi_confirm_phonenum_button);
        // An eleven-digit number starting with 2 is refused as invalid before any code is sent.
        phone.setText("23911112222");
        click(R.id.taxi_get_verify_code_button);
        toast("手机号无效，请重新验证");

        phone.setText(NEW);
        click(R.id.taxi_get_verify_code_button);
        waitFor("countdown", () -> getCode.getText().toString().endsWith("秒"));
        // idleFor advances only Robolectric's main looper clock. After 59 seconds the button is
        // still disabled; one more second restores the label and enables it, so the countdown
        // lasts 60 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(getCode.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
        // the back end's own clock finds a second code too soon
        click(R.id.taxi_get_verify_code_button);
        // The back end's clock has not moved with the looper, so it refuses the resend. The button
        // stays enabled and no countdown starts.
        toast("短信发送太频繁，请60秒后再试");
        assertTrue(getCode.isEnabled());

        // Picks whichever of 0000 and 1111 differs from the real code, so the entered code is
        // always wrong.
        code.setText(TaxiBackend.lastCode(NEW).equals("0000") ? "1111" : "0000");
        // The confirm button is enabled as soon as a code is typed, whether or not the code is
        // right.
        assertTrue(confirm.isEnabled());
        click(R.id.taxi_confirm_phonenum_button);
        toast("验证码输入错误");
        assertTrue(top() instanceof TaxiConfirmPhoneNumPage);
        // A wrong code leaves the user on the confirm page and the saved phone unchanged.
        assertEquals(SAVED, TaxiPrefs.getPhoneNum(activity));
    }
}
