/*
 * Checks the new main page as the host opens it with dispatch(1). Covered are the pickup bubble
 * and nearby taxis around the user, the failures that close the page, dragging the pickup and
 * choosing it by search. Also covered are the more page, orders prefilled by the host, and the map
 * settings the page takes over and gives back. Locations are set on the shared LocationManager
 * before each dispatch, and most waits include the latest dialog so that a test acts only after a
 * loading dialog has closed. The page state outlives a test, so the After step pops every page
 * before the next one.
 */
package com.baidu.newtaxicomponent.taximain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.common.mapview.MapViewConfig;
import com.baidu.mapframework.common.mapview.MapViewFactory;
import com.baidu.mapframework.common.mapview.SimpleMapLayout;
import com.baidu.mapframework.location.LocationManager;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.mapcontrol.overlay.DriverBubbleOverlay;
import com.baidu.newtaxicomponent.mapcontrol.overlay.NearbyTaxiOverlay;
import com.baidu.newtaxicomponent.taxisetting.TaxiMorePage;
import com.baidu.newtaxicomponent.taxitextinput.TextInputPage;
import com.baidu.newtaxicomponent.taxitextinput.TextInputSugPageFromCenterBubble;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.MapGLSurfaceView;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.testsupport.TaxiTestCase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import taxibackend.TaxiBackend;

/** The new main page (cloud control 1). */
public class NewMainPageTest extends TaxiTestCase {
    /**
     * Coordinates of Beijing Station in degrees; a user placed there gets a different pickup name
     * and taxi count than at the inherited LAT and LNG.
     */
    private static final double BEIJING_STATION_LAT = 39.910431, BEIJING_STATION_LNG = 116.433478;

