/*
 * Map view listener for the taxi page that acts only on compass taps. onClickedItem defers to the
 * base class and each other override has an empty body, so those events do nothing here.
 */
package com.baidu.newtaxicomponent.mapcontrol;

import com.baidu.mapframework.common.mapview.BaseMapViewListener;
import com.baidu.mapframework.common.mapview.MapViewConfig;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.taximain.TaxiPage;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.ItsMapObj;
import com.baidu.platform.comapi.map.MapObj;
import com.baidu.platform.comapi.map.MapStatus;

import java.util.List;

public class TaxiMapListener extends BaseMapViewListener {
	TaxiPage taxiPage = null;
	TaxiUserInfo userInfo;
	
	public TaxiMapListener(TaxiPage taxiPage) {
		this.taxiPage = taxiPage;
		userInfo = TaxiUserInfo.getInstance();
	}
	
	@Override
	public void onClickedItem(int itemType, GeoPoint pt, int index) {
		super.onClickedItem(itemType, pt, index);
	}

	/**
	 * Resets the view to flat and north-up. 3D mode drops to 2D, overlooking and rotation are set
	 * to 0 on the status read from the inherited mMapController, and the map animates there over
	 * 300 ms when an inherited map view exists.
	 */
	@Override
	protected void onCompassClick(MapObj pt) {
		DebugLog.logError("yang8", "---------------------onCompassClick---------------------");
		MapViewConfig.MapMode curmode = MapViewConfig.getInstance().getMapMode();
		if (curmode == MapViewConfig.MapMode._3D) {
			MapViewConfig.getInstance().setMapMode(MapViewConfig.MapMode._2D);			
		}
		
		MapStatus mapStatus = mMapController.getMapStatus();
		mapStatus.overlooking = 0;
		mapStatus.rotation = 0;		
		if (mMapView != null) {			
			mMapView.animateTo(mapStatus, 300);
		}	
	}
	
	@Override
	public void onClickedBackground(int nScreenX, int nScreenY) {
	}

	@Override
	public void onClickedPopup(int index) {
	}

	@Override
	public void onClickedRouteObj(List<MapObj> itemList) {
	}

	@Override
	public void onClickedPoiObj(List<MapObj> itemList) {
	}

	@Override
	public void onClickedIndoorMapObj(List<MapObj> itemList) {
	}

	@Override
	public void onClickedItsMapObj(List<ItsMapObj> itemList) {
	}

	@Override
	public void onClickedStreetPopup(String buildingName) {
	}

	@Override
	protected void onFavouritePoiClick(MapObj poiMarker) {

	}

	@Override
	protected void onPoiMarkerClick(MapObj poiMarker) {
	}

	@Override
	public void onClickedStreetIndoorPoi(MapObj obj) {

	}

	@Override
	protected void onLocationPointClick(MapObj locationPos) {

	}
	
	/**
	 * Empty, so the end of a camera animation triggers nothing in this listener.
	 */
	@Override
	public void onMapAnimationFinish() {

	}
	

}
