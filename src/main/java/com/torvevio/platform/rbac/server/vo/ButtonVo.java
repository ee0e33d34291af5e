/*
 * Carries a button's code, name, description and system flag, the menu it belongs to, the
 * interface competences it is bound to, the roles bound to it, and its create and modify times,
 * for transfer and Swagger documentation.
 */
package com.torvevio.platform.rbac.server.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

/**
 * 按钮信息
 */
@ApiModel(value = "ButtonVo", description = "按钮信息")
public class ButtonVo extends UuidVo {

  /**
   * Fixed serialization version; changing it makes instances serialized under the old value
   * unreadable.
   */
  private static final long serialVersionUID = 4465492708925977914L;

  /** 按钮编码 */
  @ApiModelProperty(name = "code", value = "按钮编码")
  private String code;

  /** 按钮名称 */
  @ApiModelProperty(name = "name", value = "按钮名称")
  private String name;

  /** 按钮描述 */
  @ApiModelProperty(name = "buttonDesc", value = "按钮描述")
  private String buttonDesc;

  /** 是否系统按钮 */
  @ApiModelProperty(name = "system", value = "是否系统按钮")
  private Boolean system;

  /** 按钮所属的菜单 */
  @ApiModelProperty(name = "competence", value = "按钮所属的菜单")
  private CompetenceVo competence;

  /** 按钮绑定的功能接口 */
  @ApiModelProperty(name = "competences", value = "按钮绑定的功能接口")
  private Set<CompetenceVo> competences;

  /** 按钮绑定的角色 */
  @ApiModelProperty(name = "roles", value = "按钮绑定的角色")
  private Set<RoleVo> roles;

  /** 创建时间 */
  @ApiModelProperty(name = "createTime", value = "创建时间")
  private Date createTime;

  /** 修改时间 */
  @ApiModelProperty(name = "modifyTime", value = "修改时间")
  private Date modifyTime;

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

  public String getButtonDesc() {
    return buttonDesc;
  }

  public void setButtonDesc(String buttonDesc) {
    this.buttonDesc = buttonDesc;
  }

  public Boolean getSystem() {
    return system;
  }

  public void setSystem(Boolean system) {
    this.system = system;
  }

  /**
   * Returns the owning menu object, not a copy.
   */
  public CompetenceVo getCompetence() {
    return competence;
  }

  public void setCompetence(CompetenceVo competence) {
    this.competence = competence;
  }

  /**
   * Returns the stored set reference itself, so changes made through it show in this object.
   */
  public Set<CompetenceVo> getCompetences() {
    return competences;
  }

  public void setCompetences(Set<CompetenceVo> competences) {
    this.competences = competences;
  }

  public Set<RoleVo> getRoles() {
    return roles;
  }

  public void setRoles(Set<RoleVo> roles) {
    this.roles = roles;
  }

  public Date getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  public Date getModifyTime() {
    return modifyTime;
  }

  public void setModifyTime(Date modifyTime) {
    this.modifyTime = modifyTime;
  }
}
