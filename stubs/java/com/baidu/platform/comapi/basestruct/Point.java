// Stand-in for the host map app: a point in Mercator metres.
package com.baidu.platform.comapi.basestruct;

public class Point {
    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
