package com.torvevio.platform.formengine.starter.service.proxy.exception;

import com.torvevio.platform.formengine.starter.service.proxy.context.ServicableContext;

/**
 * <p>
 * Title: ServicableException
 * </p>
 * <p>
 * Description: Servicable 执行时遇到错误的异常对象
 * </p>
 *
 */
public class ServicableException extends RuntimeException {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 5747357077602015960L;
    /**
     * The context at the point of failure travels with the exception, so a catcher can read its
     * state; it is stored as passed, without a null check.
     */
    private ServicableContext context;

    /**
     * construct
     *
     * @param context
     */
    public ServicableException(ServicableContext context) {
        // With no message or cause, getMessage() returns null.
        this.context = context;
    }

    /**
     * construct
     *
     * @param context
     * @param message
     */
    public ServicableException(ServicableContext context, String message) {
        super(message);
        this.context = context;
    }

    /**
     * construct
     *
     * @param context
     * @param message
     * @param cause
     */
    public ServicableException(ServicableContext context, String message, Throwable cause) {
        super(message, cause);
        this.context = context;
    }

    /**
     * construct
     *
     * @param context
     * @param cause
     */
    public ServicableException(ServicableContext context, Throwable cause) {
        // Throwable(cause) takes cause.toString() as the message when the cause is non-null.
        super(cause);
        this.context = context;
    }

    /**
     * Getter method for property <tt>context</tt>.
     *
     * @return property value of context
     */
    public ServicableContext getContext() {
        return context;
    }
}
