/*
 * Distinguishes static from dynamic form templates, each constant carrying the lowercase string
 * that getType returns.
 */
package com.torvevio.platform.kuiper.starter.common.enums;

/**
 * @Description: 模板类型枚举
 */
public enum FormTemplateTypeEnum {
    /**
     * 静态
     */
    STATIC("static"),

    /**
     * 动态
     */
    DYNAMIC("dynamic");

    FormTemplateTypeEnum(String type) {
        this.type = type;
    }

    private String type;

    public String getType() {
        return type;
    }
}
