package com.baidu.newtaxicomponent.pay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.android.pay.BaiduPay;
import com.baidu.android.pay.PayCallBack;
import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/** A signed-in user (phone {@link #ME}) on the new main page; trips of the past go through the back end's own wire. */
public abstract class GotOnCase extends TaxiTestCase {
    protected static final String ME = "13800138000";

    /** The pay SDK of a user who completes the payment: put on a test with @Config(shadows = Paid.class). */
    @Implements(BaiduPay.class)
    public static class Paid {
        public static String orderInfo;

        @Implementation
        protected void doPay(Activity activity, String orderInfo, PayCallBack callBack, Map<String, String> ext) {
            Paid.orderInfo = orderInfo;
            callBack.onPayResult(0, "");
        }
    }

    protected void openMainPage() {
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-with-phone", "u1");
        dispatch(1);
        waitFor("taxis nearby", () -> text(R.id.taxi_number_textview).matches(".*有[1-9].*"));
    }

    /** From the main page: text order 天安门 → 西单, a driver takes it, "got on"; the pay page is on top. */
    protected void gotOn() {
        click(R.id.taxi_calltaxi_inputtext_imageview);
        setText(R.id.taxi_from_where_textview, "天安门");
        setText(R.id.taxi_go_where_textview, "西单");
        click(R.id.taxi_submit_textorder_button);
        waitFor("waiting", () -> shown(R.id.taxi_main_wating));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor("a driver", () -> shown(R.id.taxi_main_ready_geton));
        click(R.id.taxi_ready_geton_goton_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(top() instanceof TaxiPayPage);
    }

    protected void setText(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** The text of a view in the list's row k (of those laid out). */
    protected String row(int listId, int k, int id) {
        return ((TextView) this.<ListView>view(listId).getChildAt(k).findViewById(id)).getText().toString();
    }

    /** Types the fare and confirms the payment. */
    protected void pay(String yuan) {
        setText(R.id.taxi_common_input_edittext, yuan);
        click(R.id.taxi_common_input_confirm_payment_textview);
    }

    /** Touches the stars (the comment box opens), gives n stars and the comment, commits. */
    protected void rate(int n, String comment) {
        RatingBar stars = view(R.id.taxi_common_payresult_ratingbar);
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        stars.setRating(n);
        setText(R.id.taxi_common_payresult_rating_edit_text, comment);
        click(R.id.taxi_common_payresult_commit_comment_textview);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Scrolls a list to its end, where the next page is asked for. */
    protected void scrollToEnd(int listId) {
        ListView list = view(listId);
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
    }

    /** A voice (audio) or text order of this passenger 天安门 → 西单, taken by the nearest driver; a reservation when at > 0. */
    protected static String takenOrder(String phone, byte[] audio, long at) {
        String id = post("sendorder", "phone", phone, "city_code", 131, "lng", 6378137 * Math.toRadians(LNG),
                "lat", 6378137 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(LAT) / 2)), "input_type", audio == null ? 1 : 2,
                "audio", audio, "route_start", "天安门", "route_end", "西单", "order_type", at > 0 ? 1 : 0, "reserve_time", at)
                .optJSONObject("info").optString("order_id");
        for (int k = 0; k < 3; k++) {
            post("pollorder", "order_id", id);
        }
        return id;
    }

    /** A past trip ended with comment 4 (got on) .. 7, rated when star > 0. */
    protected static void pastTrip(String phone, byte[] audio, int comment, int star, String content) {
        String id = takenOrder(phone, audio, 0);
        post("confirmorder", "order_id", id, "comment_type", comment);
        post("rateorder", "order_id", id, "star_level", star, "content", content);
    }

    /** A multipart form post to the new back end; byte[] values go as files. */
    protected static JSONObject post(String name, Object... kv) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int k = 0; k < kv.length; k += 2) {
                if (kv[k + 1] != null) {
                    boolean file = kv[k + 1] instanceof byte[];
                    body.write(("--B\r\nContent-Disposition: form-data; name=\"" + kv[k] + (file ? "\"; filename=\"f" : "") + "\"\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    body.write(file ? (byte[]) kv[k + 1] : String.valueOf(kv[k + 1]).getBytes(StandardCharsets.UTF_8));
                    body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            body.write("--B--\r\n".getBytes(StandardCharsets.UTF_8));
            HttpURLConnection c = (HttpURLConnection) new URL("http://api.dispatch.example/pairing/" + name).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
            try (OutputStream out = c.getOutputStream()) {
                body.writeTo(out);
            }
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
