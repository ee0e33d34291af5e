/*
 * Maps one row of the engine_rbac_setting table: its id comes from UuidEntity, and it holds four
 * integer codes for how users relate to roles and how roles relate to groups, organizations and
 * positions. The schema declares each of the four columns NOT NULL with a default of 0. Each
 * getter and setter reads or writes its field directly, with no other logic.
 */
package com.torvevio.platform.rbac.server.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * RBAC用户与角色与组织机构等映射关系
 *
 */
@Entity
@Table(name = "engine_rbac_setting")
@ApiModel(value = "RbacSettingEntity", description = "rbac环境设置")
@org.hibernate.annotations.Table(appliesTo = "engine_rbac_setting", comment = "rbac的环境设置")
public class RbacSettingEntity extends UuidEntity {

  /**
   * 序列化ID
   */
  private static final long serialVersionUID = 2662751725141467991L;

  /**
   * 用户和角色的关系：
   *
   * 0：多对多，
   *
   * 1：多对一，
   *
   * 2：一对多，
   *
   * 3：一对一
   */
  @ApiModelProperty(value = "用户和角色的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  @Column(name = "user_role_relation", nullable = false, columnDefinition = "int(11) default 0 COMMENT '用户和角色的关系 0：多对多，1：多对一，2：一对多，3：一对一'")
  @SaturnColumn(description = "用户和角色的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  private Integer userRoleRelation;

  /**
   * 角色和分组的关系：
   *
   * 0：多对多，
   *
   * 1：多对一，
   *
   * 2：一对多，
   *
   * 3：一对一
   */
  @ApiModelProperty(value = "角色和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  @Column(name = "role_group_relation", nullable = false, columnDefinition = "int(11) default 0 COMMENT '角色和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一'")
  @SaturnColumn(description = "角色和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  private Integer roleGroupRelation;

  /**
   * 角色和组织机构的关系：
   *
   * 0：多对多，
   *
   * 1：多对一，
   *
   * 2：一对多，
   *
   * 3：一对一
   */
  @ApiModelProperty(value = "角色和组织机构的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  @Column(name = "role_org_relation", nullable = false, columnDefinition = "int(11) default 0 COMMENT '角色和组织机构的关系 0：多对多，1：多对一，2：一对多，3：一对一'")
  @SaturnColumn(description = "角色和组织机构的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  private Integer roleOrgRelation;

  /**
   * 角色和岗位的关系：
   *
   * 0：多对多，
   *
   * 1：多对一，
   *
   * 2：一对多，
   *
   * 3：一对一
   */
  @ApiModelProperty(value = "角色和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  @Column(name = "role_position_relation", nullable = false, columnDefinition = "int(11) default 0 COMMENT '角色和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一'")
  @SaturnColumn(description = "角色和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  private Integer rolePositionRelation;

  /**
   * The field has no Java initializer, so a new instance returns null here until the value is set
   * or the entity is loaded.
   */
  public Integer getUserRoleRelation() {
    return userRoleRelation;
  }

  /**
   * No check limits the value to 0 through 3; any Integer, including null, is stored as given.
   */
  public void setUserRoleRelation(Integer userRoleRelation) {
    this.userRoleRelation = userRoleRelation;
  }

  /**
   * Returns the role-to-group code, which is null on a new instance until set or loaded.
   */
  public Integer getRoleGroupRelation() {
    return roleGroupRelation;
  }

  /**
   * Stores the value as given, with no range or null check.
   */
  public void setRoleGroupRelation(Integer roleGroupRelation) {
    this.roleGroupRelation = roleGroupRelation;
  }

  /**
   * Returns the role-to-organization code, which is null on a new instance until set or loaded.
   */
  public Integer getRoleOrgRelation() {
    return roleOrgRelation;
  }

  /**
   * Stores the value as given, with no range or null check.
   */
  public void setRoleOrgRelation(Integer roleOrgRelation) {
    this.roleOrgRelation = roleOrgRelation;
  }

  /**
   * Returns the role-to-position code, which is null on a new instance until set or loaded.
   */
  public Integer getRolePositionRelation() {
    return rolePositionRelation;
  }

  /**
   * Stores the value as given, with no range or null check.
   */
  public void setRolePositionRelation(Integer rolePositionRelation) {
    this.rolePositionRelation = rolePositionRelation;
  }
}
