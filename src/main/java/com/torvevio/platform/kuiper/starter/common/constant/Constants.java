/*
 * Holds shared string constants, the js file suffix and the designer's create visibility value,
 * and throws if its private constructor is ever invoked.
 */
package com.torvevio.platform.kuiper.starter.common.constant;

/**
 * 公共常量
 */
public class Constants {

    public static final String JS_FILE_SUFFIX = "js";

    /**
     * 设计器:创建
     */
    public static final String VISIBILITY_CREATE = "create";

    /**
     * 不可实例化
     */
    private Constants() {
        throw new IllegalStateException("静态变量类不能被实例化");
    }
}
