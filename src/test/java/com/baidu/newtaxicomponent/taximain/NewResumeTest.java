/*
 * Checks that a text order's countdown keeps running while the activity is gone. order() places a
 * real order and leaves the waiting panel at 300 s. Each test then drops the activity in its own
 * way, moves the main looper's clock on by 60 s with advance(), and expects the panel back at 240
 * s. 300 − 60 = 240, so the countdown must have kept going while the activity was paused, stopped
 * or destroyed.
 */
package com.baidu.newtaxicomponent.taximain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.baidu.baidumaps.MapsActivity;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** An unfinished order comes back after the user leaves the app, or after the app restarts. */
@Config(instrumentedPackages = {"com.baidu.newtaxicomponent.taximain", "com.baidu.newtaxicomponent.state"}) // clock of the looper
public class NewResumeTest extends TaxiTestCase {
    // Kept so the tests can drive the lifecycle of the same activity that order() built.
    private ActivityController<MapsActivity> host;

    /** A user with a saved phone orders 天安门 → 北京站 by text; the waiting panel counts down from 300 s. */
    private void order() {
        TaxiUserInfo.getInstance().setUserUiState(1); // the session is static: no order left from an earlier test
        host = Robolectric.buildActivity(MapsActivity.class).setup();
        // The inherited activity field is pointed at the new instance, and the phone below is
        // saved through it.
        activity = host.get();
        TaxiPrefs.setPhoneNum(activity, "13800138000");
        dispatch(1);
        // The wait also needs no dialog to be showing, so the clicks below reach the page and not
        // a dialog.
        waitFor("main page", () -> top() instanceof TaxiPage && shown(R.id.taxi_main_calltaxi)
                && !ShadowDialog.getLatestDialog().isShowing());
        click(R.id.taxi_calltaxi_inputtext_imageview);
        ((TextView) view(R.id.taxi_from_where_textview)).setText("天安门");
        ((TextView) view(R.id.taxi_go_where_textview)).setText("北京站");
        click(R.id.taxi_submit_textorder_button);
        waitFor("waiting panel", () -> top() instanceof TaxiPage && shown(R.id.taxi_main_wating)
                && !ShadowDialog.getLatestDialog().isShowing());
        // The padded " 300 " is matched exactly, spaces included.
        assertEquals(" 300 ", text(R.id.taxi_waitingtaxi_left_second_textview));
    }

    private void advance(int seconds) {
        // idleFor moves the paused main looper's clock on and runs every message that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void leavingTheAppKeepsTheWaitGoing() {
        order();
        // Only paused and stopped, not destroyed, so the same activity and its views come back on
        // resume.
        host.pause().stop();
        advance(60);
        host.start().resume();
        assertTrue(shown(R.id.taxi_main_wating));
        assertEquals(" 240 ", text(R.id.taxi_waitingtaxi_left_second_textview));
    }

    @Test
    public void restartBringsBackTheWait() {
        order();
        // Destroying the activity means the wait shown later has to come from state held outside
        // it.
        host.pause().stop().destroy();
        advance(60);
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Dispatched again for the new activity, as in order().
        dispatch(1);
        assertTrue(shown(R.id.taxi_main_wating));
        assertEquals(" 240 ", text(R.id.taxi_waitingtaxi_left_second_textview));
    }
}
