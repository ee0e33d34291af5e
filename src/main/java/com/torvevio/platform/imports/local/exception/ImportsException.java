/*
 * An unchecked exception for the import and export code that can carry an id and a type.
 * IMPORT_TYPE and EXPORT_TYPE are the two type values it defines.
 */
package com.torvevio.platform.imports.local.exception;

/**
 * 处理自定义异常类
 *
 * <p>
 *     处理自定义异常类
 *
 * </p>
 *
 */
public class ImportsException extends RuntimeException {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = -133692737475639141L;

    /**
     * 导入类型
     */
    public static final Integer IMPORT_TYPE = 1;

    /**
     * 导出类型
     */
    public static final Integer EXPORT_TYPE = 2;

    /**
     * id
     */
    private String id;

    /**
     * 类型
     */
    private Integer type;

    public ImportsException(String message) {
        super(message);
    }

    public ImportsException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * No message is set, so getMessage returns null.
     */
    public ImportsException(String id, Integer type) {
        super();
        this.id = id;
        this.type = type;
    }

    public ImportsException(String message, String id, Integer type) {
        super(message);
        this.id = id;
        this.type = type;
    }

    public ImportsException(String message, Throwable cause, String id, Integer type) {
        super(message, cause);
        this.id = id;
        this.type = type;
    }

    public ImportsException(Throwable cause, String id, Integer type) {
        // With a non-null cause, the message becomes the cause's toString.
        super(cause);
        this.id = id;
        this.type = type;
    }

    public ImportsException(String message, Throwable cause,
                           boolean enableSuppression,
                           boolean writableStackTrace, String id, Integer type) {
        // When writableStackTrace is false, no stack trace is captured, and enableSuppression
        // controls whether suppressed exceptions are recorded.
        super(message, cause, enableSuppression, writableStackTrace);
        this.id = id;
        this.type = type;
    }

    /**
     * This is null when the exception was built by a constructor that takes no id.
     */
    public String getId() {
        return id;
    }

    public Integer getType() {
        return type;
    }
}
