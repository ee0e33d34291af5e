/*
 * Maps engine_user_relation, where each row records one organization and position assignment for a
 * UserExtendEntity. It holds the organization, position, position level, authority role and
 * superior, each as a name and a code string rather than as links to other entities. Many rows may
 * point at the same UserExtendEntity through the non-null user_extend_id column, which this class
 * owns. Apart from that link, only orgName and orgCode are non-null. The accessors pass values
 * straight through with no checks, so bad input only shows up as a constraint error at flush.
 */
package com.torvevio.platform.user.service.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * @description 用户信息扩展 ：关联关系组
 */
@Entity
@Table(name = "engine_user_relation")
public class UserRelationEntity extends UuidEntity {

    /**
	 * 序列化
	 */
	private static final long serialVersionUID = -191990446447090719L;
	/** 关联用户 */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_extend_id", nullable = false)
    @SaturnColumn(description = "用户信息")
    private UserExtendEntity userExtend;

    /**
     * 组织名称
     */
    @ApiModelProperty(name = "orgName", value = "组织名称", required = false)
    @SaturnColumn(description = "组织名称")
    @Column(name = "org_name", nullable = false, columnDefinition = "varchar(255) comment '组织名称'")
    private String orgName;

    /**
     * 操作类型
     */
    @ApiModelProperty(name = "operationType", value = "操作类型", required = false)
    @SaturnColumn(description = "操作类型")
    @Column(name = "operation_type", nullable = true, columnDefinition = "int(1) comment '操作类型（0：创建新职位，1：已有职位）'")
    private Integer operationType;

    /**
     * 职位级别名称
     */
    @ApiModelProperty(name = "positionLevelName", value = "职位级别名称", required = false)
    @SaturnColumn(description = "职位级别名称")
    @Column(name = "position_level_name", nullable = true, columnDefinition = "varchar(255) comment '职位级别名称'")
    private String positionLevelName;


    /**
     * 是否主职位
     */
    @ApiModelProperty(name = "mainPosition", value = "是否主职位", required = false)
    @SaturnColumn(description = "是否主职位")
    @Column(name = "main_position", nullable = true, columnDefinition = "int(1) comment '是否主职位'")
    private Integer mainPosition;


    /**
     * 权限角色名称
     */
    @ApiModelProperty(name = "authorityRoleName", value = "权限角色名称", required = false)
    @SaturnColumn(description = "权限角色名称")
    @Column(name = "authority_role_name", nullable = true, columnDefinition = "varchar(255) comment '权限角色名称'")
    private String authorityRoleName;


    /**
     * 上级
     */
    @ApiModelProperty(name = "superior", value = "上级", required = false)
    @SaturnColumn(description = "上级")
    @Column(name = "superior", nullable = true, columnDefinition = "varchar(255) comment '上级'")
    private String superior;


    /**
     * 组织编码
     */
    @ApiModelProperty(name = "orgCode", value = "组织编码", required = false)
    @SaturnColumn(description = "组织编码")
    @Column(name = "org_code", nullable = false, columnDefinition = "varchar(255) comment '组织编码'")
    private String orgCode;

    /**
     * 职位级别编码
     */
    @ApiModelProperty(name = "positionLevelCode", value = "职位级别编码", required = false)
    @SaturnColumn(description = "职位级别编码")
    @Column(name = "position_level_code", nullable = true, columnDefinition = "varchar(255) comment '职位级别编码'")
    private String positionLevelCode;


    /**
     * 权限角色编码
     */
    @ApiModelProperty(name = "authorityRoleCode", value = "权限角色编码", required = false)
    @SaturnColumn(description = "权限角色编码")
    @Column(name = "authority_role_code", nullable = true, columnDefinition = "varchar(255) comment '权限角色编码'")
    private String authorityRoleCode;


