/*
 * Data object carrying RBAC environment settings: how users relate to roles, how roles relate to
 * groups, organizations and positions, plus a project name. It extends UuidVo and adds plain
 * getters and setters with no checks, so any Integer, including null, can be stored and read back
 * unchanged. The Swagger annotations describe each field in the API model, and SaturnColumn gives
 * each one a description.
 */
package com.torvevio.platform.rbac.server.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 
 * @Description: rbac环境设置
 */
@ApiModel(value = "RbacSettingVo", description = "rbac环境设置")
public class RbacSettingVo extends UuidVo {

  private static final long serialVersionUID = 2662751725141467991L;

  /**
   * All four relation fields share one code: 0 many-to-many, 1 many-to-one, 2 one-to-many, 3
   * one-to-one; values outside 0 to 3 are not rejected here.
   */
  @ApiModelProperty(value = "用户和角色的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  @SaturnColumn(description = "用户和角色的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  private Integer userRoleRelation;

  @ApiModelProperty(value = "角色和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  @SaturnColumn(description = "角色和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  private Integer roleGroupRelation;

  @ApiModelProperty(value = "角色和组织机构的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  @SaturnColumn(description = "角色和组织机构的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  private Integer roleOrgRelation;

  @ApiModelProperty(value = "角色和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  @SaturnColumn(description = "角色和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一")
  private Integer rolePositionRelation;

  /**
   * Unlike the relation fields, the API property name is set explicitly, and its description is
   * just the field name.
   */
  @ApiModelProperty(name = "projectName", value = "projectName")
  @SaturnColumn(description = "项目名称")
  private String projectName;

  /**
   * @return the projectName
   */
  public String getProjectName() {
    return projectName;
  }

  /**
   * @param projectName the projectName to set
   */
  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public Integer getUserRoleRelation() {
    return userRoleRelation;
  }

  public void setUserRoleRelation(Integer userRoleRelation) {
    this.userRoleRelation = userRoleRelation;
  }

  public Integer getRoleGroupRelation() {
    return roleGroupRelation;
  }

  public void setRoleGroupRelation(Integer roleGroupRelation) {
    this.roleGroupRelation = roleGroupRelation;
  }

  public Integer getRoleOrgRelation() {
    return roleOrgRelation;
  }

  public void setRoleOrgRelation(Integer roleOrgRelation) {
    this.roleOrgRelation = roleOrgRelation;
  }

  public Integer getRolePositionRelation() {
    return rolePositionRelation;
  }

  public void setRolePositionRelation(Integer rolePositionRelation) {
    this.rolePositionRelation = rolePositionRelation;
  }

}
