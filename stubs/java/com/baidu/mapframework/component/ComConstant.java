// Stand-in for the host map app: constants shared with components.
package com.baidu.mapframework.component;

public class ComConstant {
    public static class RESOURCES {
        public static final int TAXI_SHORTCUT_RESOURCE_ID = 0;
    }
}