    private void openMainPage() {
        dispatch(1);
        // Both conditions are needed: the bubble text can show while the loading dialog still
        // covers the page.
        waitFor("the pickup bubble", () -> text(R.id.taxi_mapcenter_uptext).equals("在天安门附近")
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The user leaves the taxi pages, each after its loading dialog is gone: the page state is
     * static, so the next test starts as a fresh entry, without replies to pages already closed.
     */
    @After
    public void leave() {
        // top() is null once no taxi page is left.
        while (top() != null) {
            activity.goBack(null);
            // The latest dialog is null if none was shown in this test, and then there is nothing
            // to wait for.
            waitFor("the page shown", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    private static MapGLSurfaceView map() {
        return MapViewFactory.getInstance().getMapView();
    }

    private static String dialogText(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id); // null while the loading dialog is the latest
        // An empty string instead of null lets waitFor predicates call equals on the result before
        // the wanted dialog is up.
        return text == null ? "" : text.getText().toString();
    }

    private static void assertAt(GeoPoint expected, GeoPoint actual) {
        // Compared as integers in millionths of a degree, so points match only if they agree to
        // that unit.
        assertEquals(expected.getLatitudeE6(), actual.getLatitudeE6());
        assertEquals(expected.getLongitudeE6(), actual.getLongitudeE6());
    }

    private static GeoPoint user() {
        LocationManager.LocData l = LocationManager.getInstance().getCurLocation(null);
        // The casts truncate the location's coordinates to int to build the GeoPoint.
        return new GeoPoint((int) l.latitude, (int) l.longitude);
    }

    @Test
    public void pickupBubbleNearbyTaxisRefreshTapAndLocateMe() {
        // At Beijing Station the back end reports 4 taxis within 3 km.
        LocationManager.getInstance().setCurLocation(BEIJING_STATION_LAT, BEIJING_STATION_LNG);
        dispatch(1);
        waitFor("the nearby taxis", () -> text(R.id.taxi_number_textview).equals("您附近3公里有4辆出租车"));
        assertTrue(top() instanceof TaxiPage);
        waitFor("the pickup bubble", () -> text(R.id.taxi_mapcenter_uptext).equals("在北京站附近"));
        assertEquals("北京市东城区毛家湾胡...", text(R.id.taxi_mapcenter_downtext));
        assertTrue(map().getOverlays().contains(NearbyTaxiOverlay.getInstance()));
        assertEquals(4, NearbyTaxiOverlay.getInstance().getAllItem().size());

        // Tapping taxi 2 puts the driver bubble on that taxi's point and hides the pickup bubble.
        NearbyTaxiOverlay.getInstance().tap(2);
        assertTrue(map().getOverlays().contains(DriverBubbleOverlay.getInstance()));
        assertAt(NearbyTaxiOverlay.getInstance().getAllItem().get(2).point, DriverBubbleOverlay.getInstance().items.get(0).point);
        assertFalse(shown(R.id.taxi_mapcenter_layout));

        // Back at LAT and LNG, a refresh reports 8 taxis.
        LocationManager.getInstance().setCurLocation(LAT, LNG);
        click(R.id.taxi_refresh_nearby_taxi_btn);
        waitFor("the refreshed taxis", () -> text(R.id.taxi_number_textview).equals("您附近3公里有8辆出租车"));
        click(R.id.taxi_calltaxi_location_imageview);
        // The locate button centres the map on the user and switches the map to following the
        // position.
        assertAt(user(), map().getMapCenter());
        assertEquals(MapViewConfig.PositionStatus.FOLLOWING, APIProxy.map().getMapPositionStatus());
        waitFor("the pickup bubble", () -> text(R.id.taxi_mapcenter_uptext).equals("在天安门附近"));
    }

    @Test
    public void refusedVersionOpensTheLegacyPageInstead() {
        // With this minimum version set, dispatch opens the main page of the older taxicomponent
        // package instead.
        TaxiBackend.setMinVersion("9.9.9");
        dispatch(1);
        waitFor("the legacy page", () -> top() instanceof com.baidu.taxicomponent.taximain.TaxiPage
                && text(R.id.taxi_number_textview).equals("您附近3公里有8辆出租车") && !ShadowDialog.getLatestDialog().isShowing());
        activity.goBack(null);
        assertNull(top());
    }

    @Test
    public void noNetworkNoLocationOrUnservedCityShowADialogAndGoBack() {
        // With no location, the page shows a location failure dialog whose OK button closes the
        // page.
        LocationManager.getInstance().clearCurLocation();
        dispatch(1);
        waitFor("the dialog", () -> dialogText(R.id.taxi_dialog_title_textview).equals("定位失败"));
        ShadowDialog.getLatestDialog().findViewById(R.id.taxi_dialog_ok_button).performClick();
        idle();
        assertNull(top());

        // The refusal comes as a server error dialog whose title and text come from the back end's
        // answer.
        LocationManager.getInstance().setCurLocation(31.200373, 121.327766); // 上海虹桥站: no taxis served there
        dispatch(1);
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog().isShowing()
                && dialogText(R.id.taxi_dialog_title_textview).equals("服务器错误"));
        assertEquals("当前城市不支持打车", dialogText(R.id.taxi_dialog_info_textview));
        ShadowDialog.getLatestDialog().findViewById(R.id.taxi_dialog_ok_button).performClick();
        idle();
        assertNull(top());

        LocationManager.getInstance().setCurLocation(LAT, LNG);
        openMainPage();
        // With a null active network, the refresh fails at once with the no-network dialog, whose
        // OK also closes the page.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.taxi_refresh_nearby_taxi_btn);
        assertEquals("当前网络不可用，请检查网络设置", dialogText(R.id.taxi_dialog_info_textview));
        ShadowDialog.getLatestDialog().findViewById(R.id.taxi_dialog_ok_button).performClick();
        idle();
        assertNull(top());
    }

    @Test
    public void draggingTheMapMovesThePickupAndWarnsBeyond3Km() {
        openMainPage();
        // 100 pixels give 1600 metres, so one pixel is 16 metres at this level.
        map().drag(-100, 0); // 1600 map metres east at level 14
        // The 200 ms of looper time let the page handle the end of the drag before the new pickup
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor("the new pickup", () -> text(R.id.taxi_mapcenter_uptext).equals("在王府井百货大楼附近"));
        assertEquals("北京市东城区王府井大...", text(R.id.taxi_mapcenter_downtext));
        // At 1600 m the pickup is still within 3 km, so no warning toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        // 200 more pixels at 16 m each add 3200 m, for 4800 m in all, past 3 km, so the warning
        // shows.
        map().drag(-200, 0); // 4800 in all
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor("the new pickup", () -> text(R.id.taxi_mapcenter_uptext).equals("在北京站附近"));
        assertEquals("上车点距您当前位置超过3公里", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickupFromNearbyPlacesOrBySearch() {
        openMainPage();
        click(R.id.taxi_mapcenter_bubble);
        assertTrue(top() instanceof TextInputSugPageFromCenterBubble);
        ListView list = view(R.id.taxi_textinput_sug_listview);
        // Row 1 of the nearby places is picked, and its name fills the start field.
        list.performItemClick(null, 1, 1);
        assertEquals("王府井百货大楼", text(R.id.taxi_inputtext_sug_from_where_edittext));

        ((TextView) view(R.id.taxi_inputtext_sug_from_where_edittext)).setText("西单");
        idle();
        // After typing, row 0 is the top suggestion for the typed text.
        list.performItemClick(null, 0, 0);
        assertEquals("西单大悦城", text(R.id.taxi_inputtext_sug_from_where_edittext));
        click(R.id.taxi_inputtext_sug_ok_button);
        waitFor("the main page", () -> top() instanceof TaxiPage && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("西单大悦城", text(R.id.taxi_mapcenter_uptext));
        // A pickup chosen this way is counted once as statistic "1".
        waitFor("the statistics", () -> TaxiBackend.statCount("1") == 1);
    }

    @Test
    public void morePageShowsTheFetchedActivityInfo() {
        // A saved phone number is set before the page opens.
        TaxiPrefs.setPhoneNum(activity, "13800138000");
        openMainPage();
        click(R.id.taxi_calltaxi_more_imageview);
        assertTrue(top() instanceof TaxiMorePage);
        TextView invite = view(R.id.taxi_more_custom_activity).findViewById(R.id.user_center_title);
        assertTrue(invite.isShown());
        assertEquals("我在用地图叫出租车，又快又方便，你也试试吧", invite.getText().toString());
        // The banner shows only after its image is fetched, so it is awaited.
        waitFor("the banner image", () -> shown(R.id.taxi_more_adv_pager_container));
        waitFor("the statistics", () -> TaxiBackend.statCount("7") == 1);
    }

    @Test
    public void hostRouteOpensThePrefilledTextOrder() {
        // Extras come as key, value pairs: the start and destination, each with coordinates and
        // text; with both given, the page opens the text order filled in.
        dispatch(1, "taxi_from_where_loc_lat", LAT, "taxi_from_where_loc_lng", LNG, "taxi_from_where_text", "天安门",
                "taxi_go_where_loc_lat", BEIJING_STATION_LAT, "taxi_go_where_loc_lng", BEIJING_STATION_LNG, "taxi_go_where_text", "北京站");
        waitFor("the text order", () -> top() instanceof TextInputPage && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("天安门", text(R.id.taxi_from_where_textview));
        assertEquals("北京站", text(R.id.taxi_go_where_textview));

        // toMercator takes longitude first and returns map coordinates in a LocData.
        LocationManager.LocData me = LocationManager.toMercator(LNG, LAT); // "my location" comes as map coordinates
        // With the start given as 我的位置 and map coordinates, the page replaces the start text with
        // the address found at that point.
        dispatch(1, "taxi_from_where_loc_lat", me.latitude, "taxi_from_where_loc_lng", me.longitude, "taxi_from_where_text", "我的位置",
                "taxi_go_where_loc_lat", 0.0, "taxi_go_where_loc_lng", 0.0, "taxi_go_where_text", "北京站");
        waitFor("the located start", () -> top() instanceof TextInputPage
                && text(R.id.taxi_from_where_textview).equals("北京市东城区东长安街1号")
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mapIsFlatAndFollowsOnThePageAndRestoredOnLeaving() {
        // The host map starts in 3D and not following, so the page's changes can be seen.
        MapViewConfig.getInstance().setMapMode(MapViewConfig.MapMode._3D);
        APIProxy.map().setMapPositionStatus(MapViewConfig.PositionStatus.NORMAL);
        openMainPage();
        assertEquals(MapViewConfig.MapMode._2D, MapViewConfig.getInstance().getMapMode());
        assertEquals(MapViewConfig.PositionStatus.FOLLOWING, APIProxy.map().getMapPositionStatus());
        assertAt(user(), map().getMapCenter());

        MapViewConfig.getInstance().setMapMode(MapViewConfig.MapMode._3D);
        ((SimpleMapLayout) view(R.id.taxi_map_layout)).clickCompass();
        assertEquals(MapViewConfig.MapMode._2D, MapViewConfig.getInstance().getMapMode());

        // Leaving the page restores the mode and position status that were set before it opened.
        activity.goBack(null);
        assertEquals(MapViewConfig.MapMode._3D, MapViewConfig.getInstance().getMapMode());
        assertEquals(MapViewConfig.PositionStatus.NORMAL, APIProxy.map().getMapPositionStatus());
    }
}
