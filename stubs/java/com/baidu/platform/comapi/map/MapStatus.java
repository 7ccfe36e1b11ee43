// Stand-in for the host map app: centre (Mercator), level, tilt and rotation of the map.
package com.baidu.platform.comapi.map;

public class MapStatus implements Cloneable {
    public int centerPtX;
    public int centerPtY;
    public float level = 12f;
    public int overlooking;
    public int rotation;

    MapStatus copy() {
        try {
            return (MapStatus) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
