// Stand-in for the host map app: hands out its one map view.
package com.baidu.mapframework.common.mapview;

import com.baidu.components.api.extra.utils.IBaseComConsts;
import com.baidu.platform.comapi.map.MapGLSurfaceView;

public class MapViewFactory {
    private static final MapViewFactory INSTANCE = new MapViewFactory();
    private MapGLSurfaceView mapView;

    public static MapViewFactory getInstance() {
        return INSTANCE;
    }

    public synchronized MapGLSurfaceView getMapView() {
        if (mapView == null) {
            mapView = new MapGLSurfaceView(IBaseComConsts.APP_CONTEXT);
        }
        return mapView;
    }
}
