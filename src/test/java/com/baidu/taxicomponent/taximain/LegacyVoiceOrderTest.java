/*
 * Covers voice orders from the main panel: press-and-hold recording and its time limits, replay
 * and add-on price on the verify panel, sending with the back end's answers (a cheat tip, an order
 * a driver already took), and login and phone binding through the host's pages. record() presses
 * the voice button, fills the recording file with AMR bytes, runs the main looper for the hold
 * time and lets go; the press length is measured on the Robolectric clock that hold() moves.
 * fresh() signs the host out and resets the shared state before each method, and open() mounts
 * storage and grants the microphone before the main page loads. post() talks to the back end
 * directly, as another client would.
 */
package com.baidu.taxicomponent.taximain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiPrefs;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.taximain.recording.RecordStorage;
import com.baidu.taxicomponent.taxisetting.TaxiSettingPage;
import com.baidu.taxicomponent.taxitip.TaxiBanedTipDialog;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import taxibackend.TaxiBackend;

/** Recording, voice order with the server's answers to it, login and phone binding. The press time is read from the Robolectric clock. */
@Config(instrumentedPackages = "com.baidu.taxicomponent.taximain.CallTaxiPresenter")
public class LegacyVoiceOrderTest extends TaxiTestCase {
    /**
     * voiceOrder checks that the back end returns exactly these bytes as the order's audio.
     */
    private static final byte[] AMR = "#!AMR\n".getBytes();
    private final ComAPIManager.SettingsAPI host = ComAPIManager.getComAPIManager().getSettingsAPI();
    private final ComponentManager pages = ComponentManager.getComponentManager();

    /** Methods share the singletons: each starts signed out, on the main panel, with nothing cached. */
    @Before
    public void fresh() {
        host.logout();
        TaxiUserInfo.getInstance().setUserUiState(1);
        TaxiUserInfo.getInstance().setNearbyInfo(null);
    }

    private void open() {
        // Mounted storage and the microphone permission are both needed; recordingRules shows that
        // recording is refused without either.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        dispatch(0);
        // Nearby taxis arriving is taken as the sign that the main page has finished loading.
        waitFor("nearby taxis", () -> TaxiUserInfo.getInstance().getNearbyInfo() != null);
    }

    private void touch(int action) {
        // The event carries the current uptime, so the gap between down and up equals the looper
        // time run in between.
        long t = SystemClock.uptimeMillis();
        view(R.id.taxi_calltaxi_inputsound_textview).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        idle();
    }

    private void hold(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Holds the voice button for the given time while the microphone fills the file, then lets go. */
    private void record(int seconds) throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        // Fills the file the recorder points at, as a microphone would; with no file, sending
        // fails, as recordingRules shows.
        Files.write(Paths.get(RecordStorage.getAmrFilePath()), AMR);
        hold(seconds);
        touch(MotionEvent.ACTION_UP);
    }

    private void submit() {
        click(R.id.taxi_verify_calltaxi_submitorder_textview);
    }

    private boolean waiting() {
        // Waiting needs both the UI state and the visible panel, since either can lag the other.
        return TaxiUserInfo.getInstance().getUserUiState() == 4 && shown(R.id.taxi_main_wating);
    }

