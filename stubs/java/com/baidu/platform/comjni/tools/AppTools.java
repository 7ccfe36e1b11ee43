// Stand-in for the host map app's native tools.
package com.baidu.platform.comjni.tools;

import com.baidu.platform.comapi.basestruct.Point;

public class AppTools {
    /** Distance in metres between two Mercator points. */
    public static double getDistanceByMc(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
