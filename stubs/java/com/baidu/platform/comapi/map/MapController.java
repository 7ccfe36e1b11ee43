// Stand-in for the host map app: the controller of the map view.
package com.baidu.platform.comapi.map;

public class MapController {
    private final MapGLSurfaceView view;

    MapController(MapGLSurfaceView view) {
        this.view = view;
    }

    public void setMapClickEnable(boolean enable) {
    }

    /** A copy: the caller changes it and hands it to animateTo. */
    public MapStatus getMapStatus() {
        return view.status.copy();
    }
}
