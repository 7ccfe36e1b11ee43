// Stand-in for the host map app: the answer of a search.
package com.baidu.mapframework.api;

public class SearchResponce {
    public String json;
    public String errorMessage;
}
