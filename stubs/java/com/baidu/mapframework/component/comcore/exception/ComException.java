// Stand-in for the host map app: a failed call between components.
package com.baidu.mapframework.component.comcore.exception;

public class ComException extends Exception {
}
