/*
 * Hosts the taxi-hailing screen on top of a map view obtained from MapViewFactory: it inflates a
 * layout, builds five presenters that each own one stage of a ride, and shows those whose
 * page-type bits match the UI state held in the TaxiUserInfo singleton. Once the view exists it
 * reads the device location, centres the map, requests nearby taxis and activity info, and
 * reverse-geocodes the position into an address bubble. Map overlays for nearby taxis, the driver
 * and the user's bubble are rebuilt from scratch on each update and removed in onDestroyView. On
 * pause the current presenter's state is saved through TaxiStateManager so that switchViewStatus
 * can reapply it after restoreUiStatusIfNeeded on a later creation.
 */
package com.baidu.taxicomponent.taximain;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.components.api.extra.map.ComOverlay;
import com.baidu.components.api.extra.map.ComOverlayItem;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.mapframework.common.mapview.BaseMapViewListener;
import com.baidu.mapframework.common.mapview.MapViewConfig;
import com.baidu.mapframework.common.mapview.MapViewFactory;
import com.baidu.mapframework.common.mapview.SimpleMapLayout;
import com.baidu.mapframework.location.LocationChangeListener;
import com.baidu.mapframework.location.LocationManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.basestruct.MapBound;
import com.baidu.platform.comapi.map.ItemizedOverlay;
import com.baidu.platform.comapi.map.ItsMapObj;
import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.MapGLSurfaceView;
import com.baidu.platform.comapi.map.MapObj;
import com.baidu.platform.comapi.map.MapStatus;
import com.baidu.platform.comapi.map.OverlayItem;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiBasePage;
import com.baidu.taxicomponent.TaxiDialog;
import com.baidu.taxicomponent.TaxiManager;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.api.RequestParamFactory;
import com.baidu.taxicomponent.api.ResponseCallback;
import com.baidu.taxicomponent.api.TaxiApiClient;
import com.baidu.taxicomponent.api.TaxiUrls;
import com.baidu.taxicomponent.util.TaxiLog;
import com.baidu.taxicomponent.http.AsyncHttpClient;
import com.baidu.taxicomponent.http.JsonResponseHandler;
import com.baidu.taxicomponent.http.RequestParams;
import com.baidu.taxicomponent.model.ActivityInfo;
import com.baidu.taxicomponent.model.NearbyInfo;
import com.baidu.taxicomponent.model.RealtimeTaxiInfo;
import com.baidu.taxicomponent.model.ReplyInfo;
import com.baidu.taxicomponent.model.ServerError;
import com.baidu.taxicomponent.model.TaxiInfo;
import com.baidu.taxicomponent.state.PageState;
import com.baidu.taxicomponent.state.PageStateListener;
import com.baidu.taxicomponent.state.TaxiStateManager;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.taxitextinput.TextInputPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiPage extends TaxiBasePage {
    /**
     * Inflated once in onCreateView and reused while non-null; onDestroyView nulls it, and several
     * methods skip their work when it is null because the page no longer has a view.
     */
    private RelativeLayout rootView;
    private View uiContainer;
    /**
     * Last reverse-geocoded address drawn in the bubble; nearbyHandler compares each new result
     * against it so the bubble is redrawn only when the address text changes.
     */
    String geoString;

    /**
     * Filled by initViewStatuses in a fixed order (home, called, waiting, arrived, realtime);
     * switchViewStatus, onBackPressed, saveViewStatus and the pause/resume loops all walk this
     * order.
     */
    private ArrayList<PageLifecycle> viewStatusList = new ArrayList<PageLifecycle>();

    private CallTaxiPresenter homeViewStatus;
    private VerifyCallTaxiPage calledViewStatus;
    private TaxiWaitingController waitingViewStatus;
    private TaxiReadyGetonPage arrivedViewStatus;
    private TaxiReadyReceptionPage realtimeViewStatus;
    TaxiUserInfo userInfo = TaxiUserInfo.getInstance();

    private MapGLSurfaceView mapView;
    private MapController mapController;
    SimpleMapLayout mapLayout;
    // overlays
    ComOverlay taxiOverlay;
    /**
     * Set once the first driver position has been drawn so that showRealtimeTaxi zooms to fit only
     * on that first update, not on every position refresh.
     */
    private boolean driverOverlayShown = false;
    /**
     * Holds the single driver marker drawn by showRealtimeTaxi; showNearbyTaxis also clears it so
     * driver and nearby-taxi markers are not shown together.
     */
    ItemizedOverlay dropOverlay;
    /**
     * Overlay slot shared by the user's address bubble and the tapped driver's info bubble; a null
     * value means no bubble is shown, which the location button uses to toggle.
     */
    private ItemizedOverlay myPositionOverlay;

    /**
     * Receives the reverse-geocode result as one comma-separated string: the part before the first
     * comma is the address and the second part, if any, the nearby POI name.
     */
    private ResponseCallback<String> nearbyHandler = new ResponseCallback<String>() {

        @Override
        public void onSuccess(String data) {
            String[] result = data.split(",");
            String geoString = "";
            if (result.length > 0) {
                geoString = result[0];
            }
            TaxiUserInfo.getInstance().setAddressForGeo(geoString);
            // A single space marks "no POI"; createMyPositionMarker checks for exactly this value
            // to hide the POI line.
            String surroundPoiAddress = result.length > 1 ? result[1] : " ";
            TaxiUserInfo.getInstance().setSurroundPoiAddress(surroundPoiAddress);
            // Redraws only on a changed address, e.g. two identical results in a row leave the
            // existing bubble untouched.
            if (TaxiPage.this.geoString == null || !TaxiPage.this.geoString.equals(geoString)) {
                TaxiPage.this.geoString = geoString;
                showMyPositionOverlay();
            }
        }

        @Override
        public void onError(int error) {

        }

    };

    TaxiProgressDialog progressDialog = null;

    /**
     * 获取当前的上下文
     */
    public static Context getAppContext() {
        return TaxiManager.APP_CONTEXT;
    }

    /**
     * enterTime is taken when the view is created and endTime when the nearby-taxi result arrives;
     * getElapsedTime is their difference in milliseconds.
     */
    private long enterTime;
    private long endTime;

    /**
     * Order matters here: restoreUiStatusIfNeeded runs before initViewStatuses, so the
     * switchViewStatus call inside it can see the restored flag and apply the saved presenter
     * state.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TaxiHelper.addControlLog("MCTaxiMainPG.enter_taxi");
        recordEnterTime();
        // The container is made non-clickable, so it does not take clicks itself.
        if (container != null) {
            container.setClickable(false);
        }

        restoreUiStatusIfNeeded();

        // The layout and map hookup run only on the first creation or after onDestroyView cleared
        // rootView; a recreated view reuses the same root.
        if (rootView == null) {
            try {

                rootView = (RelativeLayout) APIProxy.res().inflate(R.layout.taxi_main);

            } catch (Exception e) {
                e.printStackTrace();
                showErrorDialog("");
            }

            mapView = MapViewFactory.getInstance().getMapView();
            mapLayout = (SimpleMapLayout) rootView.findViewById(R.id.taxi_map_layout);

            // Touch and click handling is wired only when a map view is available; otherwise
            // mapController stays null.
            if (mapView != null) {
                mapLayout.setMapViewListener(new TaxiMapViewListener());
                mapView.setOnTouchListener(mapTouchListener);

                mapController = mapView.getController();
                mapController.setMapClickEnable(true);
            }
        }

        // The presenter container is raised above the map layout so the controls are drawn over
        // the map.
        uiContainer = rootView.findViewById(R.id.taxi_uicontainer_relativelayout);
        uiContainer.bringToFront();

        initViewStatuses();

        ensureArguments();
        return rootView;
    }

    private void ensureArguments() {
        getPageArguments();
    }

    private void recordEnterTime() {
        enterTime = System.currentTimeMillis();
    }

    private void recordEndTime() {
        endTime = System.currentTimeMillis();
    }

    private long getElapsedTime() {
        return endTime - enterTime;
    }

    private void restoreUiStatusIfNeeded() {
        TaxiStateManager.getInstance().restoreUiStatusIfNeeded();
    }

    /**
     * Each presenter is created once and reused, but its views are rebound on every call because
     * rootView may have been re-inflated.
     */
    private void initViewStatuses() {
        if (homeViewStatus == null) {
            homeViewStatus = new CallTaxiPresenter(this);
        }
        homeViewStatus.bindViews(uiContainer);

        if (calledViewStatus == null) {
            calledViewStatus = new VerifyCallTaxiPage(this);
        }
        calledViewStatus.bindViews(uiContainer);

        if (waitingViewStatus == null) {
            waitingViewStatus = new TaxiWaitingController(this);
        }
        waitingViewStatus.bindViews(uiContainer);

        if (arrivedViewStatus == null) {
            arrivedViewStatus = new TaxiReadyGetonPage(this);
        }
        arrivedViewStatus.bindViews(uiContainer);

        if (realtimeViewStatus == null) {
            realtimeViewStatus = new TaxiReadyReceptionPage(this);
        }
        realtimeViewStatus.bindViews(uiContainer);

        viewStatusList.clear();
        viewStatusList.add(homeViewStatus);
        viewStatusList.add(calledViewStatus);
        viewStatusList.add(waitingViewStatus);
        viewStatusList.add(arrivedViewStatus);
        viewStatusList.add(realtimeViewStatus);

        // Shows the presenters matching the stored state first; states 4, 16 and 32 then go
        // through their dedicated show methods, which also start or stop polling and draw the
        // driver. State 32 without a driver reply falls to the last branch and is only switched
        // again.
        switchViewStatus(userInfo.getUserUiState());
        if (userInfo.getUserUiState() == 4) {
            showWaitingView();
        } else if (userInfo.getUserUiState() == 16) {
            showArrivedView();
        } else if (userInfo.getUserUiState() == 32 && userInfo.getDriverReply() != null) {
            showRealtimeView();
        } else {
            switchViewStatus(userInfo.getUserUiState());
        }
    }

    public void goBack() {
        APIProxy.navi().goBack();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a valid location the page cannot work, so the only action offered is a dialog
        // whose OK button leaves the page.
        if (!LocationManager.getInstance().isLocationValid()) {
            final TaxiDialog dialog = new TaxiDialog(getActivity(), R.string.taxi_location_failed,
                    R.string.taxi_check_location_service);
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                    dialog.dismiss();
                }

            });
            dialog.show();
        } else {
            updateMyLocation();

            TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
            // A fresh nearby request is made when nothing is cached or auto-locate is still on (it
            // starts true), and no restored UI is pending; clearing auto-locate afterwards makes
            // later recreations reuse the cached nearby list.
            if ((userInfo.getNearbyInfo() == null || isAutoLocate()) && !TaxiStateManager.getInstance().isUiRestored()) {
                requestNearbyTaxisDefault();

                String phone = this.userInfo.getUserTel();
                String bduss = this.userInfo.getBduss();
                String cityID = this.userInfo.getCityId();
                requestUserActivity(phone, bduss, cityID, new ActivityInfoHandler());

                setAutoLocate(false);
            } else {
                // In the arrived state (16) the nearby taxis are not redrawn, so the driver marker
                // shown by showArrivedView is left in place.
                if (this.userInfo.getUserUiState() != 16) {
                    NearbyInfo nearbyInfo = this.userInfo.getNearbyInfo();
                    if (nearbyInfo != null) {
                        ArrayList<TaxiInfo> nearbyTaxiList = nearbyInfo.getNearbyTaxiList();
                        showNearbyTaxis(nearbyTaxiList);

                        String phone = this.userInfo.getUserTel();
                        String bduss = this.userInfo.getBduss();
                        String cityID = this.userInfo.getCityId();
                        requestUserActivity(phone, bduss, cityID, new ActivityInfoHandler());
                    }
                }

                showMyPositionOverlay();
            }

            // Runs after the location handling so a shortcut launch that carries both locations
            // moves on to the text-input page.
            navigateToTextInput();
        }

    }

    public void requestNearbyTaxisDefault() {
        requestNearbyTaxis(0);
    }

    /**
     * Only acts in the home state (1). lite is sent to the server as a string and also decides the
     * UI: with lite greater than 0 a cancelable loading dialog is shown and the empty-result toast
     * is suppressed, e.g. requestNearbyTaxis(0) shows no dialog but does toast when no taxi is
     * found.
     */
    public void requestNearbyTaxis(int lite) {
        if (userInfo.getUserUiState() == 1) {
            Activity activity = getActivity();

            if (activity == null) {
                Log.e("yang9", "activity null");
            } else if (!APIProxy.sys().isNetworkAvailable()) {
                final TaxiDialog dialog = new TaxiDialog(activity, R.string.taxi_network_error,
                        R.string.taxi_network_unavailable);
                dialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        goBack();
                    }
                });
                dialog.show();

            } else {
                NearbyTaxiHandler nearbyTaxiHandler = new NearbyTaxiHandler();
                nearbyTaxiHandler.setLite(lite);

                // Two requests run in parallel: reverse geocoding for the address bubble and the
                // nearby-taxi list; their callbacks are independent and may arrive in either
                // order.
                userInfo.requestAddressForGeo(userInfo.getLocationLng(), userInfo.getLocationLat(), nearbyHandler);

                // Coordinates are turned into their default decimal strings, e.g. 116.4 becomes
                // "116.4".
                String lng = new StringBuilder().append(userInfo.getLocationLng()).toString();
                String lat = new StringBuilder().append(userInfo.getLocationLat()).toString();
                String cityId = userInfo.getCityId();
                requestNearbyTaxiList(lng, lat, cityId, new StringBuilder().append(lite).toString(), nearbyTaxiHandler);
            }
        }
    }

    /**
     * Unlike showCalledView, this switches to state 1 even if the home presenter was never
     * created.
     */
    public void showHomeView() {
        if (homeViewStatus != null) {
            homeViewStatus.bindViews(uiContainer);
        }
        switchViewStatus(1);
    }

    public void showCalledView() {
        if (calledViewStatus != null) {
            calledViewStatus.bindViews(uiContainer);
            switchViewStatus(2);
        }
    }

    /**
     * Assumes initViewStatuses has already created the waiting presenter; binding comes before
     * startWaiting so the presenter works on the current views.
     */
    public void showWaitingView() {
        waitingViewStatus.bindViews(uiContainer);
        waitingViewStatus.startWaiting();
        switchViewStatus(4);
    }


    /**
     * Polling for the waiting stage is stopped before switching to state 32, then the driver's
     * position is drawn and handed to the realtime presenter.
     */
    public void showRealtimeView() {
        waitingViewStatus.stopPolling();
        switchViewStatus(32);
        ReplyInfo driverReply = TaxiUserInfo.getInstance().getDriverReply();
        showDriverReply(driverReply);
        realtimeViewStatus.updateDriverInfo(driverReply);
    }

    /**
     * Copies the reply coordinates into a RealtimeTaxiInfo, draws the driver marker and always
     * zooms to fit user and driver; a null reply leaves the map unchanged.
     */
    private void showDriverReply(ReplyInfo driverReply) {
        if (driverReply != null) {
            RealtimeTaxiInfo realtimeTaxiInfo = new RealtimeTaxiInfo();
            realtimeTaxiInfo.setLng(driverReply.getLng());
            realtimeTaxiInfo.setLat(driverReply.getLat());

            showRealtimeTaxi(realtimeTaxiInfo);
            zoomToFitPoints(userInfo.getLocationLat(), userInfo.getLocationLng(), realtimeTaxiInfo.getLat(),
                    realtimeTaxiInfo.getLng());
        }
    }

    public void updateRealtimeView() {
        if (realtimeViewStatus != null) {
            realtimeViewStatus.showReceptionTip();
        }
    }

    /**
     * Like showRealtimeView but for state 16; the arrived presenter gets the reply before its own
     * polling starts.
     */
    public void showArrivedView() {
        waitingViewStatus.stopPolling();
        switchViewStatus(16);
        ReplyInfo driverReply = TaxiUserInfo.getInstance().getDriverReply();
        arrivedViewStatus.updateDriverReply(driverReply);
        showDriverReply(driverReply);
        arrivedViewStatus.startPolling();
    }

    public void updateArrivedView() {
        if (arrivedViewStatus != null) {
            arrivedViewStatus.showReceivedTip();
        }
    }

    /**
     * Uses bitwise matching: a presenter is shown when all bits of its page type are set in
     * uiStatus, e.g. uiStatus 4 shows a type-4 presenter (4 & 4 == 4) and hides a type-2 one (4 &
     * 2 == 0). The state is then stored in both TaxiUserInfo and TaxiStateManager.
     */
    private void switchViewStatus(int uiStatus) {
        PageLifecycle curViewStatus = null;

        for (int i = 0; i < viewStatusList.size(); i++) {
            PageLifecycle taxiViewStatus = viewStatusList.get(i);
            int viewStatus = taxiViewStatus.getPageType();
            if ((uiStatus & viewStatus) == viewStatus) {
                taxiViewStatus.show();
                curViewStatus = taxiViewStatus;
            } else {
                taxiViewStatus.hide();
            }
        }

        userInfo.setUserUiState(uiStatus);

        TaxiStateManager.getInstance().updateUiStatus(uiStatus);

        // The restored flag is cleared on the first switch after restoration, so saved presenter
        // state is applied at most once, and only when the presenter is not already in that state.
        if (TaxiStateManager.getInstance().isUiRestored()) {
            TaxiLog.warning("test", "recover ui status " + uiStatus);
            TaxiStateManager.getInstance().clearUiRestored();

            if (curViewStatus != null && curViewStatus instanceof PageStateListener) {
                PageStateListener needRecordViewStatus = (PageStateListener) curViewStatus;
                PageState<?> stateHolder = TaxiStateManager.getInstance().getPageStateByUiStatus(uiStatus);
                if (stateHolder == null) {
                    TaxiLog.warning("test", "stateHolder == null");
                } else {
                    if (!needRecordViewStatus.isStateApplied(stateHolder)) {
                        needRecordViewStatus.applyState(stateHolder);
                    }
                }
            }
        } else {
            TaxiLog.warning("test", "not recover ui status: " + uiStatus);
        }
    }

    /**
     * Stores two coordinate systems: getCurLocation(null) goes into the BaiduMoc fields and is
     * also used to centre the map, while the BD09LL values go into lng/lat.
     */
    public void updateMyLocation() {
        // 更新地图展示/更新 百度经纬度到userInfo
        LocationManager.LocData locData = LocationManager.getInstance().getCurLocation(null);
        userInfo.setBaiduMocLng(locData.longitude);
        userInfo.setBaiduMocLat(locData.latitude);

        LocationManager.LocData bd09llLocData = LocationManager.getInstance()
                .getCurLocation(LocationChangeListener.CoordType.CoordType_BD09LL);
        userInfo.setLng(bd09llLocData.longitude);
        userInfo.setLat(bd09llLocData.latitude);

        userInfo.setLocationSuccess(true);

        MapStatus mapStatus = APIProxy.map().getMapStatus();
        // Map centre fields are integers, so the coordinate's fraction is dropped.
        mapStatus.centerPtX = (int) locData.longitude;
        mapStatus.centerPtY = (int) locData.latitude;
        // Zooms in to at least level 14 but keeps a closer zoom the user already has, e.g. 12
        // becomes 14 while 16 stays 16.
        if (mapStatus.level < 14.0f) {
            mapStatus.level = 14.0f;
        }
        animateMapStatus(mapStatus);
    }

    /**
     * Posting to the root view defers the 300 ms animation until the current UI work is done; once
     * the view is destroyed (rootView null) nothing is animated.
     */
    private void animateMapStatus(final MapStatus st) {
        if (rootView != null) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    APIProxy.map().animateTo(st, 300);
                }
            });
        }
    }

    /**
     * Replaces both the nearby-taxi overlay and any old driver marker with one marker at the
     * driver's position, and removes the user's bubble so it does not cover the driver.
     */
    public void showRealtimeTaxi(RealtimeTaxiInfo realtimeTaxiInfo) {
        if (rootView != null && realtimeTaxiInfo != null) {
            APIProxy.map().removeOverlay(taxiOverlay);
            APIProxy.map().removeOverlay(dropOverlay);

            Drawable taxiDropDarDrawable = getResources().getDrawable(R.drawable.taxi_drop_shape);
            dropOverlay = APIProxy.map().createItemizedOverlay(taxiDropDarDrawable);
            double baiduMocLng = realtimeTaxiInfo.getLng();
            double baiduMocLat = realtimeTaxiInfo.getLat();
            // GeoPoint takes latitude first; both values are truncated to int, as in the other
            // marker builders here.
            GeoPoint geoPoint = new GeoPoint((int) baiduMocLat, (int) baiduMocLng);
            OverlayItem overlayItem = new OverlayItem(geoPoint, "", "");
            overlayItem.setCoordType(OverlayItem.CoordType.CoordType_BD09);

            dropOverlay.addItem(overlayItem);
            APIProxy.map().addOverlay(dropOverlay);

            clearMyPositionOverlay();

            if (!driverOverlayShown) {
                zoomToFitPoints(userInfo.getLocationLat(), userInfo.getLocationLng(), realtimeTaxiInfo.getLat(),
                        realtimeTaxiInfo.getLng());

                driverOverlayShown = true;
            }
        }
    }

    /**
     * Builds a bounding box from the two points regardless of their order by putting the smaller
     * longitude and latitude at the left-bottom corner and the larger at the right-top.
     */
    public void zoomToFitPoints(double lat1, double lon1, double lat2, double lon2) {
        MapBound mapBound = new MapBound();

        GeoPoint geoPoint1 = new GeoPoint((int) lat1, (int) lon1);
        GeoPoint geoPoint2 = new GeoPoint((int) lat2, (int) lon2);
        if (geoPoint1.getLongitudeE6() < geoPoint2.getLongitudeE6()) {
            mapBound.leftBottomPt.x = geoPoint1.getLongitudeE6();
            mapBound.rightTopPt.x = geoPoint2.getLongitudeE6();
        } else {
            mapBound.leftBottomPt.x = geoPoint2.getLongitudeE6();
            mapBound.rightTopPt.x = geoPoint1.getLongitudeE6();
        }

        if (geoPoint1.getLatitudeE6() < geoPoint2.getLatitudeE6()) {
            mapBound.leftBottomPt.y = geoPoint1.getLatitudeE6();
            mapBound.rightTopPt.y = geoPoint2.getLatitudeE6();
        } else {
            mapBound.leftBottomPt.y = geoPoint2.getLatitudeE6();
            mapBound.rightTopPt.y = geoPoint1.getLatitudeE6();
        }

        // Above level 14 one level is taken off for margin around the points, and the int cast
        // truncates, e.g. 15.6 becomes 14.6 and then 14, while 13.8 is only truncated to 13.
        float level = APIProxy.map().getZoomToBound(mapBound);
        if (level > 14.0f) {
            level -= 1.0f;
        }

        APIProxy.map().setMapLevel((int) (level));

        // The zoom is applied at once and the move to the midpoint follows after a delay.
        animateMapToCenter(lat1, lon1, lat2, lon2);
    }

    /**
     * After 1000 ms the map animates over 300 ms to the midpoint of the two points, e.g.
     * longitudes 100 and 102 give centre x 101; nothing happens if the page has no view.
     */
    public void animateMapToCenter(double lat1, double lng1, double lat2, double lng2) {
        if (rootView != null) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapStatus mapStatus = APIProxy.map().getMapStatus();
                    double longitude = (lng1 + lng2) / 2;
                    double latitude = (lat1 + lat2) / 2;
                    mapStatus.centerPtX = (int) longitude;
                    mapStatus.centerPtY = (int) latitude;
                    APIProxy.map().animateTo(mapStatus, 300);
                }

            }, 1000);

        }
    }

    public void showProgressDialog(final int strId, final DialogInterface.OnDismissListener onDismissListener) {
        showProgressDialog(strId, 0, null, onDismissListener);
    }

    public void showProgressDialog(int messageStrId, DialogInterface.OnCancelListener l) {
        showProgressDialog(messageStrId, 0, l, null);
    }

    public void showProgressDialog(int messageStrId, int toastTipStrId, DialogInterface.OnCancelListener onCancelListener) {
        showProgressDialog(messageStrId, toastTipStrId, onCancelListener, null);
    }

    /**
     * Any dialog already shown is dismissed first, so the null check below always passes and a new
     * dialog replaces it. Without an activity no dialog is shown. The dialog is cancelable only
     * when a cancel listener is given, and the toast tip is set only for an id greater than 0.
     */
    public void showProgressDialog(final int messageStrId, final int toastTipStrId,
                                   final DialogInterface.OnCancelListener onCancelListener, final DialogInterface.OnDismissListener onDismissListener) {
        dismissProgressDialog();

        if (progressDialog == null) {
            if (getActivity() == null) {
                return;
            }

            TaxiProgressDialog dialog = new TaxiProgressDialog(getActivity());
            progressDialog = dialog;
            String message = APIProxy.res().getString(messageStrId);
            dialog.setMessage(message);
            dialog.setCancelable(onCancelListener != null);
            dialog.setOnCancelListener(onCancelListener);
            dialog.setOnDismissListener(onDismissListener);
            if (toastTipStrId > 0) {
                String toastTip = getActivity().getString(toastTipStrId);
                dialog.setToastTip(toastTip);
            }
            dialog.show();
        }
    }

    /**
     * The cancel listener is detached before dismissing so this dialog no longer reports a cancel
     * once it is discarded.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.setOnCancelListener(null);
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // 获取周边车主要求
    private void requestNearbyTaxiList(String lng, String lat, String cityId, String lite, NearbyTaxiHandler jsonHttpResponseHandler) {
        // The loading dialog appears only when the request was actually sent (a non-null client)
        // and lite is set; NearbyTaxiHandler.onFinish dismisses it.
        RequestParams requestParams = RequestParamFactory.getLocationParams(lng, lat, cityId, lite);
        String url = TaxiUrls.getNearbyUrl();
        AsyncHttpClient asyncHttpClient = TaxiApiClient.getInstance().sendRequest(url, requestParams, jsonHttpResponseHandler);
        if (asyncHttpClient != null && jsonHttpResponseHandler.hasLite()) {
            showProgressDialog(R.string.taxi_loading_taxiinfo, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the loading dialog leaves the page and cancels in-flight requests
                    // tied to this activity.
                    goBack();
                    if (getActivity() != null) {
                        asyncHttpClient.cancelRequests(getActivity(), true);
                    }
                }

            });
        }
    }

    /**
     * Sends the phone, bduss, city id and screen width in pixels; the result tells whether
     * sendRequestIfOnline sent the request, and the callers in this class ignore it.
     */
    private boolean requestUserActivity(String phone, String bduss, String cityID, JsonResponseHandler jsonHttpResponseHandler) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        RequestParams requestParams = RequestParamFactory.getCityWidthParams(phone, bduss, cityID, screenWidth);
        String url = TaxiUrls.getActivityUrl();

        boolean requestSuccess = TaxiApiClient.getInstance().sendRequestIfOnline(url, requestParams, jsonHttpResponseHandler);

        return requestSuccess;
    }

    private void onConsumeTime(long value) {
    }

    /**
     * Logs the failed entry and, when attached to an activity, shows a dialog whose OK button
     * leaves the page; without an activity it only logs.
     */
    private void showServerError() {
        TaxiHelper.addControlLog("MCTaxiMainPG.enter_taxi_failed");
        if (getActivity() != null) {
            final TaxiDialog dialog = new TaxiDialog(getActivity(), R.string.taxi_server_error, R.string.taxi_third_server_error);
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Without an activity a dialog cannot be built, so the message is toasted and the page is left
     * at once; otherwise leaving waits for the OK button.
     */
    private void showErrorDialog(String info) {
        if (getActivity() == null) {
            APIProxy.res().toast(info);
            goBack();
        } else {
            String title = getActivity().getString(R.string.taxi_server_error);
            final TaxiDialog dialog = new TaxiDialog(getActivity(), title, info);
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                    dialog.dismiss();
                }

            });
            dialog.show();
        }
    }

    class TaxiMapViewListener extends BaseMapViewListener {

        public void onClickedBackground(int x, int y) {

        }

        @Override
        public void onClickedItem(int type, GeoPoint p, int tag) {
            super.onClickedItem(type, p, tag);
        }

        public void onClickedIndoorMapObj(List<MapObj> pois) {
        }

        public void onClickedItsMapObj(List<ItsMapObj> pois) {
        }

        public void onClickedPoiObj(List<MapObj> pois) {
        }

        public void onClickedRouteObj(List<MapObj> routes) {
        }

        public void onClickedPopup(int index) {
        }

        public void onClickedStreetPopup(String popupId) {
        }

        public void onMapAnimationFinish() {
        }

        public void onClickedStreetIndoorPoi(MapObj poi) {
        }

        /**
         * Resets the map to a flat north-up view: 3D mode switches to 2D and tilt and rotation go
         * to 0, animated over 300 ms.
         */
        protected void onCompassClick(MapObj mapObj) {
            MapViewConfig.MapMode mapMode = MapViewConfig.getInstance().getMapMode();
            if (mapMode == MapViewConfig.MapMode._3D) {
                MapViewConfig.getInstance().setMapMode(MapViewConfig.MapMode._2D);
            }
            MapStatus mapStatus = mMapController.getMapStatus();
            mapStatus.overlooking = 0;
            mapStatus.rotation = 0;
            if (mMapView != null) {
                mMapView.animateTo(mapStatus, 300);
            }
        }

        /**
         * Toggles the user's bubble: when no bubble is shown it refreshes both stored coordinate
         * sets, requests a new address and draws the bubble with the current address
         * (nearbyHandler redraws it if the address changes); when a bubble is shown it removes it.
         */
        protected void onLocationPointClick(MapObj poi) {
            Log.d("TaxiPage", "---------------------onMyPositionClick---------------------");
            if (mMapView != null) {
                if (myPositionOverlay == null) {

                    if (!LocationManager.getInstance().isLocationValid()) {
                        APIProxy.res().toast("定位失败, 请检查定位服务");
                    } else {
                        LocationManager.LocData locData = LocationManager.getInstance().getCurLocation(null);
                        userInfo.setBaiduMocLng(locData.longitude);
                        userInfo.setBaiduMocLat(locData.latitude);

                        LocationManager.LocData bd09llLocData = LocationManager.getInstance()
                                .getCurLocation(LocationChangeListener.CoordType.CoordType_BD09LL);
                        userInfo.setLng(bd09llLocData.longitude);
                        userInfo.setLat(bd09llLocData.latitude);

                        userInfo.setLocationSuccess(true);
                        userInfo.requestAddressForGeo(userInfo.getLocationLng(), userInfo.getLocationLat(), nearbyHandler);

                        showMyPositionOverlay();
                    }
                } else {
                    clearMyPositionOverlay();
                }
            }
        }

        protected void onPoiMarkerClick(MapObj poi) {

        }

        protected void onFavouritePoiClick(MapObj poi) {

        }
    }

    /**
     * Hides the user's bubble on any touch release or any drag of more than 5 px on either axis,
     * measured from the touch-down point.
     */
    private View.OnTouchListener mapTouchListener = new View.OnTouchListener() {
        private float downX;
        private float downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    break;
                // No break here on purpose: a release clears the bubble and then also runs the
                // move-distance check.
                case MotionEvent.ACTION_UP:
                    clearMyPositionOverlay();
                case MotionEvent.ACTION_MOVE:
                    float moveDistance = 5;
                    if (Math.abs(downX - event.getX()) > moveDistance) {
                        clearMyPositionOverlay();
                    }
                    if (Math.abs(downY - event.getY()) > moveDistance) {
                        clearMyPositionOverlay();
                    }
                    break;
                default:
                    break;
            }

            // Returning false leaves the event unconsumed, so panning and zooming still reach the
            // map.
            return false;
        }

    };

    BaseMapViewListener mapViewListener = new TaxiMapViewListener();

    /**
     * Handles the nearby-taxi response: JSON errors become dialogs, and a valid body is parsed
     * into NearbyInfo and passed to the typed onSuccess below. lite repeats the value sent with
     * the request.
     */
    class NearbyTaxiHandler extends JsonResponseHandler implements ResponseCallback<NearbyInfo> {
        private int lite = 0;

        public void setLite(int lite) {
            this.lite = lite;
        }

        public boolean hasLite() {
            return lite > 0;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);

            // A response without error info is treated as a server failure; a non-zero errno is
            // mapped to its message; only errno 0 is parsed as data.
            ServerError serverError = ServerError.createFromJson(response);
            if (serverError == null) {
                showServerError();
            } else if (serverError.getErrno() != 0) {
                String info = ServerError.getTaxiErrorMessage(serverError.getErrno());
                showErrorDialog(info);
            } else {
                NearbyInfo nearbyInfo = NearbyInfo.createFromJSON(response);

                onSuccess(nearbyInfo);
            }
        }

        @Override
        public void onFailure(Throwable throwable, JSONObject errorResponse) {
            showServerError();
        }

        @Override
        public void onFailure(Throwable throwable, JSONArray errorResponse) {
            showServerError();
        }

        @Override
        public void onFailure(Throwable error, String content) {
            showServerError();
        }

        /**
         * Dismisses the loading dialog after success or failure alike, before the base class
         * finishes.
         */
        @Override
        public void onFinish() {
            dismissProgressDialog();
            super.onFinish();
        }

        @Override
        public void onSuccess(NearbyInfo nearbyInfo) {
            TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
            userInfo.setNearbyInfo(nearbyInfo);

            if (rootView != null) {
                ArrayList<TaxiInfo> nearbyTaxiList = nearbyInfo.getNearbyTaxiList();

                // An empty list leaves any old taxi markers in place (showNearbyTaxis is not
                // called) and only redraws the user's bubble; the toast is skipped for lite
                // requests.
                if (nearbyTaxiList == null || nearbyTaxiList.size() == 0) {
                    if (!hasLite()) {
                        APIProxy.res().toast(R.string.taxi_neayby_notaxi);
                    }
                    recordEndTime();
                    long consumeTime = getElapsedTime();
                    onConsumeTime(consumeTime);

                    showMyPositionOverlay();
                } else {
                    recordEndTime();
                    getElapsedTime();

                    showNearbyTaxis(nearbyTaxiList);
                    showMyPositionOverlay();
                    if (homeViewStatus != null) {
                        homeViewStatus.refreshNearbyInfo();
                    }
                }
            }
        }

        @Override
        public void onError(int errorCode) {

        }
    }

    /**
     * Redraws cached nearby taxis without a network request; with no cache or an empty list the
     * map is left as it is.
     */
    public void refreshNearbyTaxis() {
        TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
        if (userInfo == null || userInfo.getNearbyInfo() == null) {
            return;
        }
        ArrayList<TaxiInfo> nearbyTaxiList = userInfo.getNearbyInfo().getNearbyTaxiList();
        if (nearbyTaxiList != null && nearbyTaxiList.size() != 0) {
            showNearbyTaxis(nearbyTaxiList);
            showMyPositionOverlay();
        }

    }

    //在地图上展示附近车辆
    private void showNearbyTaxis(ArrayList<TaxiInfo> nearbyTaxiList) {
        // An empty or null list returns early so the existing markers are kept.
        if (nearbyTaxiList == null || nearbyTaxiList.size() == 0) {
            return;
        }
        if (taxiOverlay != null) {
            taxiOverlay.removeAll();
        }
        if (dropOverlay != null) {
            dropOverlay.removeAll();
        }

        // Both old overlays are emptied and removed before a new one is created, so repeated
        // refreshes do not stack markers.
        APIProxy.map().removeOverlay(taxiOverlay);
        APIProxy.map().removeOverlay(dropOverlay);

        Drawable taxiDropDarDrawable = getResources().getDrawable(R.drawable.taxi_drop_shape);
        taxiOverlay = APIProxy.map().createComOverlay(taxiDropDarDrawable);

        for (int i = 0; i < nearbyTaxiList.size(); i++) {
            TaxiInfo taxiInfo = nearbyTaxiList.get(i);
            double lng = taxiInfo.getLng();
            double lat = taxiInfo.getLat();
            GeoPoint geoPoint = new GeoPoint((int) lat, (int) lng);
            // Each item carries its list index as token and title and the TaxiInfo as tag, so a
            // tap can map back to the taxi and its position in the cached list.
            ComOverlayItem overlayItem = new ComOverlayItem(geoPoint, new StringBuilder().append(i).append(" title")
                    .toString(), "");
            overlayItem.setToken(i + "");
            overlayItem.setTag(taxiInfo);
            overlayItem.setCoordType(OverlayItem.CoordType.CoordType_BD09);
            taxiOverlay.addItem(overlayItem);
        }

        APIProxy.map().addOverlay(taxiOverlay);

        // The tap listener is attached after the overlay is added to the map; each tap shows that
        // taxi's driver bubble.
        taxiOverlay.setOnTabListener(new ComOverlay.OnTabListener() {
            @Override
            public void onTab(int index, ComOverlayItem item, String arg2) {
                TaxiLog.info("test", "token");
                TaxiInfo taxiInfo = (TaxiInfo) item.getTag();

                onTaxiMarkerClick(taxiInfo, index);
            }
        });
    }

    /**
     * Nulling the field is what lets the location button tell that no bubble is shown.
     */
    private void clearMyPositionOverlay() {
        if (myPositionOverlay != null) {
            myPositionOverlay.removeAll();
            APIProxy.map().removeOverlay(myPositionOverlay);
            myPositionOverlay = null;
        }
    }

    /**
     * Needs a non-empty reverse-geocoded address and an attached activity; otherwise nothing is
     * drawn. Any previous bubble, including a driver bubble, is replaced.
     */
    private void showMyPositionOverlay() {
        String geoString = TaxiUserInfo.getInstance().getAddressForGeo();
        if (geoString == null || geoString.length() == 0 || getActivity() == null) {
            return;
        }

        double baiduMocLat = TaxiUserInfo.getInstance().getLocationLat();
        double baiduMocLng = TaxiUserInfo.getInstance().getLocationLng();
        GeoPoint pointMyPosition = new GeoPoint((int) baiduMocLat, (int) baiduMocLng);
        Drawable markMyPosition = createMyPositionMarker();

        OverlayItem itemMyPosition = new OverlayItem(pointMyPosition, "", "");
        itemMyPosition.setCoordType(OverlayItem.CoordType.CoordType_BD09);
        itemMyPosition.setMarker(markMyPosition);

        if (myPositionOverlay != null) {
            myPositionOverlay.removeAll();
        }

        APIProxy.map().removeOverlay(myPositionOverlay);
        myPositionOverlay = APIProxy.map().createItemizedOverlay(markMyPosition);
        myPositionOverlay.addItem(itemMyPosition);
        APIProxy.map().addOverlay(myPositionOverlay);
    }

    /**
     * Starts true so the first onViewCreated always requests fresh nearby taxis; onViewCreated
     * then sets it to false.
     */
    private boolean needLocate = true;

    public boolean isAutoLocate() {
        return needLocate;
    }

    public void setAutoLocate(boolean need) {
        needLocate = need;
    }

    /**
     * Unlike switchViewStatus this needs an exact match between page type and UI state; the first
     * matching presenter handles back, and false is returned when none matches.
     */
    public boolean onBackPressed() {
        for (int i = 0; i < viewStatusList.size(); i++) {
            PageLifecycle taxiViewStatus = viewStatusList.get(i);
            int viewStatus = taxiViewStatus.getPageType();
            TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
            if (viewStatus == userInfo.getUserUiState()) {
                return taxiViewStatus.onBackPressed(null);
            }
        }
        return false;
    }

    private Bundle pageArguments = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public Bundle getPageArguments() {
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

    /**
     * Presenters are paused before the current one's state is saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        pauseViewStatuses();

        saveViewStatus();
    }

    /**
     * Picks the first presenter in list order whose type bits are all set in the current state and
     * saves its state only if it implements PageStateListener.
     */
    private void saveViewStatus() {
        int uiStatus = userInfo.getUserUiState();
        PageLifecycle curViewStatus = null;

        for (int i = 0; i < viewStatusList.size(); i++) {
            PageLifecycle taxiViewStatus = viewStatusList.get(i);
            int viewStatus = taxiViewStatus.getPageType();
            if ((uiStatus & viewStatus) == viewStatus) {
                curViewStatus = taxiViewStatus;
                break;
            }
        }

        if (curViewStatus != null && curViewStatus instanceof PageStateListener) {
            PageStateListener needRecordViewStatus = (PageStateListener) curViewStatus;
            TaxiStateManager.getInstance().savePageState(needRecordViewStatus);
        }
    }

    private void pauseViewStatuses() {
        if (viewStatusList != null) {
            PageLifecycle taxiUIStatus = null;
            for (int i = 0; i < viewStatusList.size(); i++) {
                taxiUIStatus = viewStatusList.get(i);
                taxiUIStatus.onPause();
            }
        }
    }

    private void resumeViewStatuses() {
        if (viewStatusList != null) {
            PageLifecycle taxiUIStatus = null;
            for (int i = 0; i < viewStatusList.size(); i++) {
                taxiUIStatus = viewStatusList.get(i);
                taxiUIStatus.onResume();
            }
        }
    }

    /**
     * The map view does not come from this page's layout, so overlays and the touch listener are
     * removed explicitly; nulling rootView makes the next onCreateView inflate a new layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (taxiOverlay != null) {
            taxiOverlay.removeAll();
        }
        if (dropOverlay != null) {
            dropOverlay.removeAll();
        }
        if (myPositionOverlay != null) {
            myPositionOverlay.removeAll();
        }

        APIProxy.map().removeOverlay(taxiOverlay);
        APIProxy.map().removeOverlay(dropOverlay);
        APIProxy.map().removeOverlay(myPositionOverlay);

        if (mapView != null) {
            mapView.setOnTouchListener(null);
        }
        if (mapLayout != null) {
            mapLayout = null;
        }
        rootView = null;
        taxiOverlay = null;
        dropOverlay = null;
        myPositionOverlay = null;
        pageArguments = null;
    }

    /**
     * Renders the address bubble layout into a bitmap: it is measured with unspecified size, laid
     * out at that size and read from its drawing cache. The POI line is hidden for null, the
     * single-space placeholder or text containing "null".
     */
    private Drawable createMyPositionMarker() {
        View view = APIProxy.res().getInflater().inflate(R.layout.taxi_bubbleview, null);
        TextView textView = (TextView) view.findViewById(R.id.taxi_bubble_textview);
        textView.setText(TaxiUserInfo.getInstance().getAddressForGeo());

        TextView reverseGeoTextView = (TextView) view.findViewById(R.id.taxi_reverse_address_textview);
        String poiAddress = TaxiUserInfo.getInstance().getSurroundPoiAddress();
        if (poiAddress != null && !poiAddress.equals(" ") && !poiAddress.contains("null")) {
            reverseGeoTextView.setText("在" + TaxiUserInfo.getInstance().getSurroundPoiAddress() + "附近");
        } else {
            reverseGeoTextView.setVisibility(View.GONE);
        }

        view.setDrawingCacheEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();

        Bitmap bitmap = view.getDrawingCache();
        if (bitmap != null) {
            Log.i("TaxiPage", "success");
        } else {
            Log.e("TaxiPage", "failure");
        }

        // A null bitmap is only logged and is still wrapped in the drawable.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        return bitmapDrawable;
    }

    /**
     * 创建司机信息
     */
    private Drawable createDriverMarker(int index) {
        // Returns null when there is no user info, nearby info or taxi list, or when index is
        // outside the list, e.g. index 3 with 3 taxis; onTaxiMarkerClick then draws nothing.
        View view = APIProxy.res().getInflater().inflate(R.layout.taxi_drivetips_bubbleview, null);
        TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
        if (userInfo == null) {
            Log.e("TaxiPage", "not have userInfo");
            return null;
        } else {
            Log.i("TaxiPage", "have userInfo");

            NearbyInfo nearbyInfo = userInfo.getNearbyInfo();
            if (nearbyInfo == null) {
                Log.e("TaxiPage", "not have nearbyInfo");
                return null;
            } else {
                Log.i("TaxiPage", "have nearbyInfo");

                ArrayList<TaxiInfo> taxiInfoList = nearbyInfo.getNearbyTaxiList();
                if (taxiInfoList == null) {
                    Log.e("TaxiPage", "not have taxilist");
                    return null;
                } else {
                    Log.i("TaxiPage", "have taxilist");
                }
            }
        }

        ArrayList<TaxiInfo> nearbyTaxi = TaxiUserInfo.getInstance().getNearbyInfo().getNearbyTaxiList();
        if (index > (nearbyTaxi.size() - 1) || index < 0) {
            return null;
        }
        TextView driverNameTextView = (TextView) view.findViewById(R.id.taxi_driver_name);
        driverNameTextView.setText(nearbyTaxi.get(index).getDriverName());

        TextView driverLicensePlateTextView = (TextView) view.findViewById(R.id.taxi_driver_license_plate);
        // The second line joins company and plate number with one space.
        driverLicensePlateTextView.setText(new StringBuilder().append(nearbyTaxi.get(index).getTaxiCompany()).append(" ")
                .append(nearbyTaxi.get(index).getTaxiNo()).toString());

        view.setDrawingCacheEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();

        Bitmap bitmap = view.getDrawingCache();
        if (bitmap != null) {
            Log.i("TaxiPage", "success");
        } else {
            Log.e("TaxiPage", "failure");
        }

        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        return bitmapDrawable;
    }

    /**
     * Draws the tapped taxi's driver bubble in the slot used for the user's bubble, replacing it,
     * then centres the map on the taxi. It does nothing without a reverse-geocoded address or an
     * activity.
     */
    private void onTaxiMarkerClick(TaxiInfo taxiInfo, int index) {
        String geoString = TaxiUserInfo.getInstance().getAddressForGeo();
        if (geoString == null || geoString.length() == 0 || getActivity() == null) {
            return;
        }

        double baiduMocLat = taxiInfo.getLat();
        double baiduMocLng = taxiInfo.getLng();
        GeoPoint pointMyPosition = new GeoPoint((int) baiduMocLat, (int) baiduMocLng);
        Drawable markMyPosition = createDriverMarker(index);

        if (markMyPosition != null) {

            OverlayItem itemMyPosition = new OverlayItem(pointMyPosition, "", "");
            itemMyPosition.setCoordType(OverlayItem.CoordType.CoordType_BD09);
            itemMyPosition.setMarker(markMyPosition);

            if (myPositionOverlay != null) {
                myPositionOverlay.removeAll();
            }

            APIProxy.map().removeOverlay(myPositionOverlay);
            myPositionOverlay = APIProxy.map().createItemizedOverlay(markMyPosition);
            myPositionOverlay.addItem(itemMyPosition);
            APIProxy.map().addOverlay(myPositionOverlay);

            if (rootView != null) {
                // The posted runnable calls animateMapStatus, which posts once more before
                // animating.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        MapStatus mapStatus = APIProxy.map().getMapStatus();
                        mapStatus.centerPtX = (int) baiduMocLng;
                        mapStatus.centerPtY = (int) baiduMocLat;
                        animateMapStatus(mapStatus);
                    }
                });
            }
        }
    }

    /**
     * Ensures the shortcut navigation to the text-input page happens at most once per page
     * instance.
     */
    private boolean shortcutHandled = false;

    /**
     * True only when all four keys, start and destination latitude and longitude, are present.
     */
    public static boolean hasTaxiArguments(Bundle argumentsBundle) {
        return argumentsBundle != null && argumentsBundle.containsKey("taxi_from_where_loc_lat")
                && argumentsBundle.containsKey("taxi_from_where_loc_lng") && argumentsBundle.containsKey("taxi_go_where_loc_lat")
                && argumentsBundle.containsKey("taxi_go_where_loc_lng");
    }

    public static boolean isCallTaxiShortcut(Bundle argumentsBundle) {
        return argumentsBundle != null && argumentsBundle.containsKey("shortcuts_calltaxi");
    }

    /**
     * Marks the page's own arguments bundle with the shortcut key and passes that bundle to the
     * text-input page.
     */
    private void navigateToTextInput() {
        if (shortcutHandled) {
            return;
        }

        pageArguments = getPageArguments();
        if (hasTaxiArguments(pageArguments)) {
            pageArguments.putString("shortcuts_calltaxi", "shortcuts_calltaxi");
            APIProxy.navi().navigateTo(TextInputPage.class, pageArguments);
            shortcutHandled = true;
        }
    }

    /**
     * The activity info is stored even when the page has no view. The tip text view is hidden
     * when the info or its text is null or empty.
     */
    class ActivityInfoHandler extends JsonResponseHandler {
        @Override
        public void onSuccess(int arg0, Header[] arg1, JSONObject response) {
            super.onSuccess(arg0, arg1, response);
            ActivityInfo activityInfo = ActivityInfo.parseFromJson(response);
            userInfo.setActivityInfo(activityInfo);
            if (rootView != null) {
                // The tip view is looked up in the current root each time because rootView can be
                // re-inflated between requests.
                TextView settingTipTextView = (TextView) rootView.findViewById(R.id.taxi_setting_tip_textview);

                if (activityInfo != null) {
                    String settingText = activityInfo.getSettingText();
                    if (settingText == null || settingText.length() == 0) {
                        settingTipTextView.setVisibility(View.GONE);
                    } else {
                        settingTipTextView.setText(settingText);
                        settingTipTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    settingTipTextView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onFailure(Throwable arg0, JSONObject arg1) {
            super.onFailure(arg0, arg1);
        }

        @Override
        public void onFailure(Throwable arg0, JSONArray arg1) {
            super.onFailure(arg0, arg1);
        }
    }

}
