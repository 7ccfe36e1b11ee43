// Stand-in for the host map app's map renderer: a plain view that keeps the map status and overlays.
package com.baidu.platform.comapi.map;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapGLSurfaceView extends View {
    MapStatus status = new MapStatus();
    private final MapController controller = new MapController(this);
    private final List<ItemizedOverlay> overlays = new ArrayList<>();
    private float lastX;
    private float lastY;

    public MapGLSurfaceView(Context context) {
        super(context);
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(status.centerPtY, status.centerPtX);
    }

    public List<ItemizedOverlay> getOverlays() {
        return overlays;
    }

    /** Takes the new status at once; the duration is not played. */
    public void animateTo(MapStatus st, int durationMs) {
        status = st.copy();
    }

    /** Metres per pixel: 1 at level 18, doubling for each level below. */
    private static double metresPerPixel(float level) {
        return Math.pow(2, 18 - level);
    }

    /** A drag moves the centre by the distance dragged. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() != MotionEvent.ACTION_DOWN) {
            double mpp = metresPerPixel(status.level);
            status.centerPtX -= (int) ((e.getX() - lastX) * mpp);
            status.centerPtY += (int) ((e.getY() - lastY) * mpp);
        }
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }

    /** Host-side hook: a finger drag by (dx, dy) pixels from the middle of the view. */
    public void drag(float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
