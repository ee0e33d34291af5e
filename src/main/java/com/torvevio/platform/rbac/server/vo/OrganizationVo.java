/*
 * Holds an organization's name, type, description and 1/0 status for transfer and Swagger
 * documentation, with its identity coming from UuidVo.
 */
package com.torvevio.platform.rbac.server.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 组织机构信息
 */
@ApiModel(value = "OrganizationVo", description = "组织机构信息")
public class OrganizationVo extends UuidVo {

  /**
   * Fixed serialization version for this class.
   */
  private static final long serialVersionUID = 1514128968920400757L;

  /** 组织机构名称 */
  @ApiModelProperty(name = "orgName", value = "组织机构名称")
  private String orgName;

  /** 组织机构类型 */
  @ApiModelProperty(name = "type", value = "组织机构类型")
  private Integer type;

  /** 组织机构描述 */
  @ApiModelProperty(name = "description", value = "组织机构描述")
  private String description;

  /** 状态：1正常，0禁用 */
  @ApiModelProperty(name = "tstatus", value = "状态：1正常，0禁用")
  private Integer tstatus;

  public String getOrgName() {
    return orgName;
  }

  public void setOrgName(String orgName) {
    this.orgName = orgName;
  }

  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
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
