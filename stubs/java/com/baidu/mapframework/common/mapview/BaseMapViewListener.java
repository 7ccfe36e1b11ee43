// Stand-in for the host map app: receives the map's click events.
package com.baidu.mapframework.common.mapview;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.ItsMapObj;
import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.MapGLSurfaceView;
import com.baidu.platform.comapi.map.MapObj;

import java.util.List;

public class BaseMapViewListener {
    protected MapGLSurfaceView mMapView;
    protected MapController mMapController;

    public void onClickedItem(int itemType, GeoPoint pt, int index) {
    }

    public void onClickedBackground(int screenX, int screenY) {
    }

    public void onClickedPopup(int index) {
    }

    public void onClickedRouteObj(List<MapObj> items) {
    }

    public void onClickedPoiObj(List<MapObj> items) {
    }

    public void onClickedIndoorMapObj(List<MapObj> items) {
    }

    public void onClickedItsMapObj(List<ItsMapObj> items) {
    }

    public void onClickedStreetPopup(String name) {
    }

    public void onClickedStreetIndoorPoi(MapObj obj) {
    }

    public void onMapAnimationFinish() {
    }

    protected void onCompassClick(MapObj obj) {
    }

    protected void onLocationPointClick(MapObj obj) {
    }

    protected void onPoiMarkerClick(MapObj obj) {
    }

    protected void onFavouritePoiClick(MapObj obj) {
    }
}
