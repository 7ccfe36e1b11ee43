// Stand-in for the host map app: a Mercator rectangle.
package com.baidu.platform.comapi.basestruct;

public class MapBound {
    public Point leftBottomPt = new Point();
    public Point rightTopPt = new Point();
}
