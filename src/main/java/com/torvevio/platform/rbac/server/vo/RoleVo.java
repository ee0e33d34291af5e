/*
 * Describes a role with its code, name, note, status, type, system flag, parent role and creation
 * time. Besides the Swagger annotations, each field carries a Saturn column annotation and the
 * class a Saturn entity annotation, repeating the same descriptions for that engine. The parent
 * field is declared as a many-to-one relation back to RoleVo, so roles can form a hierarchy.
 */
package com.torvevio.platform.rbac.server.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 角色信息
 */
@ApiModel(value = "RoleVo", description = "角色信息")
@SaturnEntity(name = "RoleVo", description = "角色信息")
public class RoleVo extends UuidVo {

  /**
   * Fixed serialization version for this class.
   */
  private static final long serialVersionUID = 583872575701971383L;

  /** 角色编码 */
  @ApiModelProperty(name = "roleCode", value = "角色编码")
  @SaturnColumn(description = "角色编码")
  private String roleCode;

  /** 角色名称 */
  @ApiModelProperty(name = "roleName", value = "角色名称")
  @SaturnColumn(description = "角色名称")
  private String roleName;

  /** 角色备注 */
  @ApiModelProperty(name = "comment", value = "角色备注")
  @SaturnColumn(description = "角色备注")
  private String comment;

  /** 状态：1正常，0禁用 */
  @ApiModelProperty(name = "tstatus", value = "状态：1正常，0禁用")
  @SaturnColumn(description = "状态：1正常，0禁用")
  private Integer tstatus;

  /** 角色类型，见RoleTypeEnum */
  @ApiModelProperty(name = "roleType", value = "角色类型，见RoleTypeEnum")
  @SaturnColumn(description = "角色类型，见RoleTypeEnum")
  private Integer roleType;

  /** 是否系统角色（不允许删除） */
  @ApiModelProperty(name = "isDeny", value = "是否系统角色（不允许删除）")
  @SaturnColumn(description = "是否系统角色（不允许删除）")
  private Boolean isDeny;

  /** 父级角色 */
  @ApiModelProperty(name = "parent", value = "父级角色")
  @SaturnColumn(description = "父级角色")
  @SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToOne)
  private RoleVo parent;

  /** 创建时间 */
  @ApiModelProperty(name = "createDate", value = "创建时间")
  @SaturnColumn(description = "创建时间")
  private Date createDate;

  public String getRoleCode() {
    return roleCode;
  }

  public void setRoleCode(String roleCode) {
    this.roleCode = roleCode;
  }

  public String getRoleName() {
    return roleName;
  }

  public void setRoleName(String roleName) {
    this.roleName = roleName;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public Integer getTstatus() {
    return tstatus;
  }

  public void setTstatus(Integer tstatus) {
    this.tstatus = tstatus;
  }

  /**
   * Returns the raw Integer type code, which may be null.
   */
  public Integer getRoleType() {
    return roleType;
  }

  public void setRoleType(Integer roleType) {
    this.roleType = roleType;
  }

  /**
   * Boxed Boolean, so callers must treat null apart from true and false.
   */
  public Boolean getIsDeny() {
    return isDeny;
  }

  public void setIsDeny(Boolean isDeny) {
    this.isDeny = isDeny;
  }

  /**
   * Returns the parent object directly; repeated calls walk up the role hierarchy.
   */
  public RoleVo getParent() {
    return parent;
  }

  public void setParent(RoleVo parent) {
    this.parent = parent;
  }

  public Date getCreateDate() {
    return createDate;
  }

  public void setCreateDate(Date createDate) {
    this.createDate = createDate;
  }
}
