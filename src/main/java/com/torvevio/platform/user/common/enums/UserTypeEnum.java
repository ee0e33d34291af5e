/*
 * Maps each user kind to a display description and a fixed integer code: 0 for ENTERPRISE and 1
 * for CUSTOMER.
 */
package com.torvevio.platform.user.common.enums;

/**
 * 
 * 用户类型枚举（0：企业用户，1：客户用户）
 */
public enum UserTypeEnum {
    /**
     * 企业用户
     */
    ENTERPRISE("企业用户", 0),
    /**
     * 客户用户
     */
    CUSTOMER("客户用户", 1);

    private String desc;
    private Integer type;

    UserTypeEnum(String desc, Integer type) {
        this.desc = desc;
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public Integer getType() {
        return type;
    }
}
