// Stand-in for the host map app's usage log: keeps the logged actions.
package com.baidu.mapframework.statistics;

import java.util.ArrayList;
import java.util.List;

public class ControlLogStatistics {
    private static final ControlLogStatistics INSTANCE = new ControlLogStatistics();
    /** Host-side: the actions logged so far. */
    public final List<String> actions = new ArrayList<>();

    public static ControlLogStatistics getInstance() {
        return INSTANCE;
    }

    public synchronized boolean addLog(String action) {
        return actions.add(action);
    }
}
