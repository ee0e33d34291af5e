/*
 * Unchecked exception for a function the current module does not support, thrown without a throws
 * clause.
 */
package com.torvevio.platform.rbac.server.service.sms;

/**
 * @description 当前功能模块不支持功能
 */
public class NotSupportedException extends RuntimeException {

	private static final long serialVersionUID = -1436421229229752665L;

	public NotSupportedException() {
		super();
	}

	public NotSupportedException(String message) {
		super(message);
	}

}
