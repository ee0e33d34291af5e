/*
 * Maps each registry type to its Integer code, which getType returns: 1 for CONSUL and 2 for
 * EUREKA.
 */
package com.torvevio.platform.solar.starter.common.enums;

/**
 * 注册中心类型：1=consul，2=eureka
 */
public enum RegisterTypeEnum {
    /**
     * consul注册中心
     */
    CONSUL(1),
    /**
     * eureka注册中心
     */
    EUREKA(2);

    private Integer type;

    RegisterTypeEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
