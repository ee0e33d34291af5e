/*
 * Unchecked busy-service exception: the no-argument form uses a fixed message, and the other takes
 * the caller's.
 */
package com.torvevio.platform.common.exception;

/**
 * ServerBusyException, 服务繁忙异常类，继承自RuntimeException
 */
public class ServerBusyException extends RuntimeException {
	private static final long serialVersionUID = 5267813801107908353L;

	public ServerBusyException() {
		super("服务繁忙，请稍后再试！");
	}

	public ServerBusyException(String message) {
		super(message);
	}
}
