/*
 * Holds a user group's name, description and 1/0 status for transfer and Swagger documentation,
 * with its identity coming from UuidVo.
 */
package com.torvevio.platform.rbac.server.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 用户组信息
 */
@ApiModel(value = "UserGroupVo", description = "用户组信息")
public class UserGroupVo extends UuidVo {

  /**
   * Fixed serialization version for this class.
   */
  private static final long serialVersionUID = 1601514355727696562L;

  /** 用户组名称 */
  @ApiModelProperty(name = "groupName", value = "用户组名称")
  private String groupName;

  /** 用户组描述 */
  @ApiModelProperty(name = "groupDescription", value = "用户组描述")
  private String groupDescription;

  /** 状态：1正常，0禁用 */
  @ApiModelProperty(name = "tstatus", value = "状态：1正常，0禁用")
  private Integer tstatus;

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public String getGroupDescription() {
    return groupDescription;
  }

  public void setGroupDescription(String groupDescription) {
    this.groupDescription = groupDescription;
  }

  /**
   * Returns the boxed status, which can be null.
   */
  public Integer getTstatus() {
    return tstatus;
  }

  public void setTstatus(Integer tstatus) {
    this.tstatus = tstatus;
  }
}
