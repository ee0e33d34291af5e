/*
 * Holds a position's code, name and creation time for transfer and Swagger documentation.
 */
package com.torvevio.platform.rbac.server.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 岗位信息
 */
@ApiModel(value = "PositionVo", description = "岗位信息")
public class PositionVo extends UuidVo {

  /**
   * Fixed serialization version for this class.
   */
  private static final long serialVersionUID = 4252450957049668183L;

  /** 岗位编码 */
  @ApiModelProperty(name = "code", value = "岗位编码")
  private String code;

  /** 岗位名称 */
  @ApiModelProperty(name = "name", value = "岗位名称")
  private String name;

  /** 创建时间 */
  @ApiModelProperty(name = "createTime", value = "创建时间")
  private Date createTime;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the stored Date reference, not a copy.
   */
  public Date getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }
}
