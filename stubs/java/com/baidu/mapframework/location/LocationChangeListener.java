// Stand-in for the host map app: location listener; only its coordinate types are used.
package com.baidu.mapframework.location;

public interface LocationChangeListener {
    enum CoordType { CoordType_BD09LL }
}
