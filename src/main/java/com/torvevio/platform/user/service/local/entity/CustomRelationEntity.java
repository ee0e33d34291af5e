/*
 * Maps one row of engine_custom_relation, which attaches a customer and a customer role to one
 * UserExtendEntity, each held as a name and a code in plain strings. This class owns that link, so
 * the user_extend_id column is written from its userExtend field, and
 * UserExtendEntity.customRelation only mirrors it. Deleting the UserExtendEntity through JPA
 * cascades a delete to these rows.
 */
package com.torvevio.platform.user.service.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * @description 用户信息扩展 ：关联客户
 */
@ApiModel(value = "CustomRelationEntity", description = "关联客户")
@Entity
@Table(name = "engine_custom_relation")
public class CustomRelationEntity extends UuidEntity {

    /**
	 * 序列化
	 */
	private static final long serialVersionUID = 4856699551787751542L;
	/** 关联用户 */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_extend_id", nullable = false)
    @SaturnColumn(description = "用户信息")
    private UserExtendEntity userExtend;

    /**
     * 关联客户
     */
    @ApiModelProperty(name = "custom", value = "关联客户", required = false)
    @SaturnColumn(description = "关联客户")
    @Column(name = "custom", nullable = true, columnDefinition = "varchar(255) comment '关联客户'")
    private String custom;
    /**
     * 关联客户编码
     */
    @ApiModelProperty(name = "customCode", value = "关联客户编码", required = false)
    @SaturnColumn(description = "关联客户编码")
    @Column(name = "custom_code", nullable = true, columnDefinition = "varchar(255) comment '关联客户编码'")
    private String customCode;

    /**
     * Role name; its code below is stored beside it as a separate string, and nothing here keeps
     * the pair consistent or checks it against a role table.
     */
    @ApiModelProperty(name = "customRole", value = "客户角色", required = false)
	@SaturnColumn(description = "客户角色")
	@Column(name = "custom_role", nullable = true, columnDefinition = "varchar(255) comment '客户角色'")
	private String customRole;

	@ApiModelProperty(name = "customRoleCode", value = "客户角色编码", required = false)
	@SaturnColumn(description = "客户角色编码")
	@Column(name = "custom_role_code", nullable = true, columnDefinition = "varchar(255) comment '客户角色编码'")
	private String customRoleCode;

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public String getCustomCode() {
        return customCode;
    }

    public void setCustomCode(String customCode) {
        this.customCode = customCode;
    }

    /**
     * The link is fetched lazily, so this may return an uninitialised proxy that loads the
     * UserExtendEntity on first access and needs an open persistence context at that point.
     */
    public UserExtendEntity getUserExtend() {
        return userExtend;
    }

    /**
     * This setter is what fills user_extend_id, which must be non-null at flush because the join
     * column is not nullable. Adding this entity to the parent's customRelation set alone writes
     * no link.
     */
    public void setUserExtend(UserExtendEntity userExtend) {
        this.userExtend = userExtend;
    }

	public String getCustomRole() {
		return customRole;
	}

	public void setCustomRole(String customRole) {
		this.customRole = customRole;
	}

	public String getCustomRoleCode() {
		return customRoleCode;
	}

	public void setCustomRoleCode(String customRoleCode) {
		this.customRoleCode = customRoleCode;
	}
}
