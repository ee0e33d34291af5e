/*
 * Describes one function, which may be a menu item or an interface resource, with its code,
 * labels, URL resource, allowed request methods, order, status and icon. A parent reference to
 * another CompetenceVo lets instances form a tree. Flags such as status, menu item and path
 * parameters are Integers holding 1 or 0 and may also be null.
 */
package com.torvevio.platform.rbac.server.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 功能（菜单、接口资源）信息
 */
@ApiModel(value = "CompetenceVo", description = "功能（菜单、接口资源）信息")
public class CompetenceVo extends UuidVo {

  /**
   * Fixed serialization version for this class.
   */
  private static final long serialVersionUID = 1649312403716515088L;

  /** 功能编码 */
  @ApiModelProperty(name = "code", value = "功能编码")
  private String code;

  /** 功能说明（菜单名） */
  @ApiModelProperty(name = "comment", value = "功能说明（菜单名）")
  private String comment;

  /** 功能描述 */
  @ApiModelProperty(name = "description", value = "功能描述")
  private String description;

  /** 功能对应的URL资源 */
  @ApiModelProperty(name = "resource", value = "功能对应的URL资源")
  private String resource;

  /** 允许的请求方法，多个以逗号分隔 */
  @ApiModelProperty(name = "methods", value = "允许的请求方法，多个以逗号分隔")
  private String methods;

  /** 排序索引 */
  @ApiModelProperty(name = "sortIndex", value = "排序索引")
  private Integer sortIndex;

  /** 状态：1正常，0禁用 */
  @ApiModelProperty(name = "tstatus", value = "状态：1正常，0禁用")
  private Integer tstatus;

  /** 是否是菜单项：1是，0否（接口） */
  @ApiModelProperty(name = "viewItem", value = "是否是菜单项：1是，0否（接口）")
  private Integer viewItem;

  /** URL中是否带有路径参数：1是，0否 */
  @ApiModelProperty(name = "extractUri", value = "URL中是否带有路径参数：1是，0否")
  private Integer extractUri;

  /** 菜单图标 */
  @ApiModelProperty(name = "icon", value = "菜单图标")
  private String icon;

  /** 所属分组（接口的swagger标签） */
  @ApiModelProperty(name = "tag", value = "所属分组（接口的swagger标签）")
  private String tag;

  /** 功能类型 */
  @ApiModelProperty(name = "type", value = "功能类型")
  private Integer type;

  /** 父级功能 */
  @ApiModelProperty(name = "parent", value = "父级功能")
  private CompetenceVo parent;

  /** 创建时间 */
  @ApiModelProperty(name = "createDate", value = "创建时间")
  private Date createDate;

  /** 修改时间 */
  @ApiModelProperty(name = "modifyDate", value = "修改时间")
  private Date modifyDate;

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

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getResource() {
    return resource;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  /**
   * Returns the raw comma-separated string exactly as stored.
   */
  public String getMethods() {
    return methods;
  }

  public void setMethods(String methods) {
    this.methods = methods;
  }

  public Integer getSortIndex() {
    return sortIndex;
  }

  public void setSortIndex(Integer sortIndex) {
    this.sortIndex = sortIndex;
  }

  /**
   * Returns the boxed status, so comparing it to 1 or 0 must allow for null.
   */
  public Integer getTstatus() {
    return tstatus;
  }

  public void setTstatus(Integer tstatus) {
    this.tstatus = tstatus;
  }

  public Integer getViewItem() {
    return viewItem;
  }

  public void setViewItem(Integer viewItem) {
    this.viewItem = viewItem;
  }

  public Integer getExtractUri() {
    return extractUri;
  }

  public void setExtractUri(Integer extractUri) {
    this.extractUri = extractUri;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  /**
   * Returns the parent object directly; it is null for a top-level function.
   */
  public CompetenceVo getParent() {
    return parent;
  }

  public void setParent(CompetenceVo parent) {
    this.parent = parent;
  }

  public Date getCreateDate() {
    return createDate;
  }

  public void setCreateDate(Date createDate) {
    this.createDate = createDate;
  }

  public Date getModifyDate() {
    return modifyDate;
  }

  public void setModifyDate(Date modifyDate) {
    this.modifyDate = modifyDate;
  }
}
