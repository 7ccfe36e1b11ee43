// Stand-in for the host map app's location service: the current location is set by the host's start.
package com.baidu.mapframework.location;

public class LocationManager {
    public static class LocData {
        public double longitude;
        public double latitude;
    }

    private static final LocationManager INSTANCE = new LocationManager();
    private LocData location;

    public static LocationManager getInstance() {
        return INSTANCE;
    }

    public boolean isLocationValid() {
        return location != null;
    }

    /** BD09LL degrees for CoordType_BD09LL, else Mercator metres; zeros without a fix. */
    public LocData getCurLocation(LocationChangeListener.CoordType type) {
        LocData l = location;
        if (l == null) {
            return new LocData();
        }
        return type == LocationChangeListener.CoordType.CoordType_BD09LL
                ? of(l.longitude, l.latitude) : toMercator(l.longitude, l.latitude);
    }

    private static LocData of(double lon, double lat) {
        LocData l = new LocData();
        l.longitude = lon;
        l.latitude = lat;
        return l;
    }

    /** Spherical Web Mercator metres of BD09LL degrees. */
    public static LocData toMercator(double lon, double lat) {
        return of(6378137 * lon * Math.PI / 180, 6378137 * Math.log(Math.tan(Math.PI / 4 + lat * Math.PI / 360)));
    }

    /** Host-side hook: a location fix in BD09LL degrees. */
    public void setCurLocation(double lat, double lon) {
        location = of(lon, lat);
    }

    /** Host-side hook: the fix is lost. */
    public void clearCurLocation() {
        location = null;
    }
}
