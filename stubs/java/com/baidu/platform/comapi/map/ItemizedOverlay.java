// Stand-in for the host map app: a layer of markers on the map.
package com.baidu.platform.comapi.map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ItemizedOverlay {
    public final ArrayList<OverlayItem> items = new ArrayList<>();

    public ItemizedOverlay(Drawable defaultMarker, MapGLSurfaceView mapView) {
    }

    public void addItem(OverlayItem item) {
        items.add(item);
    }

    public void removeAll() {
        items.clear();
    }

    /** Items are kept by reference, so a changed item is already up to date. */
    public void updateItem(OverlayItem item) {
    }
}
