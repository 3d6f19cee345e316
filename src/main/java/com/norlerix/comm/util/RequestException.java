package com.norlerix.comm.util;

/**
 * 数据请求异常
 */
public class RequestException extends Exception {

	/**
	 * Fixed so that instances serialized earlier can still be read after the class changes.
	 */
	private static final long serialVersionUID = 1L;
}
