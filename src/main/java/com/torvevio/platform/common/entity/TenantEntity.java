/*
 * Adds a nullable tenant_code column to the UUID base entity, which every subclass table inherits
 * through @MappedSuperclass alongside its generated id.
 */
package com.torvevio.platform.common.entity;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * 带有租户编码的UUID实体基类
 */
@MappedSuperclass
public abstract class TenantEntity extends UuidEntity {

    private static final long serialVersionUID = -1870314562839207761L;

    /**
     * 租户编码
     */
    @Column(name = "tenant_code", length = 255)
    private String tenantCode;

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }
}
