/*
 * Adds creator and last-modifier account and timestamp columns to the UUID base for entities
 * without a tenant code. TenantOpEntity declares the same four columns under the same names.
 */
package com.torvevio.platform.common.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * 带有创建、修改操作信息的UUID实体基类
 */
@MappedSuperclass
public abstract class UuidOpEntity extends UuidEntity {

    private static final long serialVersionUID = 2815032470815432113L;

    /**
     * 创建人账号
     */
    @Column(name = "create_account", length = 255)
    private String createAccount;

    /**
     * 创建时间
     */
    @Column(name = "create_time")
    private Date createTime;

    /**
     * 修改人账号
     */
    @Column(name = "modify_account", length = 255)
    private String modifyAccount;

    /**
     * 修改时间
     */
    @Column(name = "modify_time")
    private Date modifyTime;

    public String getCreateAccount() {
        return createAccount;
    }

    public void setCreateAccount(String createAccount) {
        this.createAccount = createAccount;
    }

    /**
     * The mapping puts no update restriction on create_time, so whatever value the entity holds is
     * written again on every update.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getModifyAccount() {
        return modifyAccount;
    }

    public void setModifyAccount(String modifyAccount) {
        this.modifyAccount = modifyAccount;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
