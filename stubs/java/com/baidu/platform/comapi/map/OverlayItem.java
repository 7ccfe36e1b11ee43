// Stand-in for the host map app: one marker of an overlay.
package com.baidu.platform.comapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
    public enum CoordType { CoordType_BD09 }

    public GeoPoint point;
    public CoordType coordType;
    public Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
    }

    public void setCoordType(CoordType coordType) {
        this.coordType = coordType;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    public void setGeoPoint(GeoPoint point) {
        this.point = point;
    }
}
