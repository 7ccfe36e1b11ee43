/*
 * Checks the main page as the host opens it: the map with a bubble at the user's location and an
 * overlay of nearby taxis, the nearby-count and activity tip texts, the error dialogs that close
 * the page, a route the host passes in, the home and common-address shortcuts, and the click log.
 * fresh() clears the cached taxis, address and tip, and the map's overlays, since all of them
 * outlive a test. openMainPage() waits until taxis, a bubble and the tip are all present before a
 * test reads them. taxis() and bubble() tell the overlays apart by type: the ComOverlay holds the
 * taxis, and any other overlay is taken as the bubble.
 */
package com.baidu.taxicomponent.taximain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.components.api.extra.map.ComOverlay;
import com.baidu.mapframework.common.mapview.MapViewConfig;
import com.baidu.mapframework.common.mapview.MapViewFactory;
import com.baidu.mapframework.common.mapview.SimpleMapLayout;
import com.baidu.mapframework.location.LocationManager;
import com.baidu.mapframework.statistics.ControlLogStatistics;
import com.baidu.platform.comapi.map.ItemizedOverlay;
import com.baidu.platform.comapi.map.MapGLSurfaceView;
import com.baidu.platform.comapi.map.MapStatus;
import com.baidu.platform.comapi.map.OverlayItem;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.taxitextinput.TextInputPage;
import com.baidu.taxicomponent.taxitextinput.TextInputSugPage;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The legacy main page: map, nearby taxis, tip, bubbles, the host's route, one-tap shortcuts, usage log. */
public class LegacyMainPageTest extends TaxiTestCase {
    /**
     * Compared both with the geocoded address and with the from-where field, which the page fills
     * from this address instead of the text the host sends.
     */
    private static final String ADDRESS = "北京市东城区东长安街1号"; // the reverse geocoder's answer at 天安门
    private MapGLSurfaceView map;
    private LocationManager.LocData me;

    /** The host's map and the component's user info outlive a test: start each without taxis, address or tip. */
    @Before
    public void fresh() {
        map = MapViewFactory.getInstance().getMapView();
        // A snapshot of the current location; bubbles and the map centre are compared with it.
        me = LocationManager.getInstance().getCurLocation(null);
        TaxiUserInfo.getInstance().setNearbyInfo(null);
        TaxiUserInfo.getInstance().setAddressForGeo(null);
        TaxiUserInfo.getInstance().setActivityInfo(null);
        map.getOverlays().clear();
    }

    private ComOverlay taxis() {
        // Returns the first ComOverlay, or null until the page has added one, which openMainPage
        // relies on.
        for (ItemizedOverlay o : map.getOverlays()) {
            if (o instanceof ComOverlay) {
                return (ComOverlay) o;
            }
        }
        return null;
    }

    /** The one bubble on the map: my address or a tapped taxi's driver. */
    private OverlayItem bubble() {
        for (ItemizedOverlay o : map.getOverlays()) {
            if (!(o instanceof ComOverlay)) {
                // The first non-taxi overlay's first item is the bubble; null means no bubble is
                // shown.
                return o.items.get(0);
            }
        }
        return null;
    }

    private void assertBubbleAt(double x, double y) {
        // The location's double coordinates are truncated to int before being compared with the
        // point's E6 values.
        assertEquals((int) x, bubble().point.getLongitudeE6());
        assertEquals((int) y, bubble().point.getLatitudeE6());
    }

    private void openMainPage() {
        dispatch(0);
        // Taxis, address and tip come from separate answers, so the wait covers all three.
        waitFor("taxis, address and tip", () -> taxis() != null && bubble() != null && shown(R.id.taxi_setting_tip_textview));
    }

