/*
 * Defines user status codes 1 (enabled) and 0 (disabled) with display labels, and finds a constant
 * by label or by code, returning null when none matches.
 */
package com.torvevio.platform.user.common.enums;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 用户状态枚举
 */
public enum UserStatusEnum {
    /**
     * 状态
     */
    ENABLE("启用", 1),
    DISABLED("禁用", 0);

    private String desc;
    private Integer status;

    /**
     * Blank or whitespace-only text returns null before the loop; any other text must equal a
     * label exactly.
     */
    public static UserStatusEnum valueOfDesc(String desc) {
        if (StringUtils.isNotBlank(desc)) {
            UserStatusEnum[] values = UserStatusEnum.values();
            for (UserStatusEnum anEnum : values) {
            	if (anEnum.getDesc().equals(desc)) {
                    return anEnum;
                }
            }
        }
        return null;
    }

    /**
     * A null code returns null; codes compare by value, so 2 finds nothing.
     */
    public static UserStatusEnum valueOfStatus(Integer status) {
        if (Objects.nonNull(status)) {
            for (UserStatusEnum anEnum : UserStatusEnum.values()) {
                if (anEnum.getStatus().equals(status)) {
                    return anEnum;
                }
            }
        }
        return null;
    }

    UserStatusEnum(String desc, Integer status) {
        this.desc = desc;
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Setters change the shared constant itself, so every caller and every later lookup sees the
     * new value.
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