    /**
     * 上级编码
     */
    @ApiModelProperty(name = "superiorCode", value = "上级编码", required = false)
    @SaturnColumn(description = "上级编码")
    @Column(name = "superior_code", nullable = true, columnDefinition = "varchar(255) comment '上级编码'")
    private String superiorCode;

    /**
     * 职位名称
     */
    @ApiModelProperty(name = "positionName", value = "职位名称", required = false)
    @SaturnColumn(description = "职位名称")
    @Column(name = "position_name", nullable = true, columnDefinition = "varchar(255) comment '职位名称'")
    private String positionName;

    /**
     * 职位编码
     */
    @ApiModelProperty(name = "positionCode", value = "职位编码", required = false)
    @SaturnColumn(description = "职位编码")
    @Column(name = "position_code", nullable = true, columnDefinition = "varchar(255) comment '职位编码'")
    private String positionCode;

    public String getOrgCode() {
        return orgCode;
    }

    /**
     * orgCode is declared not nullable, so leaving it null makes the insert or update fail when
     * the context flushes.
     */
    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getPositionCode() {
        return positionCode;
    }

    /**
     * positionCode pairs with positionName, and nothing here keeps the two consistent or checks
     * either against another table.
     */
    public void setPositionCode(String positionCode) {
        this.positionCode = positionCode;
    }

    public String getPositionLevelCode() {
        return positionLevelCode;
    }

    /**
     * Nullable like its name field, so a relation may carry no position level at all.
     */
    public void setPositionLevelCode(String positionLevelCode) {
        this.positionLevelCode = positionLevelCode;
    }

    public String getAuthorityRoleCode() {
        return authorityRoleCode;
    }

    /**
     * authorityRoleCode holds the role as plain text; no role entity is loaded or checked.
     */
    public void setAuthorityRoleCode(String authorityRoleCode) {
        this.authorityRoleCode = authorityRoleCode;
    }

    public String getSuperiorCode() {
        return superiorCode;
    }

    /**
     * superiorCode names the superior by code only, alongside the free-text superior name.
     */
    public void setSuperiorCode(String superiorCode) {
        this.superiorCode = superiorCode;
    }

    public UserExtendEntity getUserExtend() {
        return userExtend;
    }

    /**
     * Setting this writes user_extend_id. The parent's userRelation set is mapped by this field,
     * so adding to that set without calling this setter stores no link.
     */
    public void setUserExtend(UserExtendEntity userExtend) {
        this.userExtend = userExtend;
    }

    public Integer getOperationType() {
        return operationType;
    }

    /**
     * The column comment gives 0 as creating a new position and 1 as using an existing one. The
     * int(1) column type does not itself limit values to those two.
     */
    public void setOperationType(Integer operationType) {
        this.operationType = operationType;
    }

    public Integer getMainPosition() {
        return mainPosition;
    }

    /**
     * Held as an Integer flag rather than a boolean, and null is allowed since the column is
     * nullable.
     */
    public void setMainPosition(Integer mainPosition) {
        this.mainPosition = mainPosition;
    }

    public String getSuperior() {
        return superior;
    }

    /**
     * Free-text superior name, up to 255 characters by its column definition.
     */
    public void setSuperior(String superior) {
        this.superior = superior;
    }

    public String getOrgName() {
        return orgName;
    }

    /**
     * orgName, like orgCode, is non-null in its column definition.
     */
    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPositionLevelName() {
        return positionLevelName;
    }

    /**
     * The position level name and code are set separately, so updating one leaves the other as it
     * was.
     */
    public void setPositionLevelName(String positionLevelName) {
        this.positionLevelName = positionLevelName;
    }

    public String getAuthorityRoleName() {
        return authorityRoleName;
    }

    public void setAuthorityRoleName(String authorityRoleName) {
        this.authorityRoleName = authorityRoleName;
    }

    public String getPositionName() {
        return positionName;
    }

    /**
     * positionName is nullable, so passing null clears it without a constraint error.
     */
    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }
}
