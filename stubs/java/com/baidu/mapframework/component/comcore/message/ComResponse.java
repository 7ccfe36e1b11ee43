// Stand-in for the host map app: the answer to a call between components.
package com.baidu.mapframework.component.comcore.message;

public class ComResponse {
}
