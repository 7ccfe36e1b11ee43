package com.baidu.taxicomponent.state;

import static org.junit.Assert.*;

import com.baidu.baidumaps.MapsActivity;
import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiPrefs;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * An order waiting for a driver comes back with its countdown after leaving or a restart within 3 h.
 * The back end's driver takes an order on its 3rd poll, and each return polls once: one return a test.
 */
@Config(instrumentedPackages = {"com.baidu.taxicomponent.state.TaxiStateManager",
        "com.baidu.taxicomponent.taximain.TaxiWaitingController"}) // their clocks follow the test's
public class LegacyResumeTest extends TaxiTestCase {
    private ActivityController<MapsActivity> host;

    /** The component starts as in a new process: no singletons in memory, a host activity whose life cycle the test drives. */
    @Before
    public void newProcess() throws Exception {
        TaxiStateManager.instance = new TaxiStateManager();
        Field user = TaxiUserInfo.class.getDeclaredField("instance");
        user.setAccessible(true);
        user.set(null, null);
        host = Robolectric.buildActivity(MapsActivity.class).setup();
        activity = host.get();
    }

    /** A text order home from the main page: the waiting panel counts down from 120. */
    private void orderAndWait() {
        ComAPIManager.getComAPIManager().getSettingsAPI().completeLogin("bduss-with-phone", "1");
        dispatch(0);
        waitFor("address", () -> TaxiUserInfo.getInstance().getAddressForGeo() != null);
        TaxiPrefs.saveHomeShortcut(activity, "北京西站");
        click(R.id.taxi_calltaxi_shortcuts_home_imageview);
        click(R.id.taxi_submit_textorder_button);
        waitFor("waiting panel", () -> top() != null && shown(R.id.taxi_main_wating));
        assertEquals("120", text(R.id.taxi_waitingtaxi_left_second_textview));
    }

    /** The user leaves the app for a while; the state is written before the process may die. */
    private ActivityController<MapsActivity> leave(Duration away) {
        host.pause().stop();
        waitFor("state file", () -> String.valueOf(TaxiHelper.readStateFile()).contains("waiting_taxi"));
        ShadowSystemClock.advanceBy(away);
        return host;
    }

    /** The process dies; the host starts it again and dispatches. */
    private void restart(Duration away) throws Exception {
        leave(away).destroy();
        newProcess();
        dispatch(0);
    }

    @Test
    public void waitingComesBackWithItsCountdown() {
        orderAndWait();
        leave(Duration.ofSeconds(30)).start().resume();
        idle();
        assertTrue(shown(R.id.taxi_main_wating));
        assertEquals("090", text(R.id.taxi_waitingtaxi_left_second_textview));
    }

    @Test
    public void restartComesBackWithinThreeHours() throws Exception {
        orderAndWait();
        restart(Duration.ofSeconds(30));
        assertTrue(shown(R.id.taxi_main_wating));
        assertFalse(shown(R.id.taxi_main_calltaxi));
        assertEquals("090", text(R.id.taxi_waitingtaxi_left_second_textview));

        restart(Duration.ofHours(3).plusSeconds(1));
        assertTrue(shown(R.id.taxi_main_calltaxi));
        assertFalse(shown(R.id.taxi_main_wating));
    }
}