    @Test
    public void mapShowsMeNearbyTaxisAndBubbles() {
        openMainPage();
        ComOverlay taxis = taxis();
        // More than one taxi is needed so that tap(1) has a second item.
        assertTrue(taxis.items.size() > 1);
        // The count in the text must equal the number of markers.
        assertEquals("您附近3公里有" + taxis.items.size() + "辆出租车", text(R.id.taxi_number_textview));
        assertEquals(ADDRESS, TaxiUserInfo.getInstance().getAddressForGeo());
        assertBubbleAt(me.longitude, me.latitude);
        assertEquals((int) me.longitude, map.getMapCenter().getLongitudeE6());

        // Tapping the second taxi moves the bubble to that taxi and centres the map on it.
        taxis.tap(1);
        idle();
        OverlayItem taxi = taxis.items.get(1);
        assertBubbleAt(taxi.point.getLongitudeE6(), taxi.point.getLatitudeE6());
        assertEquals(taxi.point.getLongitudeE6(), map.getMapCenter().getLongitudeE6());

        SimpleMapLayout layout = view(R.id.taxi_map_layout);
        // The location button toggles the bubble: the first click hides it, the second brings it
        // back at the user's location.
        layout.clickLocationPoint();
        assertNull(bubble());
        layout.clickLocationPoint();
        assertBubbleAt(me.longitude, me.latitude);

        MapViewConfig.getInstance().setMapMode(MapViewConfig.MapMode._3D);
        MapStatus tilted = map.getController().getMapStatus();
        tilted.overlooking = -45;
        tilted.rotation = 90;
        // Tilts and rotates the 3D map so the compass has something to reset.
        map.animateTo(tilted, 0);
        layout.clickCompass();
        // The compass click resets the mode to 2D and both angles to 0.
        assertEquals(MapViewConfig.MapMode._2D, MapViewConfig.getInstance().getMapMode());
        assertEquals(0, map.getController().getMapStatus().overlooking);
        assertEquals(0, map.getController().getMapStatus().rotation);
    }

