/*
 * Holds a start node and an end node as two strings that can be set on their own, with plain
 * getters and setters and no checks.
 */
package com.baidu.taxicomponent.taxitextinput;

public class RouteNodes {
    private String startNode;
    private String endNode;

    public String getStartNode() {
        return startNode;
    }

    public void setStartNode(final String startNode) {
        this.startNode = startNode;
    }

    public String getEndNode() {
        return endNode;
    }

    public void setEndNode(final String endNode) {
        this.endNode = endNode;
    }
}
