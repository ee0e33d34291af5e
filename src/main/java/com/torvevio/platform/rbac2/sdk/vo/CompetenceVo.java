/*
 * Carries one node of the competence tree to callers of the rbac2 SDK. A node is either a menu or
 * an API resource, with its URL, allowed methods, status, order, buttons and the roles that may
 * reach it. The tree shape lives in two references, parent and children, and the setters never
 * keep them in step, so setting one side leaves the other untouched. Methods and roles are kept as
 * raw comma-separated strings and are not parsed anywhere in this class.
 */
package com.torvevio.platform.rbac2.sdk.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

/**
 * 功能（菜单、接口资源）信息，功能树中的节点
 */
@ApiModel(value = "CompetenceVo", description = "功能（菜单、接口资源）信息，功能树中的节点")
public class CompetenceVo extends UuidVo {

  /**
   * Fixed serialization version; changing it makes instances written under the old value fail to
   * deserialize.
   */
  private static final long serialVersionUID = 1711291535688888036L;

  /** 功能编码 */
  @ApiModelProperty(name = "code", value = "功能编码")
  private String code;

  /** 功能说明（菜单名） */
  @ApiModelProperty(name = "comment", value = "功能说明（菜单名）")
  private String comment;

  /** 功能对应的URL资源 */
  @ApiModelProperty(name = "resource", value = "功能对应的URL资源")
  private String resource;

  /** 允许的请求方法，多个以逗号分隔 */
  @ApiModelProperty(name = "methods", value = "允许的请求方法，多个以逗号分隔")
  private String methods;

  /** 是否是菜单项：1是，0否 */
  @ApiModelProperty(name = "viewItem", value = "是否是菜单项：1是，0否")
  private Integer viewItem;

  /** 状态：1正常，0禁用 */
  @ApiModelProperty(name = "tstatus", value = "状态：1正常，0禁用")
  private Integer tstatus;

  /** 排序索引 */
  @ApiModelProperty(name = "sortIndex", value = "排序索引")
  private Integer sortIndex;

  /** 是否为提取的URI */
  @ApiModelProperty(name = "extractUri", value = "URL中是否带有路径参数：1是，0否")
  private Integer extractUri;

  /** 父级功能 */
  @ApiModelProperty(name = "parent", value = "父级功能")
  private CompetenceVo parent;

  /** 子级功能 */
  @ApiModelProperty(name = "children", value = "子级功能")
  private Set<CompetenceVo> children;

  /** 功能下的按钮 */
  @ApiModelProperty(name = "buttons", value = "功能下的按钮")
  private Set<ButtonVo> buttons;

  /** 可访问该功能的角色，形如“租户编码|角色编码”，多个以逗号分隔 */
  @ApiModelProperty(name = "roles", value = "可访问该功能的角色，形如“租户编码|角色编码”，多个以逗号分隔")
  private String roles;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getResource() {
    return resource;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  /**
   * Returns the raw comma-separated string, e.g. GET,POST; splitting it is left to the caller.
   */
  public String getMethods() {
    return methods;
  }

  public void setMethods(String methods) {
    this.methods = methods;
  }

  public Integer getViewItem() {
    return viewItem;
  }

  public void setViewItem(Integer viewItem) {
    this.viewItem = viewItem;
  }

  public Integer getTstatus() {
    return tstatus;
  }

  public void setTstatus(Integer tstatus) {
    this.tstatus = tstatus;
  }

  public Integer getSortIndex() {
    return sortIndex;
  }

  public void setSortIndex(Integer sortIndex) {
    this.sortIndex = sortIndex;
  }

  public Integer getExtractUri() {
    return extractUri;
  }

  public void setExtractUri(Integer extractUri) {
    this.extractUri = extractUri;
  }

  public CompetenceVo getParent() {
    return parent;
  }

  /**
   * Only stores the reference; the parent's children set is not updated by this call.
   */
  public void setParent(CompetenceVo parent) {
    this.parent = parent;
  }

  /**
   * Returns the stored set itself, or null when it was never set. Once parent is also filled, the
   * two links form a cycle, so anything walking both links must stop at nodes it has already
   * visited.
   */
  public Set<CompetenceVo> getChildren() {
    return children;
  }

  public void setChildren(Set<CompetenceVo> children) {
    this.children = children;
  }

  public Set<ButtonVo> getButtons() {
    return buttons;
  }

  public void setButtons(Set<ButtonVo> buttons) {
    this.buttons = buttons;
  }

  public String getRoles() {
    return roles;
  }

  public void setRoles(String roles) {
    this.roles = roles;
  }

}
