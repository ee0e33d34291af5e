/*
 * Pairs each logical-delete state with its integer code, 0 for not deleted and 1 for deleted, with
 * no reverse lookup.
 */
package com.torvevio.platform.common.enums;

/**
 * 逻辑删除状态
 */
public enum DeleteStatusEnum {

    /**
     * 未删除
     */
    NOT_DELETE(0),

    /**
     * 已删除
     */
    DELETE(1);

    private Integer status;

    DeleteStatusEnum(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }
}
