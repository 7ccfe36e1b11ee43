// Stand-in for the host map app: an object on the map, handed to map listeners.
package com.baidu.platform.comapi.map;

public class MapObj {
}
