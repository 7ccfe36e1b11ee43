/*
 * Runs the taxi map screen from one lazily created instance. init binds it to a page, a map view
 * and a handler. The show and hide methods then choose which of four overlays, each reached
 * through getInstance, sit on the map. The camera methods read the current MapStatus from
 * APIProxy.map(), overwrite its center and level, and animate to it. applyUserState saves the map
 * mode and position status into fields before changing them, and restoreMapState writes those
 * saved values back, so the two are called in that order.
 */
package com.baidu.newtaxicomponent.mapcontrol;

import android.os.Handler;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.common.mapview.MapViewConfig;
import com.baidu.mapframework.location.LocationChangeListener;
import com.baidu.mapframework.location.LocationManager;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.mapcontrol.overlay.DriverBubbleOverlay;
import com.baidu.newtaxicomponent.mapcontrol.overlay.MyPositionBubbleOverlay;
import com.baidu.newtaxicomponent.mapcontrol.overlay.NearbyTaxiOverlay;
import com.baidu.newtaxicomponent.mapcontrol.overlay.NearbyTaxisOverlay;
import com.baidu.newtaxicomponent.models.RealtimeTaxiInfo;
import com.baidu.newtaxicomponent.models.ReplyInfo;
import com.baidu.newtaxicomponent.models.TaxiInfo;
import com.baidu.newtaxicomponent.taximain.TaxiPage;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.basestruct.MapBound;
import com.baidu.platform.comapi.basestruct.Point;
import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.MapGLSurfaceView;
import com.baidu.platform.comapi.map.MapStatus;

import java.util.ArrayList;
import java.util.List;

public class TaxiMapController {
	public static final String TAG = TaxiMapController.class.getSimpleName();
	/**
	 * Marked volatile so that the double-checked creation in getInstance cannot hand another
	 * thread a partly built instance.
	 */
	private static volatile TaxiMapController instance = null;
	private TaxiPage taxiPage = null;
	public MapGLSurfaceView mapView;
	private MapController mapController;
	public Handler handler;
	private MapViewConfig.MapMode mapMode;
	private MapViewConfig.PositionStatus positionStatus;
	private List<Point> points = new ArrayList<Point>();

	private TaxiMapController() {
	}

	public static TaxiMapController getInstance() {
		if (instance == null) {
			synchronized (TaxiMapController.class) {
				if (instance == null) {
					instance = new TaxiMapController();
				}
			}
		}
		return instance;
	}

	/**
	 * Hides all four overlays and clears the position bubble's tab state, then nulls the instance.
	 * The next getInstance builds a fresh one, which needs init again.
	 */
	public static void release() {
		if (instance != null) {
			synchronized (TaxiMapController.class) {
				if (instance != null) {
					instance.clearAll();
				}
			}
		}
		instance = null;
	}

	private void clearAll() {
		NearbyTaxiOverlay.getInstance().hide();
		DriverBubbleOverlay.getInstance().hide();
		NearbyTaxisOverlay.getInstance().hide();
		MyPositionBubbleOverlay.getInstance().clearTabClicked();
		MyPositionBubbleOverlay.getInstance().hide();
	}

	/**
	 * Must run before hideMapCenter, animateNearbyTaxis or mapView are used, because taxiPage and
	 * mapView stay null until then.
	 */
	public void init(TaxiPage taxiPage, MapGLSurfaceView mapView, Handler handler) {
		this.taxiPage = taxiPage;
		this.mapView = mapView;
		mapController = mapView.getController();
		mapController.setMapClickEnable(true);
		mapView.setOnTouchListener(new TaxiMapViewOnTouchListener(taxiPage));
		this.handler = handler;
	}

	/**
	 * Leaves only NearbyTaxiOverlay on the map; resetOverlays does the reverse and leaves only
	 * NearbyTaxisOverlay.
	 */
	public void clearOverlays() {
		NearbyTaxisOverlay.getInstance().hide();
		MyPositionBubbleOverlay.getInstance().hide();
		DriverBubbleOverlay.getInstance().hide();
		NearbyTaxiOverlay.getInstance().show();
	}

	public void showNearbyTaxis(ArrayList<TaxiInfo> nearbyTaxiList) {
		NearbyTaxiOverlay.getInstance().showTaxis(nearbyTaxiList);
	}

	public void hideMapCenter() {
		taxiPage.searchView.setMapCenterVisible(false);
	}

	public void resetOverlays() {
		NearbyTaxiOverlay.getInstance().hide();
		MyPositionBubbleOverlay.getInstance().hide();
		DriverBubbleOverlay.getInstance().hide();
		NearbyTaxisOverlay.getInstance().show();
	}

	public void refreshNearbyTaxis() {
		NearbyTaxisOverlay.getInstance().resetMarkers();
	}

	public void animateNearbyTaxis(int num) {
		NearbyTaxisOverlay.getInstance().animateTaxis(taxiPage, num);
	}

	/**
	 * Leaves only the position bubble on the map, removing both taxi layers and the driver bubble.
	 */
	public void clearNearbyTaxis() {
		NearbyTaxisOverlay.getInstance().hide();
		DriverBubbleOverlay.getInstance().hide();
		NearbyTaxiOverlay.getInstance().hide();
		MyPositionBubbleOverlay.getInstance().show();
	}

	/**
	 * Copies the new coordinates into the stored driver reply and writes it back, then refreshes
	 * the position bubble from the same info. getDriverReply must return a non-null reply here.
	 */
	public void updateDriverPosition(RealtimeTaxiInfo info) {
		ReplyInfo driverReply = TaxiUserInfo.getInstance().getDriverReply();
		driverReply.setLng(info.getLng());
		driverReply.setLat(info.getLat());
		TaxiUserInfo.getInstance().setDriverReply(driverReply);
		MyPositionBubbleOverlay.getInstance().updateInfo(info);
	}

