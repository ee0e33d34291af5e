/*
 * Extends UuidVo with a tenant code and creator and modifier accounts and times, exposed as plain
 * getter and setter pairs.
 */
package com.torvevio.platform.common.vo;

import java.util.Date;

/**
 * 带有租户编码与创建修改操作信息的VO基类
 */
public class TenantOpVo extends UuidVo {

    private static final long serialVersionUID = -4460284151637239527L;

    /**
     * 租户编码
     */
    private String tenantCode;

    /**
     * 创建人账号
     */
    private String createAccount;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 修改人账号
     */
    private String modifyAccount;

    /**
     * 修改时间
     */
    private Date modifyTime;

    public String getTenantCode() {
        return tenantCode;
    }

    /**
     * There is no validation: any value, including null or blank, is stored as given.
     */
    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getCreateAccount() {
        return createAccount;
    }

    public void setCreateAccount(String createAccount) {
        this.createAccount = createAccount;
    }

    /**
     * Dates are stored and returned as the same mutable object, so changing a returned Date
     * changes this VO.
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
