/*
 * Runs the taxi-hailing page on top of the shared map view: it reads the device location, loads
 * nearby taxis and promotion info over HTTP, and swaps between stacked status views as an order
 * moves on. onCreateView inflates the layout once and hooks the map view. onViewCreated either
 * rebuilds the screen from data already held in the UserInfo singleton or starts a fresh fetch
 * whose NearbyInfoHandler stores the result, builds the status views and draws taxi markers. The
 * current UI status is an int flag kept in both UserInfo and StateManager, and switchUiStatus
 * shows every view whose flag it covers. Three overlay fields are replaced on each redraw and
 * released in onDestroyView.
 */
package com.baidu.taxicomponent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapframework.app.fpstack.f;
import com.baidu.mapframework.common.mapview.SimpleMapLayout;
import com.baidu.mapframework.d.a$a;
import com.baidu.mapframework.d.b$b;
import com.baidu.platform.comapi.map.I;
import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.MapGLSurfaceView;
import com.baidu.platform.comapi.map.w;
import com.baidu.platform.comapi.map.y;
import com.baidu.taxicomponent.http.JsonResponseHandler;
import com.baidu.taxicomponent.http.RequestParams;
import com.baidu.taxicomponent.model.ActivityInfo;
import com.baidu.taxicomponent.model.CityList;
import com.baidu.taxicomponent.model.DriverReply;
import com.baidu.taxicomponent.model.NearbyInfo;
import com.baidu.taxicomponent.model.RealtimeTaxiInfo;
import com.baidu.taxicomponent.model.ServerError;
import com.baidu.taxicomponent.model.TaxiInfo;
import com.baidu.taxicomponent.net.ApiUrls;
import com.baidu.taxicomponent.net.DataCallback;
import com.baidu.taxicomponent.net.HttpClient;
import com.baidu.taxicomponent.net.RequestFactory;
import com.baidu.taxicomponent.state.RecordableViewStatus;
import com.baidu.taxicomponent.state.StateHolder;
import com.baidu.taxicomponent.state.StateManager;
import com.baidu.taxicomponent.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@f(a = "com.baidu.baidumaps.MapsActivity")
public class TaxiPage extends TaxiBasePage {

  public static final String TAG = "TaxiPage";
  /**
   * 地图消息监听器
   */
  com.baidu.mapframework.common.mapview.b mapListener = new MapEventListener();

  /**
   * Starts true, so the first onViewCreated fetches unless StateManager can restore; that path
   * then sets it false, and later view creations reuse the NearbyInfo already stored in UserInfo.
   */
  private boolean needFetch = true;
  public static final int STATUS_NONE = 0;
  // 外部页面传递过来的参数key

  // 起点位置经纬度
  public static final String KEY_FROM_LAT = "taxi_from_where_loc_lat";
  public static final String KEY_FROM_LNG = "taxi_from_where_loc_lng";
  // 终点位置经纬度
  public static final String KEY_GO_LAT = "taxi_go_where_loc_lat";
  public static final String KEY_GO_LNG = "taxi_go_where_loc_lng";
  // 起点位置文字描述
  public static final String KEY_FROM_TEXT = "taxi_from_where_text";
  // 终点位置文字描述
  public static final String KEY_GO_TEXT = "taxi_go_where_text";

  private static final boolean DEBUG = false;

  private MapGLSurfaceView mapView;
  private MapController mapController;

  /**
   * 图层
   */
  SimpleMapLayout mapLayout;
  /**
   * 底图上的图层
   */
  private RelativeLayout rootLayout;
  private View uiContainer;

  // View status
  private RequestStatusView requestStatusView;
  private BookingStatusView bookingStatusView;
  private WaitingStatusView waitingStatusView;
  private RealtimeStatusView realtimeStatusView;
  /**
   * Rebuilt in setupViewStatus in a fixed order: request, booking, waiting, realtime.
   * switchUiStatus, saveViewState and restoreViewStatus all walk it in that order.
   */
  private ArrayList<TaxiViewStatus> viewStatusList = new ArrayList<TaxiViewStatus>();


  // Map Overlay, nullable
  // 默认单击时打开车辆气泡浮层
  com.baidu.components.platform.api.a.a nearbyOverlay;
  //行驶中显示司机位置
  com.baidu.platform.comapi.map.j dropOverlay;
  /**
   * Holds either the "my position" bubble or a driver tips bubble from moveToDriver, never both,
   * so clearMyPositionOverlay clears whichever of the two is shown.
   */
  private com.baidu.platform.comapi.map.j myPositionOverlay;

  /**
   * Last geo string drawn, compared in geoCallback so a reverse-geocode result that has not
   * changed does not rebuild the position bubble.
   */
  String currentGeoString;
  UserInfo userInfo = UserInfo.getInstance();

  /**
   * Set once by showDriverMarker after its first zoom and not reset anywhere in this class, so
   * later driver updates move only the marker and leave the zoom alone.
   */
  private boolean routeDrawn = false;

  /**
   * Static access to the context held by PageListener, for code that has no page instance.
   */
  public static Context getAppContext() {
    return PageListener.context;
  }

