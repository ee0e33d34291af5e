/*
 * Enable and disable states, each with an integer code (1 enabled, 0 disabled) and a display
 * label; valueOfDesc maps a label back to its constant.
 */
package com.torvevio.platform.common.enums;

import org.apache.commons.lang3.StringUtils;

/**
 * 常规的启用、禁用状态
 */
public enum NormalStatusEnum {

    /**
     * 启用
     */
    ENABLE(1, "启用"),

    /**
     * 禁用
     */
    DISABLE(0, "禁用");

    private Integer status;

    private String desc;

    NormalStatusEnum(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 根据描述获取状态，没有匹配时返回null
     *
     * @param desc 描述
     * @return 状态
     */
    public static NormalStatusEnum valueOfDesc(String desc) {
        for (NormalStatusEnum item : values()) {
            // StringUtils.equals is null-safe, so a null desc matches nothing and yields null
            // instead of throwing; matching is exact and case-sensitive.
            if (StringUtils.equals(item.desc, desc)) {
                return item;
            }
        }
        return null;
    }
}
