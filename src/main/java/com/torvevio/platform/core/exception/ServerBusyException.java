/*
 * Unchecked exception meaning the server is busy; the no-argument form carries a default Chinese
 * message asking the caller to retry later.
 */
package com.torvevio.platform.core.exception;

/**
 * @Description 服务繁忙异常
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