    private void assertDialogThenBack(String info) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(info, ((TextView) d.findViewById(R.id.taxi_dialog_info_textview)).getText().toString());
        d.findViewById(R.id.taxi_dialog_ok_button).performClick();
        idle();
        // A null top page means the dialog's OK closed the main page and left no page behind.
        assertNull(top());
    }

    @Test
    public void noLocationServerErrorOrNoNetworkShowDialogAndGoBack() {
        // With no location the page stops at the location-service dialog before asking the server
        // anything.
        LocationManager.getInstance().clearCurLocation();
        dispatch(0);
        assertDialogThenBack(activity.getString(R.string.taxi_check_location_service));

        LocationManager.getInstance().setCurLocation(31.200373, 121.327766); // 上海虹桥站: a city without the service
        dispatch(0);
        // The unsupported-city answer comes from the server, so the dialog appears later and the
        // test waits for it.
        waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertDialogThenBack("当前城市不支持打车");

        LocationManager.getInstance().setCurLocation(LAT, LNG);
        // With no active network the page shows the network dialog instead.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        dispatch(0);
        assertDialogThenBack(activity.getString(R.string.taxi_network_unavailable));
    }

    @Test
    public void activityTipIsShown() {
        openMainPage();
        assertEquals("邀请好友叫车，双方各得10积分", text(R.id.taxi_setting_tip_textview));
    }

    @Test
    public void hostRouteOpensPrefilledTextOrder() {
        // The destination is offset from the start in the same units as the location, and the
        // start text is the host's label for the current place.
        dispatch(0, "taxi_from_where_loc_lat", me.latitude, "taxi_from_where_loc_lng", me.longitude,
                "taxi_go_where_loc_lat", me.latitude + 3000, "taxi_go_where_loc_lng", me.longitude - 7000,
                "taxi_from_where_text", "我的位置", "taxi_go_where_text", "北京西站");
        assertTrue(top() instanceof TextInputPage);
        // The host's start label is replaced by the geocoded address, and the full route enables
        // submit.
        assertEquals(ADDRESS, text(R.id.taxi_from_where_textview));
        assertEquals("北京西站", text(R.id.taxi_go_where_textview));
        assertTrue(view(R.id.taxi_submit_textorder_button).isEnabled());
    }

    @Test
    public void partialRouteStaysHomeAndMapPointBecomesHint() {
        // The destination has no longitude, so the route is ignored and the main page stays on
        // top.
        dispatch(0, "taxi_from_where_loc_lat", 1.0, "taxi_from_where_loc_lng", 2.0, "taxi_go_where_loc_lat", 3.0,
                "taxi_from_where_text", "我的位置", "taxi_go_where_text", "北京西站");
        assertTrue(top() instanceof TaxiPage);

        dispatch(0, "taxi_from_where_loc_lat", 1.0, "taxi_from_where_loc_lng", 2.0, "taxi_go_where_loc_lat", 3.0,
                "taxi_go_where_loc_lng", 4.0, "taxi_from_where_text", "天安门", "taxi_go_where_text", "地图上的点");
        // A named start is kept, while a destination named only as a point on the map is left
        // empty with the hint, and submit stays disabled.
        assertEquals("天安门", text(R.id.taxi_from_where_textview));
        assertEquals("", text(R.id.taxi_go_where_textview));
        assertEquals("请输入终点地址", ((TextView) view(R.id.taxi_go_where_textview)).getHint().toString());
        assertFalse(view(R.id.taxi_submit_textorder_button).isEnabled());
    }

    /** Taps a shortcut that has no address yet, picks one, and comes back to the main page. */
    private void pick(int shortcut, String name) {
        // A shortcut with no saved address opens the suggestion page.
        click(shortcut);
        assertTrue(top() instanceof TextInputSugPage);
        ((EditText) view(R.id.taxi_inputtext_sug_from_where_edittext)).setText(name);
        click(R.id.taxi_inputtext_sug_ok_button);
        // After OK the chosen name is the destination, showing that the shortcut saved it; back
        // then returns to the main page.
        assertEquals(name, text(R.id.taxi_go_where_textview));
        activity.onBackPressed();
        idle();
    }

    private void assertOneTap(int shortcut, String goWhere) {
        click(shortcut);
        // A shortcut with a saved address goes straight to the text order, from the geocoded
        // address to the saved place.
        assertTrue(top() instanceof TextInputPage);
        assertEquals(ADDRESS, text(R.id.taxi_from_where_textview));
        assertEquals(goWhere, text(R.id.taxi_go_where_textview));
        activity.onBackPressed();
        idle();
    }

    @Test
    public void homeAndCommonAddressArePickedFirstThenOneTap() {
        openMainPage();
        pick(R.id.taxi_calltaxi_shortcuts_home_imageview, "北京西站");
        pick(R.id.taxi_calltaxi_shortcuts_commonuse_imageview, "北京站");
        assertOneTap(R.id.taxi_calltaxi_shortcuts_home_imageview, "北京西站");
        assertOneTap(R.id.taxi_calltaxi_shortcuts_commonuse_imageview, "北京站");
    }

    @Test
    public void emptyHomeIsNotSaved() {
        openMainPage();
        // An empty pick leaves the shortcut without an address, so the next tap still opens the
        // suggestion page.
        pick(R.id.taxi_calltaxi_shortcuts_home_imageview, "");
        click(R.id.taxi_calltaxi_shortcuts_home_imageview);
        assertTrue(top() instanceof TextInputSugPage);
    }

    @Test
    public void clicksAreLogged() {
        // The log singleton outlives tests, so its list is cleared first.
        ControlLogStatistics.getInstance().actions.clear();
        openMainPage();
        click(R.id.taxi_calltaxi_inputtext_imageview);
        activity.onBackPressed();
        idle();
        click(R.id.taxi_calltaxi_reservation_textview);
        // The page entry is logged twice: once on opening and again on coming back from the text
        // input page.
        assertEquals(Arrays.asList("MCTaxiMainPG.enter_taxi", "MCTaxiMainPG.taxi_text_clk", "MCTaxiMainPG.enter_taxi",
                "MCTaxiMainPG.taxi_reservation_clk"), ControlLogStatistics.getInstance().actions);
    }
}
