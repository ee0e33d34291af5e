/*
 * Extends the tenant-scoped UUID base with a soft-invalidation flag, ten free-form 255-character
 * extension columns, and creator and last-modifier audit columns, all mapped into each subclass's
 * own table through @MappedSuperclass. The class only holds these values: nothing here fills in
 * the audit accounts or timestamps. The four audit columns repeat those of UuidOpEntity under the
 * same names instead of being inherited, because Java allows a single superclass and this one
 * already extends TenantEntity. Tenant and audit data therefore share one column layout across
 * both base classes.
 */
package com.torvevio.platform.common.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * 带有租户编码、作废标记、扩展字段与创建修改操作信息的UUID实体基类
 */
@MappedSuperclass
public abstract class TenantOpEntity extends TenantEntity {

    /**
     * Fixed value, so serialized instances stay readable after compatible field changes; changing
     * it makes previously serialized data fail to deserialize.
     */
    private static final long serialVersionUID = 6417352097631290562L;

    /**
     * 是否作废
     */
    @Column(name = "invalid")
    private Boolean invalid;

    /**
     * 扩展字段1
     */
    @Column(name = "extend1", length = 255)
    private String extend1;

    /**
     * 扩展字段2
     */
    @Column(name = "extend2", length = 255)
    private String extend2;

    /**
     * 扩展字段3
     */
    @Column(name = "extend3", length = 255)
    private String extend3;

    /**
     * 扩展字段4
     */
    @Column(name = "extend4", length = 255)
    private String extend4;

    /**
     * 扩展字段5
     */
    @Column(name = "extend5", length = 255)
    private String extend5;

    /**
     * 扩展字段6
     */
    @Column(name = "extend6", length = 255)
    private String extend6;

    /**
     * 扩展字段7
     */
    @Column(name = "extend7", length = 255)
    private String extend7;

    /**
     * 扩展字段8
     */
    @Column(name = "extend8", length = 255)
    private String extend8;

    /**
     * 扩展字段9
     */
    @Column(name = "extend9", length = 255)
    private String extend9;

    /**
     * 扩展字段10
     */
    @Column(name = "extend10", length = 255)
    private String extend10;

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

    /**
     * Boxed, so a NULL invalid column reads back as null rather than false. Unboxing it in a
     * condition throws a NullPointerException, while Boolean.TRUE.equals(getInvalid()) treats null
     * as not invalid.
     */
    public Boolean getInvalid() {
        return invalid;
    }

    public void setInvalid(Boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * The ten extension accessors are plain pass-throughs with no length check, so a value over
     * 255 characters is only refused, if at all, by the database when the row is flushed.
     */
    public String getExtend1() {
        return extend1;
    }

    public void setExtend1(String extend1) {
        this.extend1 = extend1;
    }

    public String getExtend2() {
        return extend2;
    }

    public void setExtend2(String extend2) {
        this.extend2 = extend2;
    }

    public String getExtend3() {
        return extend3;
    }

    public void setExtend3(String extend3) {
        this.extend3 = extend3;
    }

    public String getExtend4() {
        return extend4;
    }

    public void setExtend4(String extend4) {
        this.extend4 = extend4;
    }

    public String getExtend5() {
        return extend5;
    }

    public void setExtend5(String extend5) {
        this.extend5 = extend5;
    }

    public String getExtend6() {
        return extend6;
    }

    public void setExtend6(String extend6) {
        this.extend6 = extend6;
    }

    public String getExtend7() {
        return extend7;
    }

    public void setExtend7(String extend7) {
        this.extend7 = extend7;
    }

    public String getExtend8() {
        return extend8;
    }

    public void setExtend8(String extend8) {
        this.extend8 = extend8;
    }

    public String getExtend9() {
        return extend9;
    }

    public void setExtend9(String extend9) {
        this.extend9 = extend9;
    }

    public String getExtend10() {
        return extend10;
    }

    public void setExtend10(String extend10) {
        this.extend10 = extend10;
    }

    public String getCreateAccount() {
        return createAccount;
    }

    public void setCreateAccount(String createAccount) {
        this.createAccount = createAccount;
    }

    /**
     * Returns the stored Date itself, so mutating it changes the entity's own state, which
     * Hibernate's dirty checking may then write as an update.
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