  /**
   * Receives the reverse-geocode result started in checkNetworkAndLoad and in MapEventListener,
   * stores both parts in UserInfo, then redraws the position bubble when needed.
   */
  private DataCallback<String> geoCallback = new DataCallback<String>() {

    @Override
    public void onSuccess(String data) {
      // Part 0 is the geo string and part 1 the nearby POI address; without part 1 the address
      // is a blank.
      String result[] = data.split(",");
      // For the data "Main Road,City Plaza", the geo string is "Main Road" and the POI address is
      // "City Plaza". For "Main Road" with no comma, the POI address becomes " ", which
      // createMyPositionBubble treats as no address.
      String geoString = result[0];
      UserInfo.getInstance().setGeoString(geoString);
      String surroundPoiAddres = result.length > 1 ? result[1] : " ";
      UserInfo.getInstance().setPoiAddress(surroundPoiAddres);

      // Redraws only when the geo string differs from the last one drawn. An empty geo string
      // still updates the field, but showMyPositionMarker returns early on it.
      if (currentGeoString == null || !currentGeoString.equals(geoString)) {
        currentGeoString = geoString;
        showMyPositionMarker();
      }
    }

    @Override
    public void onError(int errorCode) {
      // Do nothing
    }
  };
  /**
   * Handles the city list: a supported city starts the nearby-taxi and activity requests; an
   * unsupported city or a failed request shows a dialog whose button leaves the page.
   */
  DataCallback<CityList> cityCallback = new DataCallback<CityList>() {

    public void onSuccess(final CityList cityList) {

      ArrayList<String> cityIdList = cityList.getCityIdList();
      String cityId = userInfo.getCityId();
      // Both checks must pass: a null id list or a city id outside the list counts as an
      // unsupported city.
      if (cityIdList != null && cityList.containsCity(cityId)) {
        userInfo.setCityValid(true);
        userInfo.setCityIdList(cityIdList);
        // Sends the plain lng/lat values as strings, while checkNetworkAndLoad sends the BaiduMoc
        // values for the same request.
        String lng = "" + userInfo.getLng();
        String lat = "" + userInfo.getLat();
        requestTaxiInfo(lng, lat, cityId, new NearbyInfoHandler());
        String phone = userInfo.getPhone();
        requestActivityInfo(phone, cityId, new ActivityInfoHandler());
      } else {

        final TaxiDialog taxiDialog =
            new TaxiDialog(getActivity(), R.string.taxi_empty, R.string.taxi_service_error);
        taxiDialog.setOnButtonClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            taxiDialog.dismiss();
            exitPage();
          }
        });
        taxiDialog.show();
      }
    }

    @Override
    public void onError(int errorCode) {

      // A failed city list fetch gets the same dialog as an unsupported city, and its button also
      // leaves the page.
      final TaxiDialog taxiDialog =
          new TaxiDialog(getActivity(), R.string.taxi_empty, R.string.taxi_service_error);
      taxiDialog.setOnButtonClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          taxiDialog.dismiss();
          exitPage();
        }
      });
      taxiDialog.show();
    }

  };

  // Others
  TaxiProgressDialog progressDialog = null;
  /**
   * Filled from the fragment arguments after the first successful nearby-taxi response, and
   * cleared in onDestroyView.
   */
  private Bundle pendingArguments = null;
  /**
   * Set to true the first time location arguments forward the page to TextInputPage, and never
   * reset, so that forward happens at most once per page instance.
   */
  private boolean navigatedToInput = false;

  /**
   * Inflates the layout and hooks the map only while rootLayout is null, which holds on first
   * creation and after onDestroyView. Otherwise the cached layout is returned again.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // StateManager states are cleared each time the view is created, before onViewCreated asks
    // isRestorable.
    resetViewState();

    if (rootLayout == null) {
      rootLayout =
          (RelativeLayout) APIProxy.res().e(com.baidu.taxicomponent.R.layout.taxi_main);
      mapView = com.baidu.mapframework.common.mapview.l.a().b();
      mapLayout = (SimpleMapLayout) rootLayout.findViewById(R.id.taxi_map_layout);

      // With no map view the layout still returns, but no map listener or touch listener is set
      // and mapController stays null.
      if (mapView != null) {
        mapLayout.a(new MapEventListener());
        mapView.setOnTouchListener(mapTouchListener);
        mapController = mapView.b();
        mapController.c(true);
      }
    }
    uiContainer = rootLayout.findViewById(com.baidu.taxicomponent.R.id.taxi_uicontainer_relativelayout);
    // Keeps the status views' container above the map layout in the same root, so the map does not
    // cover it.
    uiContainer.bringToFront();
    return rootLayout;
  }

  private void resetViewState() {
    StateManager.getInstance().clearStates();
  }

  // Create view in this order, so views above get shown above.
  private void setupViewStatus() {
    // Setup first status view.
    if (requestStatusView == null) {
      // Each status view is made once per page instance and reused across view recreation.
      // attachTo runs every time because uiContainer belongs to the layout inflated in
      // onCreateView, which changes after onDestroyView. Attach order sets stacking: later views
      // draw above earlier ones.
      requestStatusView = new RequestStatusView(this);
    }
    requestStatusView.attachTo(uiContainer);
    if (bookingStatusView == null) {
      bookingStatusView = new BookingStatusView(this);
    }
    bookingStatusView.attachTo(uiContainer);
    if (waitingStatusView == null) {
      waitingStatusView = new WaitingStatusView(this);
    }
    waitingStatusView.attachTo(uiContainer);
    if (realtimeStatusView == null) {
      realtimeStatusView = new RealtimeStatusView(this);
    }
    realtimeStatusView.attachTo(uiContainer);

    // Clearing first stops a repeat call from adding the same views twice, which would make
    // switchUiStatus call onShow or onHide on one view more than once.
    viewStatusList.clear();
    viewStatusList.add(requestStatusView);
    viewStatusList.add(bookingStatusView);
    viewStatusList.add(waitingStatusView);
    viewStatusList.add(realtimeStatusView);

    // Statuses 4 and 16 go through their show methods so the waiting or realtime refresh starts.
    // Any other status, including 0 (STATUS_NONE), is applied directly.
    if (userInfo.getUiStatus() == 4) {
      showWaitingStatus();
    } else if (userInfo.getUiStatus() == 16) {
      showRealtimeStatus();
    } else {
      switchUiStatus(userInfo.getUiStatus());
    }
  }

  /**
   * Dialog buttons and failed loads call this to leave the page; it hands straight to the
   * navigator's d call.
   */
  public void exitPage() {
    APIProxy.navi().d();

  }

  public View getUiContainer() {
    return uiContainer;
  }

  public void setMapBound(com.baidu.platform.comapi.a.c mapBound) {
    APIProxy.map().b(mapBound);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // When the location query reports false, only the dialog appears. No location is read and
    // nothing loads, and the dialog button leaves the page.
    if (!com.baidu.mapframework.d.b.a().e()) {
      final TaxiDialog taxiDialog =
          new TaxiDialog(getActivity(), R.string.taxi_location_failed,
              com.baidu.taxicomponent.R.string.taxi_check_location_service);
      taxiDialog.setOnButtonClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          exitPage();
          taxiDialog.dismiss();
        }
      });
      taxiDialog.show();
      return;
    } else {
      updateMyLocation();
      UserInfo currentInfo = UserInfo.getInstance();
      // Because && binds tighter than ||, this means (stored NearbyInfo and no fetch needed) or
      // restorable state. A restorable StateManager takes this path even when no NearbyInfo is
      // stored.
      if (currentInfo.getNearbyInfo() != null && !getNeedFetch() || StateManager
          .getInstance().isRestorable()) {
        setupViewStatus();
        // In realtime status (16) the driver marker owns the map, so the nearby taxis are not
        // redrawn.
        if (userInfo.getUiStatus() != 16) {
          NearbyInfo nearbyInfo = userInfo.getNearbyInfo();
          if (nearbyInfo != null) {
            ArrayList<TaxiInfo> nearbyTaxiList = nearbyInfo.getTaxiList();
            drawNearbyTaxisWithClick(nearbyTaxiList);
            String phone = userInfo.getPhone();
            String cityID = userInfo.getCityId();
            requestActivityInfo(phone, cityID, new ActivityInfoHandler());
          }
        }
        showMyPositionMarker();
      } else {
        // Fresh-load path. The activity request is sent here whatever checkNetworkAndLoad did, and
        // needFetch is cleared so the next view creation can reuse the result.
        checkNetworkAndLoad();
        String phone = userInfo.getPhone();
        String cityID = userInfo.getCityId();
        requestActivityInfo(phone, cityID, new ActivityInfoHandler());
        setNeedFetch(false);
      }
    }
  }

  /**
   * Loads data only in request status (1). Any other status just builds the status views from what
   * UserInfo already holds.
   */
  public void checkNetworkAndLoad() {
    if (userInfo.getUiStatus() == 1) {
      Activity activity = getActivity();
      if (!NetworkUtil.isNetworkAvailable(activity)) {
        final TaxiDialog taxiDialog =
            new TaxiDialog(activity,
                com.baidu.taxicomponent.R.string.taxi_network_error,
                R.string.taxi_network_unavailable);
        taxiDialog.setOnButtonClickListener(new View.OnClickListener() {
          public void onClick(View v) {

            taxiDialog.dismiss();
            exitPage();
          }
        });
        taxiDialog.show();
      } else {
        // The reverse geocode and the nearby-taxi request both start here without waiting on each
        // other. geoCallback and NearbyInfoHandler each redraw the position bubble when they
        // finish.
        userInfo.reverseGeocode(userInfo.getBaiduMocLng(), userInfo.getBaiduMocLat(), geoCallback);
        String lng = "" + userInfo.getBaiduMocLng();
        String lat = "" + userInfo.getBaiduMocLat();
        String cityId = userInfo.getCityId();
        requestTaxiInfo(lng, lat, cityId, new NearbyInfoHandler());
      }
    } else {
      // Any status other than 1 skips the network check entirely.
      setupViewStatus();
    }
  }

  /**
   * Switches to status 1 even if the request view was never created. switchUiStatus then shows or
   * hides whichever views are in the list.
   */
  public void showRequestStatus() {
    if (requestStatusView != null) {
      requestStatusView.attachTo(uiContainer);
    }
    switchUiStatus(1);
  }

  public void showBookingStatus() {
    // Unlike showRequestStatus, the status changes only when the booking view exists.
    if (bookingStatusView != null) {
      bookingStatusView.attachTo(uiContainer);
      switchUiStatus(2);

    }

  }

  /**
   * Needs setupViewStatus to have run first, since waitingStatusView is used without a null check.
   */
  public void showWaitingStatus() {
    waitingStatusView.attachTo(uiContainer);
    waitingStatusView.startRefresh();
    switchUiStatus(4);

  }

  public void showRealtimeStatus() {
    // The waiting refresh is stopped before switching, so only the realtime view keeps polling
    // once status 16 is active.
    waitingStatusView.stopRefresh();
    switchUiStatus(16);
    DriverReply driverReply = UserInfo.getInstance().getDriverReply();
    realtimeStatusView.setDriverReply(driverReply);
    // A null DriverReply still reaches the view, but then no marker is placed and the map is not
    // moved; the realtime refresh starts either way.
    if (driverReply != null) {
      RealtimeTaxiInfo realtimeTaxiInfo = new RealtimeTaxiInfo();
      realtimeTaxiInfo.setLongitude(driverReply.getLongitude());
      realtimeTaxiInfo.setLatitude(driverReply.getLatitude());
      showDriverMarker(realtimeTaxiInfo);
      zoomToFitRoute(userInfo.getBaiduMocLat(), userInfo.getBaiduMocLng(),
          realtimeTaxiInfo.getLatitude(), realtimeTaxiInfo.getLongitude());
    }
    realtimeStatusView.startRefresh();
  }

  public void pauseRealtimeStatus() {
    if (realtimeStatusView != null) {
      realtimeStatusView.stopRefresh();
    }

  }


  /**
   * Shows every listed view whose flag is covered by uiStatus and hides the rest, then records the
   * status and, if StateManager allows, restores saved state into the last matching view.
   */
  private void switchUiStatus(int uiStatus) {

    TaxiViewStatus curViewStatus = null;
    for (int i = 0; i < viewStatusList.size(); i++) {

      TaxiViewStatus taxiViewStatus = viewStatusList.get(i);
      int viewStatus = taxiViewStatus.getStatusFlag();
      // Treats each flag as a bit mask. For uiStatus 4, a view with flag 4 passes (4 & 4 == 4) and
      // one with flag 2 fails (4 & 2 == 0). A view whose flag is 0 would pass for every status.
      // curViewStatus ends as the last match in list order.
      if ((uiStatus & viewStatus) == viewStatus) {
        taxiViewStatus.onShow();
        curViewStatus = taxiViewStatus;
      } else {
        taxiViewStatus.onHide();
      }
    }

    userInfo.setUiStatus(uiStatus);
    StateManager.getInstance().setUiStatus(uiStatus);
    // Restore states
    if (StateManager.getInstance().isRestorable()) {
      Log.w("test", "recover ui status " + uiStatus);
      // restoreStates runs before the current view is checked, and recordState is skipped when the
      // view already has that holder, so switching twice to the same status does not record it
      // twice.
      StateManager.getInstance().restoreStates();
      if (curViewStatus != null && curViewStatus instanceof RecordableViewStatus) {
        RecordableViewStatus needRecordViewStatus = (RecordableViewStatus) curViewStatus;
        StateHolder<?> stateHolder = (StateHolder<?>) StateManager.getInstance().getStateHolder(uiStatus);
        if (stateHolder == null) {
          Log.w("test", "stateHolder == null");
        } else {
          if (!needRecordViewStatus.hasState(stateHolder)) {
            needRecordViewStatus.recordState(stateHolder);
          }
        }
      }
    } else {
      Log.w("test", "not recover ui status: " + uiStatus);
    }

  }

  /**
   * The location with a null argument fills lng/lat, and the one with a$a.a fills the BaiduMoc
   * fields. The map is centred on the second.
   */
  public void updateMyLocation() {
    // The first query (null argument) supplies the plain lng/lat: its b field goes to the
    // longitude setter and its a field to the latitude setter.
    b$b externalLocData = com.baidu.mapframework.d.b.a().a(null);
    userInfo.setLng(externalLocData.b);
    userInfo.setLat(externalLocData.a);

    b$b internalLocData = com.baidu.mapframework.d.b.a().a(a$a.a);
    userInfo.setBaiduMocLng(internalLocData.b);
    userInfo.setBaiduMocLat(internalLocData.a);
    userInfo.setLocationReady(true);

    // Takes the current map status, sets d and e from the second location query, and moves the map
    // to it.
    y st = APIProxy.map().d();
    st.d = (int) internalLocData.b;
    st.e = (int) internalLocData.a;

    // An st.a below 14, such as 11, is raised to 14; values of 14 or more are kept.
    if (st.a < 14) {
      st.a = 14f;
    }

    moveMapStatus(st);
  }

  /**
   * Posting onto rootLayout runs the move on the UI thread after pending layout work. When the
   * layout is already gone nothing is posted.
   */
  private void moveMapStatus(final y st) {
    if (rootLayout != null) {
      rootLayout.post(new Runnable() {

        public void run() {
          APIProxy.map().a(st, 300);
        }
      });
    }
  }

  /**
   * Places the driver marker from coordinates already in BaiduMoc integer units, which are cast
   * and not scaled. It also removes the position bubble, so the driver marker stands alone on the
   * map.
   */
  public void showDriverMarker(RealtimeTaxiInfo realtimeTaxiInfo) {
    if (realtimeTaxiInfo != null) {
      // The previous nearby and drop overlays are passed to the map's b call before dropOverlay is
      // replaced with a new overlay built from the taxi drawable.
      APIProxy.map().b(nearbyOverlay);
      APIProxy.map().b(dropOverlay);
      Drawable taxiDropDarDrawable = getResources().getDrawable(R.drawable.taxi_drop_shape);
      dropOverlay = APIProxy.map().a(taxiDropDarDrawable);
      double baiduMocLng = realtimeTaxiInfo.getLongitude();
      double baiduMocLat = realtimeTaxiInfo.getLatitude();
      com.baidu.platform.comapi.a.b geoPoint =
          new com.baidu.platform.comapi.a.b((int) baiduMocLat, (int) baiduMocLng);
      I overlayItem = new I(geoPoint, "", "");
      overlayItem.a(I.a.b);
      dropOverlay.a(overlayItem);
      APIProxy.map().a(dropOverlay);
      clearMyPositionOverlay();
      // Only the first call zooms to fit both points; routeDrawn keeps later calls from changing
      // the zoom.
      if (!routeDrawn) {
        zoomToFitRoute(userInfo.getBaiduMocLat(), userInfo.getBaiduMocLng(),
            realtimeTaxiInfo.getLatitude(), realtimeTaxiInfo.getLongitude());
        routeDrawn = true;
      }

    }
  }

  /**
   * Unlike showDriverMarker, this takes degrees and scales them by 1E06 into integer units, and
   * fits the view using the plain lat/lng and the screen size.
   */
  public void showPickupMarker(RealtimeTaxiInfo realtimeTaxiInfo) {
    if (realtimeTaxiInfo != null) {
      APIProxy.map().b(nearbyOverlay);
      APIProxy.map().b(dropOverlay);
      Drawable taxiDropDarDrawable = getResources().getDrawable(R.drawable.taxi_drop_shape);
      dropOverlay = APIProxy.map().a(taxiDropDarDrawable);

      // For example, a longitude of 116.404 becomes 116404000 before the cast to int.
      double lng = realtimeTaxiInfo.getLongitude() * 1E06;
      double lat = realtimeTaxiInfo.getLatitude() * 1E06;
      com.baidu.platform.comapi.a.b geoPoint = new com.baidu.platform.comapi.a.b((int) (lat), (int) (lng));
      I overlayItem = new I(geoPoint, "", "");
      overlayItem.a(I.a.a);
      dropOverlay.a(overlayItem);
      APIProxy.map().a(dropOverlay);
      // Passes degrees; zoomToFitRouteWithDisplay scales them itself.
      zoomToFitRouteWithDisplay(userInfo.getLat(), userInfo.getLng(),
          realtimeTaxiInfo.getLatitude(), realtimeTaxiInfo.getLongitude());

    }
  }

  /**
   * Expects both points already in integer map units, since the values are only cast. It builds a
   * bound from the two points, sets a zoom level from it, then recentres one second later.
   */
  public void zoomToFitRoute(double lat1, double lon1, double lat2, double lon2) {
    com.baidu.platform.comapi.a.c mapBound = new com.baidu.platform.comapi.a.c();
    com.baidu.platform.comapi.a.b geoPoint1 =
        new com.baidu.platform.comapi.a.b((int) (lat1), (int) (lon1));
    com.baidu.platform.comapi.a.b geoPoint2 =
        new com.baidu.platform.comapi.a.b((int) (lat2), (int) (lon2));

    // Each axis puts the smaller value in corner a and the larger in corner b. If geoPoint1.b() is
    // 5 and geoPoint2.b() is 3, mapBound.a.a gets 3 and mapBound.b.a gets 5.
    if (geoPoint1.b() < geoPoint2.b()) {
      mapBound.a.a = geoPoint1.b();
      mapBound.b.a = geoPoint2.b();
    } else {
      mapBound.a.a = geoPoint2.b();
      mapBound.b.a = geoPoint1.b();
    }

    if (geoPoint1.a() < geoPoint2.a()) {
      mapBound.a.b = geoPoint1.a();
      mapBound.b.b = geoPoint2.a();
    } else {
      mapBound.a.b = geoPoint2.a();
      mapBound.b.b = geoPoint1.a();
    }
    // adjust target zoom level within bounds.

    {
      // Levels above 14 are lowered by one before the int cast, which leaves some margin: 16.4
      // becomes 15, 14.5 becomes 13, and 14.0 stays 14.
      float level = APIProxy.map().b(mapBound);
      if (level > 14) {
        level -= 1;
      }
      APIProxy.map().a((int) level);
    }

    // The recentre is posted with a delay, so it runs after the zoom call above.
    animateToCenter(lat1, lon1, lat2, lon2);
  }

  // Coordinates are given in degrees.
  public void zoomToFitRouteWithDisplay(double lat1, double lon1, double lat2, double lon2) {
    com.baidu.platform.comapi.a.c mapBound = new com.baidu.platform.comapi.a.c();
    // Scales degrees by 1000000 and truncates, so 39.9151234 becomes 39915123.
    com.baidu.platform.comapi.a.b geoPoint1 = new com.baidu.platform.comapi.a.b((int) (lat1 * 1000000),
        (int) (lon1 * 1000000));
    com.baidu.platform.comapi.a.b geoPoint2 = new com.baidu.platform.comapi.a.b((int) (lat2 * 1000000),
        (int) (lon2 * 1000000));

    if (geoPoint1.b() < geoPoint2.b()) {
      mapBound.a.a = geoPoint1.b();
      mapBound.b.a = geoPoint2.b();
    } else {
      mapBound.a.a = geoPoint2.b();
      mapBound.b.a = geoPoint1.b();
    }

    if (geoPoint1.a() < geoPoint2.a()) {
      mapBound.a.b = geoPoint1.a();
      mapBound.b.b = geoPoint2.a();
    } else {
      mapBound.a.b = geoPoint2.a();
      mapBound.b.b = geoPoint1.a();
    }
    // adjust target zoom level within bounds.
    WindowManager windowManager = getActivity().getWindowManager();
    Display display = windowManager.getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);
    int height = outMetrics.heightPixels;
    int width = outMetrics.widthPixels;
    // Fits the bound to the full screen width but only 80% of its height, for example 1536 of 1920
    // pixels, leaving room for the status views over the map.
    float level = APIProxy.map().a(mapBound, width, (int) (height * 0.8));

    // adjust zoom level.
    APIProxy.map().a((int) level);
    // Unlike zoomToFitRoute, the level is used without the above-14 reduction and the centre goes
    // through toBaiduMocPoint.
    animateToDriver(lat1, lon1, lat2, lon2);
  }

  /**
   * Converts a bd09ll degree pair to map units. Narrowing to float keeps about seven significant
   * digits, so a degree value loses precision before conversion.
   */
  public com.baidu.platform.comapi.a.d toBaiduMocPoint(double longitude, double latitude) {
    return com.baidu.platform.comapi.f.b.a().a((float) longitude, (float) latitude, "bd09ll");
  }

  public void animateToCenter(final double lat1, final double lng1, final double lat2,
      final double lng2) {
    if (rootLayout != null) {
      // Runs one second later on the UI thread and only if the layout still exists when posted.
      // The centre is the plain average of the two points: longitudes 116300000 and 116400000 give
      // 116350000.
      rootLayout.postDelayed(new Runnable() {

        public void run() {
          y st = APIProxy.map().d();
          double longitude = (lng1 + lng2) / 2.0;
          double latitude = (lat1 + lat2) / 2.0;
          st.d = (int) longitude;
          st.e = (int) latitude;
          APIProxy.map().a(st, 300);
        }
      }, 1000);
    }

  }

  /**
   * Expects degrees. The midpoint is converted through toBaiduMocPoint before the map is moved,
   * one second after posting.
   */
  public void animateToDriver(final double lat1, final double lng1, final double lat2,
      final double lng2) {
    if (rootLayout != null) {
      rootLayout.postDelayed(new Runnable() {

        public void run() {
          y st = APIProxy.map().d();
          st.d = (int) userInfo.getBaiduMocLng();
          st.e = (int) userInfo.getBaiduMocLat();

          double longitude = (lng1 + lng2) / 2.0;
          double latitude = (lat1 + lat2) / 2.0;
          com.baidu.platform.comapi.a.d baiduMocLoc =
              toBaiduMocPoint(longitude, latitude);
          st.d = baiduMocLoc.a;
          st.e = baiduMocLoc.b;
          APIProxy.map().a(st, 300);
        }
      }, 1000);
    }
  }

  public void onRouteStart(double aLat, double aLon, double bLat, double bLon) {

  }


  public void onRouteEnd(double aLat, double aLon, double bLat, double bLon) {

  }

  /**
   * Each call dismisses any open progress dialog first, so the new, non-cancelable dialog replaces
   * it; dismissProgress or NearbyInfoHandler.onStart closes it.
   */
  public void showProgress(int strId) {
    dismissProgress();
    if (progressDialog == null) {
      TaxiProgressDialog dialog = new TaxiProgressDialog(getActivity());
      progressDialog = dialog;
      String message = APIProxy.res().a(strId);
      dialog.setMessage(message);
      dialog.setCancelable(false);
      dialog.show();
    }

  }

  /**
   * Cancels the dialog and nulls the field, so a second call does nothing.
   */
  public void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.cancel();
      progressDialog = null;
    }
  }

  /**
   * Sends the city list request to cityCallback and returns the client's send result.
   */
  private boolean requestCityList() {
    return HttpClient.getInstance().fetchCityList(cityCallback);
  }

  /**
   * The loading dialog appears only when the client reports the request as sent; a false return
   * leaves the screen without a spinner.
   */
  private boolean requestTaxiInfo(String lng, String lat, String cityId,
      JsonResponseHandler jsonHttpResponseHandler) {
    RequestParams requestParams = RequestFactory.createTaxiParams(lng, lat, cityId);
    String url = ApiUrls.getTaxiUrl();
    boolean requestSuccess =
        HttpClient.getInstance().send(url, requestParams,
            jsonHttpResponseHandler);
    if (requestSuccess) {
      showProgress(R.string.taxi_loading_taxiinfo);
    }
    return requestSuccess;
  }

  /**
   * The screen width in pixels is sent with the phone and city id; no progress dialog is shown for
   * this request.
   */
  private boolean requestActivityInfo(String phone, String cityID,
      JsonResponseHandler jsonHttpResponseHandler) {
    DisplayMetrics dm = getResources().getDisplayMetrics();
    int screenWidth = dm.widthPixels;
    RequestParams requestParams =
        RequestFactory.createActivityParams(phone, cityID, screenWidth);
    String url = ApiUrls.getActivityUrl();
    boolean requestSuccess =
        HttpClient.getInstance().send(url, requestParams,
            jsonHttpResponseHandler);
    return requestSuccess;
  }

  /**
   * A dialog whose button leaves the page; used for any malformed or failed nearby-taxi response.
   */
  private void showServerError() {
    final TaxiDialog taxiDialog =
        new TaxiDialog(getActivity(), R.string.taxi_server_error,
            R.string.taxi_third_server_error);
    taxiDialog.setOnButtonClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        exitPage();
        taxiDialog.dismiss();
      }
    });
    taxiDialog.show();

  }

  private void showErrorDialog(String info) {
    // Without an activity no dialog can be built, so the message goes to the res() a call and the
    // page exits at once.
    if (getActivity() == null) {
      APIProxy.res().a(info);
      exitPage();
      return;
    }

    String title = getActivity().getString(R.string.taxi_server_error);
    final TaxiDialog taxiDialog = new TaxiDialog(getActivity(), title, info);
    taxiDialog.setOnButtonClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        exitPage();
        taxiDialog.dismiss();
      }
    });
    taxiDialog.show();
  }

  /**
   * Only the four coordinate keys are checked; the two text keys may be missing. A null bundle
   * returns false.
   */
  public static boolean hasLocationArguments(Bundle argumentsBundle) {
    if (argumentsBundle != null && argumentsBundle.containsKey(KEY_FROM_LAT)
        && argumentsBundle.containsKey(KEY_FROM_LNG)
        && argumentsBundle.containsKey(KEY_GO_LAT)
        && argumentsBundle.containsKey(KEY_GO_LNG)) {

      return true;
    }
    return false;
  }


  /**
   * Takes degrees and scales them by 1E06, unlike drawNearbyTaxisWithClick, which uses the values
   * as given. Items here have no click handling. An empty or null list leaves the existing
   * overlays untouched.
   */
  private void drawNearbyTaxis(ArrayList<TaxiInfo> nearbyTaxiList) {
    if (nearbyTaxiList == null || nearbyTaxiList.size() == 0) {
      return;
    }

    // Remove nearby overlay if exists.
    if (nearbyOverlay != null) {
      nearbyOverlay.j();
    }

    if (dropOverlay != null) {
      dropOverlay.j();
    }

    APIProxy.map().b(nearbyOverlay);
    APIProxy.map().b(dropOverlay);
    Drawable taxiDropDarDrawable = getResources().getDrawable(R.drawable.taxi_drop_shape);
    nearbyOverlay = (APIProxy.map().b(taxiDropDarDrawable));

    for (int i = 0; i < nearbyTaxiList.size(); i++) {

      TaxiInfo taxiInfo = nearbyTaxiList.get(i);

      double lng = taxiInfo.getLongitude() * 1E06;
      double lat = taxiInfo.getLatitude() * 1E06;
      com.baidu.platform.comapi.a.b geoPoint = new com.baidu.platform.comapi.a.b((int) (lat), (int) (lng));
      I overlayItem = new I(geoPoint, "", "");
      overlayItem.a(I.a.a);
      nearbyOverlay.a(overlayItem);
    }

    APIProxy.map().a(nearbyOverlay);

  }

  /**
   * Redraws all nearby taxis as one overlay whose items open a driver tips bubble when tapped. An
   * empty or null list returns early and leaves any earlier markers in place.
   */
  private void drawNearbyTaxisWithClick(ArrayList<TaxiInfo> nearbyTaxiList) {
    if (nearbyTaxiList == null || nearbyTaxiList.size() == 0) {
      return;
    }

    // Remove nearby overlay if exists.
    if (nearbyOverlay != null) {
      nearbyOverlay.j();
    }

    if (dropOverlay != null) {
      dropOverlay.j();
    }

    APIProxy.map().b(nearbyOverlay);
    APIProxy.map().b(dropOverlay);
    Drawable taxiDropDarDrawable = getResources().getDrawable(R.drawable.taxi_drop_shape);
    nearbyOverlay = APIProxy.map().b(taxiDropDarDrawable);

    for (int i = 0; i < nearbyTaxiList.size(); i++) {

      TaxiInfo taxiInfo = nearbyTaxiList.get(i);

      // Coordinates are used as stored and only cast, so TaxiInfo values here must already be in
      // integer map units.
      double lng = taxiInfo.getLongitude();
      double lat = taxiInfo.getLatitude();
      com.baidu.platform.comapi.a.b geoPoint = new com.baidu.platform.comapi.a.b((int) (lat), (int) (lng));
      // Each item gets its list position as a string and its TaxiInfo, in the same order as the
      // list passed in.
      com.baidu.components.platform.api.a.b overlayItem =
          new com.baidu.components.platform.api.a.b(geoPoint, i + " title", "");
      overlayItem.a(i + "");
      overlayItem.a(taxiInfo);
      overlayItem.a(I.a.b);
      nearbyOverlay.a(overlayItem);
    }

    APIProxy.map().a(nearbyOverlay);
    // The listener is set after the overlay is handed to the map, and lives as long as this
    // overlay object.
    nearbyOverlay.a(new com.baidu.components.platform.api.a.a$a() {

      @Override
      public void a(int index, com.baidu.components.platform.api.a.b item, String token) {
        Log.i("test", "token");
        // The cast assumes item.b() returns a TaxiInfo; any other object throws
        // ClassCastException. The callback index is then used as a position in UserInfo's stored
        // taxi list.
        TaxiInfo taxiInfo = (TaxiInfo) item.b();
        moveToDriver(taxiInfo, index);
      }
    });

  }

  private void onViewCleanup() {

  }

  /**
   * After clearing, the field is null, which MapEventListener reads as "no bubble shown", so the
   * next position click draws it again.
   */
  private void clearMyPositionOverlay() {
    if (myPositionOverlay != null) {
      myPositionOverlay.j();
      APIProxy.map().b(myPositionOverlay);
      myPositionOverlay = null;
    }
  }

  /**
   * Like showMyPositionMarker but places the bubble from the plain lat/lng scaled by 1000000
   * instead of the BaiduMoc values.
   */
  private void showGeoPositionMarker() {
    String addressForGeo = UserInfo.getInstance().getGeoString();
    if (addressForGeo == null || addressForGeo.length() == 0) {
      return;
    }

    double mLat1 = UserInfo.getInstance().getLat();
    double mLon1 = UserInfo.getInstance().getLng();
    com.baidu.platform.comapi.a.b pointMyPosition = new com.baidu.platform.comapi.a.b((int) (mLat1 * 1000000),
        (int) (mLon1 * 1000000));

    Drawable markMyPosition = createMyPositionBubble();
    I itemMyPosition = new I(pointMyPosition, "", "");
    itemMyPosition.a(I.a.a);
    itemMyPosition.a(markMyPosition);

    if (myPositionOverlay != null) {
      myPositionOverlay.j();
    }
    APIProxy.map().b(myPositionOverlay);

    myPositionOverlay = APIProxy.map().a(markMyPosition);
    myPositionOverlay.a(itemMyPosition);
    APIProxy.map().a(myPositionOverlay);
  }


  // Private methods
  private void showMyPositionMarker() {
    // Needs a non-empty geo string, since the bubble shows it, and an attached activity. Without
    // them the call does nothing and the old bubble stays.
    String geoString = UserInfo.getInstance().getGeoString();
    if (geoString == null || geoString.length() == 0
        || getActivity() == null) {
      return;
    }

    // BaiduMoc values are already in integer map units, so they are only cast.
    double baiduMocLat = UserInfo.getInstance().getBaiduMocLat();
    double baiduMocLng = UserInfo.getInstance().getBaiduMocLng();
    com.baidu.platform.comapi.a.b pointMyPosition = new com.baidu.platform.comapi.a.b((int) baiduMocLat,
        (int) baiduMocLng);

    Drawable markMyPosition = createMyPositionBubble();
    I itemMyPosition = new I(pointMyPosition, "", "");
    itemMyPosition.a(I.a.b);
    itemMyPosition.a(markMyPosition);

    // The old bubble or driver tips overlay is handed to the map's b call before the field is
    // replaced.
    if (myPositionOverlay != null) {
      myPositionOverlay.j();
    }

    APIProxy.map().b(myPositionOverlay);

    myPositionOverlay = APIProxy.map().a(markMyPosition);
    myPositionOverlay.a(itemMyPosition);
    APIProxy.map().a(myPositionOverlay);
  }

  /**
   * 地图上的触摸监听器，点击或拖动地图时清除我的位置气泡
   */
  private View.OnTouchListener mapTouchListener = new View.OnTouchListener() {

    // Movement of up to 5 pixels on either axis counts as a tap, not a drag.
    private static final float TOUCH_SLOP = 5;

    private float downX;
    private float downY;

    public boolean onTouch(View v, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // Truncated to whole pixels, so a touch at 120.7 is stored as 120.0.
          downX = (int) event.getX();
          downY = (int) event.getY();
          break;

        // Release clears the bubble unconditionally, then falls through into the drag check below,
        // which can only clear it again.
        case MotionEvent.ACTION_UP:
          clearMyPositionOverlay();
        case MotionEvent.ACTION_MOVE:
          if (Math.abs(downX - event.getX()) > TOUCH_SLOP ||
              Math.abs(downY - event.getY()) > TOUCH_SLOP) {
            clearMyPositionOverlay();

          }
          break;
      }
      // Returning false leaves the event unconsumed, so the map view still pans and zooms as
      // usual.
      return false;
    }

  };

  public boolean getNeedFetch() {
    return needFetch;
  }

  public void setNeedFetch(boolean need) {
    this.needFetch = need;
  }

  /**
   * Unlike switchUiStatus, this needs an exact flag match, and only the first matching view
   * handles null arguments. With no match, or an empty list, it returns false.
   */
  public boolean restoreViewStatus() {

    for (int i = 0; i < viewStatusList.size(); i++) {

      TaxiViewStatus taxiViewStatus = viewStatusList.get(i);
      int viewStatus = taxiViewStatus.getStatusFlag();
      UserInfo currentInfo = UserInfo.getInstance();
      if (viewStatus == currentInfo.getUiStatus()) {
        return taxiViewStatus.handleArguments(null);
      }
    }
    return false;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  public Bundle getFragmentArguments() {
    return super.getArguments();
  }

  @Override
  public void onResume() {
    super.onResume();
    resumeViewStatuses();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Views are paused before the shown view's state is saved.
    pauseViewStatuses();
    saveViewState();
  }

  // Remember the state of the currently shown status view.
  private void saveViewState() {
    // Picks the first view whose flag is covered by the status, while switchUiStatus keeps the
    // last match. Only a RecordableViewStatus is saved.
    int uiStatus = userInfo.getUiStatus();
    TaxiViewStatus curViewStatus = null;
    for (int i = 0; i < viewStatusList.size(); i++) {
      TaxiViewStatus taxiViewStatus = viewStatusList.get(i);
      int viewStatus = taxiViewStatus.getStatusFlag();
      if ((uiStatus & viewStatus) == viewStatus) {
        curViewStatus = taxiViewStatus;
        break;
      }
    }
    if (curViewStatus != null && curViewStatus instanceof RecordableViewStatus) {
      StateManager.getInstance().saveViewStatus((RecordableViewStatus) curViewStatus);
    }
  }

  /**
   * Every status view gets onPagePause, shown or not.
   */
  private void pauseViewStatuses() {
    if (viewStatusList != null) {
      for (int i = 0; i < viewStatusList.size(); i++) {
        TaxiViewStatus taxiUIStatus = viewStatusList.get(i);
        taxiUIStatus.onPagePause();
      }
    }
  }

  /**
   * Every status view gets onPageResume, so each view decides for itself whether to restart work.
   */
  private void resumeViewStatuses() {
    if (viewStatusList != null) {
      for (int i = 0; i < viewStatusList.size(); i++) {
        TaxiViewStatus taxiUIStatus = viewStatusList.get(i);
        taxiUIStatus.onPageResume();
      }
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (nearbyOverlay != null) {
      nearbyOverlay.j();
    }
    if (dropOverlay != null) {
      dropOverlay.j();
    }
    if (myPositionOverlay != null) {
      myPositionOverlay.j();
    }
    // The three overlays are handed to the map's b call even when null, after each non-null one
    // has had j() called.
    APIProxy.map().b(nearbyOverlay);
    APIProxy.map().b(dropOverlay);
    APIProxy.map().b(myPositionOverlay);
    if (mapView != null) {
      mapView.setOnTouchListener(null);
    }
    if (mapLayout != null) {
      mapLayout = null;
    }
    // Nulling rootLayout makes the next onCreateView inflate and hook the map again. It also stops
    // later posted map moves and makes late HTTP callbacks skip their UI work.
    rootLayout = null;
    nearbyOverlay = null;
    dropOverlay = null;
    myPositionOverlay = null;
    dismissProgress();
    // navigatedToInput is kept, so a recreated view does not forward to TextInputPage again.
    pendingArguments = null;
  }

  // Renders the "my position" bubble view into a drawable.
  private Drawable createMyPositionBubble() {
    View view = APIProxy.res().c().inflate(R.layout.taxi_bubbleview, null);
    TextView textView = (TextView) view.findViewById(R.id.taxi_bubble_textview);
    textView.setText(UserInfo.getInstance().getGeoString());
    TextView reverseGeoTextView = (TextView) view.findViewById(R.id.taxi_reverse_address_textview);
    String poiAddress = UserInfo.getInstance().getPoiAddress();
    // The POI line is hidden when the address is null, the single blank that geoCallback stores
    // when there is no second part, or contains "null".
    if (poiAddress != null && !poiAddress.equals(" ") && !poiAddress.contains("null")) {
      reverseGeoTextView.setText("在" + UserInfo.getInstance().getPoiAddress() + "附近");
    } else {
      reverseGeoTextView.setVisibility(View.GONE);
    }
    view.setDrawingCacheEnabled(true);
    // A spec made from 0 and 0 means unspecified size, so the view takes its natural size before
    // being laid out and cached as a bitmap.
    view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    view.buildDrawingCache();
    Bitmap bitmap = view.getDrawingCache();
    if (bitmap != null) {
      Log.i("TaxiPage", "success");
    } else {
      Log.e("TaxiPage", "failure");
    }
    // If the drawing cache failed, the drawable wraps a null bitmap; it is still returned.
    BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
    return bitmapDrawable;
  }

  // Renders the driver tips bubble of the taxi at the given index into a drawable.
  private Drawable createDriverTipsBubble(int index) {
    // Stays null when UserInfo, its NearbyInfo or the taxi list is missing; callers get a null
    // drawable then.
    BitmapDrawable drawable = null;
    View view = APIProxy.res().c().inflate(R.layout.taxi_drivetips_bubbleview, null);
    UserInfo currentInfo = UserInfo.getInstance();
    if (currentInfo == null) {
      Log.e("TaxiPage", "not have userInfo");
    } else {
      Log.i("TaxiPage", "have userInfo");
      NearbyInfo nearbyInfo = currentInfo.getNearbyInfo();
      if (nearbyInfo == null) {
        Log.e("TaxiPage", "not have nearbyInfo");
      } else {
        Log.i("TaxiPage", "have nearbyInfo");
        ArrayList<TaxiInfo> taxiInfoList = nearbyInfo.getTaxiList();
        if (taxiInfoList == null) {
          Log.e("TaxiPage", "not have taxilist");
        } else {
          Log.i("TaxiPage", "have taxilist");
          TextView driverNameTextView = (TextView) view.findViewById(R.id.taxi_driver_name);
          // The index must be inside the stored taxi list, or get throws
          // IndexOutOfBoundsException; drawNearbyTaxisWithClick keeps the positions in line by
          // drawing from that same list.
          driverNameTextView.setText(
              UserInfo.getInstance().getNearbyInfo().getTaxiList().get(index).getDriverName());
          TextView driverLicensePlateTextView =
              (TextView) view.findViewById(R.id.taxi_driver_license_plate);
          driverLicensePlateTextView.setText(
              UserInfo.getInstance().getNearbyInfo().getTaxiList().get(index).getCompany() + " "
                  + UserInfo.getInstance().getNearbyInfo().getTaxiList().get(index).getPlateNumber());
          view.setDrawingCacheEnabled(true);
          view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
          view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
          view.buildDrawingCache();
          Bitmap bitmap = view.getDrawingCache();
          if (bitmap != null) {
            Log.i("TaxiPage", "success");
          } else {
            Log.e("TaxiPage", "failure");
          }
          drawable = new BitmapDrawable(bitmap);
        }
      }
    }
    return drawable;
  }

  /**
   * Shows the tapped taxi's driver tips in the overlay slot used by the position bubble, then
   * centres the map on that taxi. It needs a geo string and an activity, just as the position
   * bubble does.
   */
  private void moveToDriver(TaxiInfo taxiInfo, int index) {
    String geoString = UserInfo.getInstance().getGeoString();
    if (geoString == null || geoString.length() == 0
        || getActivity() == null) {
      return;
    }

    // Taxi coordinates are treated as integer map units and only cast.
    final double baiduMocLat = taxiInfo.getLatitude();
    final double baiduMocLng = taxiInfo.getLongitude();
    com.baidu.platform.comapi.a.b pointMyPosition = new com.baidu.platform.comapi.a.b((int) baiduMocLat,
        (int) baiduMocLng);

    Drawable markMyPosition = createDriverTipsBubble(index);
    I itemMyPosition = new I(pointMyPosition, "", "");
    itemMyPosition.a(I.a.b);
    itemMyPosition.a(markMyPosition);

    if (myPositionOverlay != null) {
      myPositionOverlay.j();
    }

    APIProxy.map().b(myPositionOverlay);

    myPositionOverlay = APIProxy.map().a(markMyPosition);
    myPositionOverlay.a(itemMyPosition);
    APIProxy.map().a(myPositionOverlay);

    if (rootLayout != null) {
      // The map move goes through two posts: this runnable, then moveMapStatus, which posts again,
      // so it runs after the overlay change.
      rootLayout.post(new Runnable() {

        public void run() {
          y st = APIProxy.map().d();
          st.d = (int) baiduMocLng;
          st.e = (int) baiduMocLat;
          moveMapStatus(st);
        }
      });
    }
  }

  /**
   * Registered on the map layout in onCreateView. Most callbacks are empty; the c callback toggles
   * the position bubble and d resets the map view.
   */
  class MapEventListener extends com.baidu.mapframework.common.mapview.b {

    public void a(int zoomLevel, int rotate) {
    }

    public void a(String str) {
    }

    public void c(List<w> obj) {
    }

    public void b(int level) {
    }

    /**
     * Passed on to the superclass unchanged.
     */
    public void a(int double1, com.baidu.platform.comapi.a.b point, int double2) {
      super.a(double1, point, double2);
    }

    public void b(List<w> obj) {
    }

    public void d(List<com.baidu.platform.comapi.map.k> obj) {
    }

    public void e(List<w> obj) {
    }

    public void a(com.baidu.platform.comapi.a.b gp) {
    }

    public void j() {

    }

    @Override
    public void a(w mapObj) {

    }

    @Override
    protected void c(w mapObj) {
      Log.d("TaxiPage", "---------------------onMyPositionClick---------------------");
      // Returns early when the inherited c is null.
      if (c == null) {
        return;
      }

      // Acts as a toggle. With no bubble shown, it re-reads both locations, starts a reverse
      // geocode and draws the bubble; otherwise it clears it.
      if (myPositionOverlay == null) {
        if (!com.baidu.mapframework.d.b.a().e()) {
          APIProxy.res().a("定位失败, 请检查定位服务");
        } else {
          b$b externalLocData =
              com.baidu.mapframework.d.b.a().a(null);
          userInfo.setLng(externalLocData.b);
          userInfo.setLat(externalLocData.a);

          b$b internalLocData =
              com.baidu.mapframework.d.b.a().a(a$a.a);
          userInfo.setBaiduMocLng(internalLocData.b);
          userInfo.setBaiduMocLat(internalLocData.a);
          userInfo.setLocationReady(true);
          userInfo.reverseGeocode(userInfo.getBaiduMocLng(), userInfo.getBaiduMocLat(),
              geoCallback);
          // Draws at once with the geo string held now; geoCallback redraws later if the new
          // geocode gives a different string.
          showMyPositionMarker();
        }
      } else {
        // Clear currently shown location overlay.
        clearMyPositionOverlay();
      }

    }

    @Override
    protected void d(w mapObj) {
      // When the map mode is k.b.c it is set to k.b.b first. Then st.c and st.b are zeroed on
      // d.u()'s status and applied with a 300 value through the inherited c.
      com.baidu.mapframework.common.mapview.k.b mapMode = com.baidu.mapframework.common.mapview.k.a().e();
      if (mapMode == com.baidu.mapframework.common.mapview.k.b.c) {
        com.baidu.mapframework.common.mapview.k.a().a(com.baidu.mapframework.common.mapview.k.b.b);
      }
      y st = d.u();
      st.c = 0;
      st.b = 0;
      if (c != null) {
        c.a(st, 300);
      }
    }

    @Override
    protected void e(w mapObj) {

    }

    @Override
    protected void f(w mapObj) {

    }

    @Override
    protected void g(w mapObj) {

    }

  }


  class ActivityInfoHandler extends JsonResponseHandler {

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      super.onSuccess(statusCode, headers, response);
      ActivityInfo activityInfo = ActivityInfo.parse(response);
      userInfo.setActivityInfo(activityInfo);
      // The response may arrive after the view is gone, so the tip is touched only while an
      // activity and layout exist; the parsed info is stored either way.
      if (getActivity() != null && rootLayout != null) {
        TextView settingTipTextView =
            (TextView) rootLayout.findViewById(R.id.taxi_setting_tip_textview);
        // The tip is shown only with non-empty setting text; a null info or empty text hides it.
        if (activityInfo != null) {
          String settingText = activityInfo.getSettingText();
          if (settingText != null && settingText.length() != 0) {
            settingTipTextView.setText(settingText);
            settingTipTextView.setVisibility(View.VISIBLE);
          } else {
            settingTipTextView.setVisibility(View.GONE);
          }
        } else {
          settingTipTextView.setVisibility(View.GONE);
        }
      }
    }

    @Override
    public void onFailure(Throwable error, JSONObject errorResponse) {
      super.onFailure(error, errorResponse);
    }

    @Override
    public void onFailure(Throwable error, JSONArray errorResponse) {
      super.onFailure(error, errorResponse);
    }

  }


  /**
   * Parses the nearby-taxi response. Errors become a dialog that leaves the page, and success is
   * handed to its own onSuccess(NearbyInfo).
   */
  class NearbyInfoHandler extends JsonResponseHandler implements DataCallback<NearbyInfo> {

    @Override
    public void onStart() {
      // Closes the loading dialog that requestTaxiInfo opened before the base start handling runs.
      dismissProgress();
      super.onStart();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

      super.onSuccess(statusCode, headers, response);

      // A response with no parsable error block counts as a server error; error code 0 means
      // success, and any other code shows its mapped message.
      ServerError mServerError = ServerError.parse(response);
      if (mServerError == null) {
        showServerError();
      } else {
        if (mServerError.getErrorCode() != 0) {
          int errCode = mServerError.getErrorCode();
          String info = ServerError.getErrorMessage(errCode);
          showErrorDialog(info);
        } else {
          NearbyInfo mNearbyInfo = NearbyInfo.parse(response);
          onSuccess(mNearbyInfo);

          // Runs after the nearby data is handled, and only on the first success per page.
          // Arguments carrying all four coordinates move straight to TextInputPage with those
          // arguments.
          if (!navigatedToInput) {
            pendingArguments = getFragmentArguments();
            if (hasLocationArguments(pendingArguments)) {
              APIProxy.navi().a(TextInputPage.class, pendingArguments);
              navigatedToInput = true;
            }
          }
        }

      }
    }

    @Override
    public void onSuccess(NearbyInfo data) {
      NearbyInfo nearbyInfo = data;
      // Skipped entirely when the view has been destroyed, so a late response neither stores data
      // nor draws.
      if (rootLayout != null) {

        if (nearbyInfo == null) {
          showServerError();
        } else {
          UserInfo currentInfo = UserInfo.getInstance();
          currentInfo.setNearbyInfo(nearbyInfo);
          // The data is stored before the views are built, so status views set up here can read it
          // from UserInfo.
          setupViewStatus();
          ArrayList<TaxiInfo> nearbyTaxiList = nearbyInfo.getTaxiList();

          // With no taxis, the no-taxi string goes to the res() c call and only the position
          // bubble is drawn.
          if (nearbyTaxiList == null || nearbyTaxiList.size() == 0) {
            APIProxy.res().c(R.string.taxi_neayby_notaxi);
            showMyPositionMarker();

          } else {
            drawNearbyTaxisWithClick(nearbyTaxiList);
            showMyPositionMarker();
            // The request view is hidden only when taxis were drawn.
            if (requestStatusView != null) {
              requestStatusView.hide();
            }
          }
        }
      }

    }

    @Override
    public void onError(int errorCode) {
    }

    /**
     * Each failure overload shows the same server error dialog; the DataCallback onError does
     * nothing.
     */
    @Override
    public void onFailure(Throwable error, JSONObject errorResponse) {
      showServerError();
    }

    @Override
    public void onFailure(Throwable error, JSONArray errorResponse) {
      showServerError();
    }

    @Override
    public void onFailure(Throwable error, String content) {
      showServerError();

    }

  }

}
