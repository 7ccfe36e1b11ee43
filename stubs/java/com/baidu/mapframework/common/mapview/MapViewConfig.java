// Stand-in for the host map app: the map's display mode.
package com.baidu.mapframework.common.mapview;

public class MapViewConfig {
    public enum MapMode { _2D, _3D }

    public enum PositionStatus { NORMAL, FOLLOWING }

    private static final MapViewConfig INSTANCE = new MapViewConfig();
    private MapMode mapMode = MapMode._2D;

    public static MapViewConfig getInstance() {
        return INSTANCE;
    }

    public MapMode getMapMode() {
        return mapMode;
    }

    public void setMapMode(MapMode mapMode) {
        this.mapMode = mapMode;
    }
}
