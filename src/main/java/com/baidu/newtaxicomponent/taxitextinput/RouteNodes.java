/*
 * Holds a route's start and end node strings as a plain mutable pair, with no checks on either
 * value.
 */
package com.baidu.newtaxicomponent.taxitextinput;

public class RouteNodes {
	private String startNode;

	public String getStartNode() {
		return startNode;
	}

	public void setStartNode(String startNode) {
		this.startNode = startNode;
	}

	public String getEndNode() {
		return endNode;
	}

	public void setEndNode(String endNode) {
		this.endNode = endNode;
	}

	private String endNode;
}
