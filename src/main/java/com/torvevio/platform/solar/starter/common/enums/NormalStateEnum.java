/*
 * Maps each state constant to the Integer code it stores, which getState returns: 1 for ENABLE, 0
 * for DISABLE.
 */
package com.torvevio.platform.solar.starter.common.enums;

/**
 * 服务等数据的状态：1正常，0失效（禁用）
 */
public enum NormalStateEnum {
    /**
     * 正常
     */
    ENABLE(1),
    /**
     * 失效
     */
    DISABLE(0);

    private Integer state;

    NormalStateEnum(Integer state) {
        this.state = state;
    }

    public Integer getState() {
        return state;
    }
}
