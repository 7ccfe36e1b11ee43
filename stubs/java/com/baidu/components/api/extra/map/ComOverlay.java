// Stand-in for the host map app: an overlay whose markers can be tapped.
package com.baidu.components.api.extra.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.map.ItemizedOverlay;
import com.baidu.platform.comapi.map.MapGLSurfaceView;

import java.util.ArrayList;

public class ComOverlay extends ItemizedOverlay {
    public interface OnTabListener {
        void onTab(int index, ComOverlayItem item, String token);
    }

    private OnTabListener listener;

    public ComOverlay(Drawable defaultMarker, MapGLSurfaceView mapView) {
        super(defaultMarker, mapView);
    }

    public void setOnTabListener(OnTabListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ArrayList<ComOverlayItem> getAllItem() {
        return (ArrayList) items;
    }

    /** Host-side hook: the user taps the marker at index. */
    public void tap(int index) {
        ComOverlayItem item = (ComOverlayItem) items.get(index);
        if (listener != null) {
            listener.onTab(index, item, item.token);
        }
    }
}