	/**
	 * Builds a bound whose corners are the per-axis minimum and maximum of the two points, asks
	 * the map which level fits it, and steps one level out when that level is above 14. Example:
	 * center (40000000, 116000000) and other point (39990000, 116010000) give x from 116000000 to
	 * 116010000 and y from 39990000 to 40000000, and a fitted level of 15.5 becomes 14.5.
	 */
	public void zoomToBounds(double centerLat, double centerLng, double slat,
			double slng) {

		MapBound mapBound = new MapBound();
		GeoPoint geo1 = new GeoPoint((int) centerLat, (int) centerLng);
		GeoPoint geo2 = new GeoPoint((int) slat, (int) slng);

		if (geo1.getLongitudeE6() < geo2.getLongitudeE6()) {
			mapBound.leftBottomPt.x = geo1.getLongitudeE6();
			mapBound.rightTopPt.x = geo2.getLongitudeE6();
		} else {
			mapBound.leftBottomPt.x = geo2.getLongitudeE6();
			mapBound.rightTopPt.x = geo1.getLongitudeE6();
		}
		if (geo1.getLatitudeE6() < geo2.getLatitudeE6()) {
			mapBound.leftBottomPt.y = geo1.getLatitudeE6();
			mapBound.rightTopPt.y = geo2.getLatitudeE6();
		} else {
			mapBound.leftBottomPt.y = geo2.getLatitudeE6();
			mapBound.rightTopPt.y = geo1.getLatitudeE6();
		}

		float level = APIProxy.map().getZoomToBound(mapBound);
		if (level > 14f) {
			level = level - 1f;
		}
		animateToCenter(level, centerLat, centerLng, slat, slng);
	}

	/**
	 * Centers on the midpoint of the two points, and below level 17 adds 300 to its y. In the
	 * zoomToBounds example x becomes 116005000 and y becomes 39995000 + 300 = 39995300 at level
	 * 14.5, animated over 500 ms.
	 */
	public void animateToCenter(float level, double centerLat, double centerLng,
			double slat, double slng) {
		MapStatus mapStatus = APIProxy.map().getMapStatus();
		double tCenterX, tCenterY;
		tCenterX = (centerLng + slng) / 2;
		tCenterY = (centerLat + slat) / 2;

		mapStatus.centerPtX = (int) tCenterX;
		DebugLog.logError("hcy", "level = " + level);
		if (level >= 17) {
			mapStatus.centerPtY = (int) tCenterY;
		} else {
			mapStatus.centerPtY = (int) (tCenterY + 300);
		}
		mapStatus.level = level;
		APIProxy.map().animateTo(mapStatus, 500);
	}

	/**
	 * Reads the location twice. The default coordinate type is stored as the moc coordinates and
	 * becomes the map center, and the BD09LL reading is stored as the user's lng and lat.
	 */
	public void moveToUserLocation() {
		TaxiUserInfo userInfo = TaxiUserInfo.getInstance();

		LocationManager.LocData mocLocData = LocationManager.getInstance().getCurLocation(null);
		userInfo.setMocLng(mocLocData.longitude);
		userInfo.setMocLat(mocLocData.latitude);

		LocationManager.LocData bd09llLocData = LocationManager.getInstance().getCurLocation(
				LocationChangeListener.CoordType.CoordType_BD09LL);
		userInfo.setLng(bd09llLocData.longitude);
		userInfo.setLat(bd09llLocData.latitude);
		userInfo.setLocationSuccess(true);

		MapStatus mapStatus = APIProxy.map().getMapStatus();
		mapStatus.centerPtX = (int) mocLocData.longitude;
		mapStatus.centerPtY = (int) mocLocData.latitude;
		// Zooms in to at least level 14 but keeps any closer level already set.
		if (mapStatus.level < 14f) {
			mapStatus.level = 14f;
		}
		APIProxy.map().animateTo(mapStatus, 300);
	}

	public void moveToTaxi(RealtimeTaxiInfo rtti) {
		if (rtti == null) {
			return;
		}
		MapStatus mapStatus = APIProxy.map().getMapStatus();

		mapStatus.centerPtX = (int) rtti.getLng();
		mapStatus.centerPtY = (int) rtti.getLat();
		if (mapStatus.level < 14f) {
			mapStatus.level = 14f;
		}
		APIProxy.map().animateTo(mapStatus, 500);

	}

	/**
	 * States 1, 2, 4 and 32 follow the user's position and recenter on it, 16 stops following, and
	 * any other value leaves the position status unchanged. The map drops to 2D in every case.
	 */
	public void applyUserState(int userUiState) {
		mapMode = APIProxy.map().getMapMode();
		APIProxy.map()
				.setMapMode(MapViewConfig.MapMode._2D);
		positionStatus = APIProxy.map().getMapPositionStatus();
		switch (userUiState) {
		case 1:
		case 2:
		case 4:
		case 32:
			APIProxy.map().setMapPositionStatus(
					MapViewConfig.PositionStatus.FOLLOWING);
			moveToUserLocation();
			break;
		case 16:
			APIProxy.map()
					.setMapPositionStatus(MapViewConfig.PositionStatus.NORMAL);
			break;
		}

	}

	/**
	 * Reapplies the mode and status saved by the last applyUserState; an exception from setting
	 * the status is ignored.
	 */
	public void restoreMapState() {
		APIProxy.map().setMapMode(mapMode);
		try {
			APIProxy.map().setMapPositionStatus(positionStatus);
		} catch (Exception e) {

		}
	}
}
