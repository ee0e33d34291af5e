/*
 * Defines the three user states, each pairing a description with an integer status code. Either
 * value can be turned back into its constant by a linear scan over values().
 */
package com.torvevio.platform.user2.sdk.enums;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户状态
 */
public enum UserStatusEnum {


    ENABLE("启用", 1), DISABLED("禁用", 0), NOT_ACTIVATED("未激活", 2);


    /**
     * Null or blank input skips the scan; otherwise the description must match exactly, and no
     * match also returns null.
     */
    public static UserStatusEnum valueOfDesc(String desc) {
        if (StringUtils.isNotBlank(desc)) {
            for (UserStatusEnum anEnum : values()) {
                if (anEnum.getDesc().equals(desc)) {
                    return anEnum;
                }
            }
        }
        return null;
    }

    /**
     * Compares with Integer.equals, so valueOfStatus(2) returns NOT_ACTIVATED, while null or 5
     * returns null.
     */
    public static UserStatusEnum valueOfStatus(Integer status) {
        if (Objects.nonNull(status)) {
            for (UserStatusEnum anEnum : values()) {
                if (anEnum.getStatus().equals(status)) {
                    return anEnum;
                }
            }
        }
        return null;
    }

    private String desc;

    private Integer status;


    UserStatusEnum(String desc, Integer status) {
        this.desc = desc;
        this.status = status;
    }


    public String getDesc() {
        return desc;
    }

    /**
     * Each enum constant is a single shared instance, so a change made here is seen by every
     * caller and by both lookups.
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