    @Test
    public void recordVoice() throws Exception {
        open();
        // One second is too short: a dialog says so and the main panel stays.
        record(1);
        Dialog tooShort = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.taxi_record_too_short),
                ((TextView) tooShort.findViewById(R.id.taxi_dialog_info_textview)).getText().toString());
        assertTrue(shown(R.id.taxi_main_calltaxi));
        tooShort.dismiss();

        touch(MotionEvent.ACTION_DOWN);
        assertTrue(shown(R.id.taxi_sound_recording_linearlayout));
        // At ten seconds the tip still shows the normal text.
        hold(10);
        assertEquals(activity.getString(R.string.taxi_calltaxi_tip), text(R.id.taxi_calltaxi_tip_textview));
        hold(6); // the last 5 s count down
        // Sixteen seconds falls inside the last five-second countdown; the tick alignment leaves
        // either 4 or 3 seconds shown, so both are accepted.
        assertTrue(text(R.id.taxi_calltaxi_tip_textview).matches("还剩[34]秒"));
        touch(MotionEvent.ACTION_UP);
        assertFalse(shown(R.id.taxi_sound_recording_linearlayout));
        assertTrue(shown(R.id.taxi_main_verify_calltaxi));
    }

    @Test
    public void voiceOrder() throws Exception {
        open();
        record(3);
        // A 3000 ms entry lets replay play for three seconds, during which the replay button is
        // disabled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RecordStorage.getAmrFilePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        click(R.id.taxi_verify_calltaxi_replay_imageview);
        assertFalse(view(R.id.taxi_verify_calltaxi_replay_imageview).isEnabled());
        hold(3);
        assertTrue(view(R.id.taxi_verify_calltaxi_replay_imageview).isEnabled());
        ViewGroup bar = view(R.id.taxi_disSelectBar);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(2).performClick();
        activity.onBackPressed();
        idle();
        record(3); // the bar kept from before still shows the add-on picked
        submit();
        // The host was signed out, so the sent order waits for this login and then goes out.
        host.completeLogin("bduss-with-phone", "1");
        waitFor("waiting panel", this::waiting);
        String id = TaxiUserInfo.getInstance().getOrderId();
        assertEquals("2", TaxiBackend.order(id).getString("input_type"));
        assertEquals(20, TaxiBackend.order(id).getInt("add_price"));
        // Fetches the order's audio by id to prove that the recording was uploaded with the order.
        assertArrayEquals(AMR, new URL("http://client.maps.example/detail?qt=audio&order_id=" + id).openStream().readAllBytes());
    }

    @Test
    public void recordingRules() throws Exception {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        touch(MotionEvent.ACTION_DOWN);
        // Removed storage refuses the press with a toast.
        assertEquals("未检测到SD卡，无法录音", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        touch(MotionEvent.ACTION_DOWN);
        // A denied permission refuses it too, and no recording panel opens.
        assertEquals(activity.getString(R.string.taxi_recordaudio_granted_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(R.id.taxi_sound_recording_linearlayout));
        hold(3);
        touch(MotionEvent.ACTION_UP);
        // Releasing after a refused press sends nothing and stays on the main panel.
        assertTrue("nothing recorded, nothing to send", shown(R.id.taxi_main_calltaxi));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        touch(MotionEvent.ACTION_DOWN);
        hold(20); // the longest recording ends while the button is still held
        assertTrue(shown(R.id.taxi_main_verify_calltaxi));
        touch(MotionEvent.ACTION_UP);
        // Deleting the recording after it ends makes the next submit find no file and show a
        // toast.
        new File(RecordStorage.getAmrFilePath()).delete();
        submit();
        assertEquals("录音缺失，请重新录音", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        idle();
        assertTrue(shown(R.id.taxi_main_calltaxi));
    }

    /** A voice order with this saved phone gets the server's cheat tip, which the user closes. */
    private void orderAndCloseTip(String phone) throws Exception {
        // The saved phone picks which answer the back end gives to the order.
        TaxiPrefs.savePhoneNum(activity, phone);
        record(3);
        submit();
        waitFor("tip", () -> ShadowDialog.getLatestDialog() instanceof TaxiBanedTipDialog);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.taxi_service_phone) + " 4000800100",
                ((TextView) tip.findViewById(R.id.taxi_dialog_service_phone_textview)).getText().toString());
        // OK closes the tip; what follows depends on the answer, as cheatAnswers checks.
        tip.findViewById(R.id.taxi_dialog_ok_button).performClick();
        idle();
    }

    @Test
    public void cheatAnswers() throws Exception {
        open();
        orderAndCloseTip("13800000701"); // banned: no order, back to the main panel
        assertTrue(shown(R.id.taxi_main_calltaxi));
        orderAndCloseTip("13800000700"); // warned: the order stands
        assertTrue(waiting());
    }

    private static JSONObject post(String qt, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://client.maps.example/detail?qt=" + qt).openConnection();
        // setDoOutput makes this a POST carrying the form body; the answer is read as UTF-8 JSON
        // and its info object is returned.
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("info");
    }

    /** The phone already has an order a driver took (made elsewhere): the voice order shows that driver. */
    @Test
    public void repeatedOrder() throws Exception {
        open();
        TaxiUserInfo u = TaxiUserInfo.getInstance();
        // Another client creates the order for this phone, and the driver takes it before the
        // voice order is sent.
        String id = post("userreq", "phone=13800138999&order_type=0&lng=" + u.getLocationLng() + "&lat=" + u.getLocationLat()
                + "&city_code=" + u.getCityId()).getString("order_id");
        TaxiBackend.driverTakes(id);
        TaxiPrefs.savePhoneNum(activity, "13800138999");
        record(3);
        submit();
        waitFor("driver panel", () -> shown(R.id.taxi_main_ready_geton));
        // The component shows the existing driver instead of waiting for a new one.
        assertEquals(16, u.getUserUiState());
        // The driver name on screen must match the back end's reply for that order.
        assertEquals(post("driverreply", "order_id=" + id).getString("driver_name"), text(R.id.taxi_ready_geton_driver_name_textview));
    }

    /** The host opened its bind-phone page; the user binds this phone there (null: none) and comes back. */
    private void bindPageReturns(String bduss, String phone) {
        waitFor("bind-phone page", () -> pages.lastRequest != null);
        assertEquals("user_center_webview_page", pages.lastRequest.getParams().getTargetParameter());
        // Clearing the request lets later checks see only pages opened after this return.
        pages.lastRequest = null;
        if (phone != null) {
            TaxiBackend.bindPhone(bduss, phone);
        }
        // A pause then a resume stand for coming back from the host's page; the binding takes
        // effect from there.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    /** From the settings icon: sign in, bind a phone, then the settings page opens. */
    @Test
    public void login() {
        dispatch(0);
        // Cleared before the click, so bindPageReturns waits for the request this click makes.
        pages.lastRequest = null;
        click(R.id.taxi_calltaxi_setting_imageview);
        // A new session has no phone yet, so the bind page opens next.
        host.completeLogin("bduss-new-1", "1");
        bindPageReturns("bduss-new-1", "13800138123");
        waitFor("settings page", () -> top() instanceof TaxiSettingPage);
        assertEquals("13800138123", TaxiUserInfo.getInstance().getUserTel());
    }

    /** On sending: the server asks for a bound phone; the order is resent once on return, and sent once bound. */
    @Test
    public void orderWaitsForTheBinding() throws Exception {
        open();
        record(3);
        // Cleared so that only the send below can set a page request.
        pages.lastRequest = null;
        submit();
        host.completeLogin("bduss-new-2", "2");
        Dialog sent = ShadowDialog.getLatestDialog();
        bindPageReturns("bduss-new-2", null); // not bound: sent once more, then the panel stays
        Dialog resending = ShadowDialog.getLatestDialog();
        // A new dialog after the unbound return shows that the order was sent once more.
        assertNotSame(sent, resending);
        waitFor("resend answered", () -> !resending.isShowing());
        // No further page request: after the resend the bind page is not opened again, and the
        // verify panel stays.
        assertNull(pages.lastRequest);
        assertTrue(shown(R.id.taxi_main_verify_calltaxi));

        submit();
        // Once the phone is bound, the next send reaches the waiting panel.
        bindPageReturns("bduss-new-2", "13800138124");
        waitFor("waiting panel", this::waiting);
    }
}
