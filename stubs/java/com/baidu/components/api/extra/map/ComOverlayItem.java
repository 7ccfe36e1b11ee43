// Stand-in for the host map app: a marker that carries a token and a tag.
package com.baidu.components.api.extra.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.OverlayItem;

public class ComOverlayItem extends OverlayItem {
    String token;
    private Object tag;

    public ComOverlayItem(GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
