// Stand-in for the host map app: the layout that shows the map view and passes its events on.
package com.baidu.mapframework.common.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.map.MapGLSurfaceView;
import com.baidu.platform.comapi.map.MapObj;

public class SimpleMapLayout extends FrameLayout {
    private BaseMapViewListener listener;

    public SimpleMapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapViewListener(BaseMapViewListener listener) {
        this.listener = listener;
        listener.mMapView = MapViewFactory.getInstance().getMapView();
        listener.mMapController = listener.mMapView.getController();
    }

    /** The one map view moves into whichever map layout is shown. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MapGLSurfaceView mapView = MapViewFactory.getInstance().getMapView();
        if (mapView.getParent() != this) {
            if (mapView.getParent() != null) {
                ((ViewGroup) mapView.getParent()).removeView(mapView);
            }
            addView(mapView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /** Host-side hook: the user taps the my-location point. */
    public void clickLocationPoint() {
        listener.onLocationPointClick(new MapObj());
    }

    /** Host-side hook: the user taps the compass. */
    public void clickCompass() {
        listener.onCompassClick(new MapObj());
    }
}
