package com.baidu.newtaxicomponent.taximain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.cache.TaxiFileStore;
import com.baidu.newtaxicomponent.taxitip.TaxiBanedTipDialog;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import taxibackend.TaxiBackend;

/** Hold to record, replay / add-on / submit with its answers, login through the host. */
public class NewVoiceOrderTest extends TaxiTestCase {

    @Test
    public void voiceOrder() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (short) (1000 * Math.sin(i / 5.0));
                }
                sleep(size / 8); // 8000 samples a second, as the microphone delivers them
                return size;
            }
        });
        dispatch(1);
        waitFor("main page", () -> text(R.id.taxi_number_textview).contains("8辆"));

        // no microphone permission: a toast and no recording; the page stays
        press(R.id.taxi_calltaxi_inputsound_textview, 0);
        assertEquals("请允许使用录音权限", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.taxi_main_calltaxi));

        // a press under 2 s is refused
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        press(R.id.taxi_calltaxi_inputsound_textview, 500);
        Dialog tooShort = ShadowDialog.getLatestDialog();
        assertEquals("录音时间太短，请按住说话超过2秒", ((TextView) tooShort.findViewById(R.id.taxi_dialog_info_textview)).getText().toString());
        tooShort.dismiss();
        assertTrue(shown(R.id.taxi_main_calltaxi));

        // a 3 s press records and encodes the order, then offers it for checking; it plays back
        press(R.id.taxi_calltaxi_inputsound_textview, 3000);
        assertTrue(shown(R.id.taxi_main_verify_calltaxi));
        byte[] pcm = Files.readAllBytes(Paths.get(TaxiFileStore.getInstance().getInputPcmPath()));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        click(R.id.taxi_verify_calltaxi_replay_imageview);
        waitFor("replay", () -> played.size() == pcm.length);
        assertArrayEquals(pcm, played.toByteArray());

        // not signed in: submitting opens the host's sign-in page; the order goes with the BDUSS held before, and is refused
        click(R.id.taxi_verify_calltaxi_submitorder_textview);
        assertEquals("request_login_info", lastHostRequest());
        signIn("bduss-expired");
        waitFor("expired toast", () -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));

        // the next submit checks the new BDUSS: expired, so the host signs out and in again;
        // that account has no phone and is sent to the host's bind-phone page
        click(R.id.taxi_verify_calltaxi_submitorder_textview);
        waitFor("signed out", () -> !ComAPIManager.getComAPIManager().getSettingsAPI().isLogin());
        assertEquals("request_login_info", lastHostRequest());
        signIn("bduss-without-phone");
        waitFor("bind page", () -> "user_center_webview_page".equals(lastHostRequest()));
        assertTrue(shown(R.id.taxi_main_verify_calltaxi));

        // the phone bound there is banned for no-shows: the back end's reason, then the main page
        TaxiBackend.bindPhone("bduss-without-phone", "13800000701");
        signOutAndSubmit();
        signIn("bduss-without-phone");
        waitFor("ban", () -> ShadowDialog.getLatestDialog() instanceof TaxiBanedTipDialog);
        Dialog ban = ShadowDialog.getLatestDialog();
        assertEquals("您因多次叫车后未上车，已被限制叫车",
                ((TextView) ban.findViewById(R.id.taxi_dialog_baned_err_text_textview)).getText().toString());
        click(ban.findViewById(R.id.taxi_dialog_ok_button));
        assertTrue(shown(R.id.taxi_main_calltaxi));

        // recorded again, with a price add-on, signed in on the host with a good account the order goes
        press(R.id.taxi_calltaxi_inputsound_textview, 3000);
        byte[] sound = Files.readAllBytes(Paths.get(TaxiFileStore.getInstance().getCallTaxiSoundPath()));
        assertTrue("encoded sound " + sound.length, sound.length > 8000);
        click(findText(view(R.id.taxi_addprice_container), "10元"));
        signIn("bduss-with-phone");
        click(R.id.taxi_verify_calltaxi_submitorder_textview);
        waitFor("waiting panel", () -> shown(R.id.taxi_main_wating));

        String orderId = TaxiUserInfo.getInstance().getOrderId();
        assertEquals("2", TaxiBackend.order(orderId).getString("input_type"));
        assertEquals(10, TaxiBackend.order(orderId).getInt("add_price"));
        try (InputStream audio = new URL("http://api.dispatch.example/pairing/audio?order_id=" + orderId).openStream()) {
            assertArrayEquals(sound, audio.readAllBytes()); // what the driver hears
        }
    }

    private void signOutAndSubmit() {
        ComAPIManager.getComAPIManager().getSettingsAPI().logout();
        click(R.id.taxi_verify_calltaxi_submitorder_textview);
    }

    private static void signIn(String bduss) {
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin(bduss, "1");
    }

    private static String lastHostRequest() {
        return ComponentManager.getComponentManager().lastRequest.getParams().getTargetParameter();
    }

    private void press(int id, long millis) {
        View v = view(id);
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        sleep(millis);
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }



    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
