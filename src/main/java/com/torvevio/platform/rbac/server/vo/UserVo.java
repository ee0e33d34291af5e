/*
 * Carries a user's account, name, password, phone, ID card number, avatar, status, login times,
 * creation time and roles for transfer and Swagger documentation. It is a separate class from the
 * user module's UserVo that SecurityUtils returns, though both share the simple name. Roles are
 * held as a set of this package's RoleVo.
 */
package com.torvevio.platform.rbac.server.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

/**
 * 用户信息
 */
@ApiModel(value = "UserVo", description = "用户信息")
public class UserVo extends UuidVo {

  /**
   * Fixed serialization version for this class.
   */
  private static final long serialVersionUID = 13332240722964147L;

  /** 账号 */
  @ApiModelProperty(name = "account", value = "账号")
  private String account;

  /** 用户姓名 */
  @ApiModelProperty(name = "userName", value = "用户姓名")
  private String userName;

  /** 密码 */
  @ApiModelProperty(name = "password", value = "密码")
  private String password;

  /** 手机号 */
  @ApiModelProperty(name = "phone", value = "手机号")
  private String phone;

  /** 状态：1正常，0禁用 */
  @ApiModelProperty(name = "useStatus", value = "状态：1正常，0禁用")
  private Integer useStatus;

  /** 上次登录时间 */
  @ApiModelProperty(name = "lastloginTime", value = "上次登录时间")
  private Date lastloginTime;

  /** 本次登录时间 */
  @ApiModelProperty(name = "entryTime", value = "本次登录时间")
  private Date entryTime;

  /** 身份证号 */
  @ApiModelProperty(name = "idcard", value = "身份证号")
  private String idcard;

  /** 头像 */
  @ApiModelProperty(name = "userHead", value = "头像")
  private String userHead;

  /** 创建时间 */
  @ApiModelProperty(name = "createTime", value = "创建时间")
  private Date createTime;

  /** 用户具备的角色 */
  @ApiModelProperty(name = "roles", value = "用户具备的角色")
  private Set<RoleVo> roles;

  public String getAccount() {
    return account;
  }

  public void setAccount(String account) {
    this.account = account;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  /**
   * Returns the stored value exactly as it was set.
   */
  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public Integer getUseStatus() {
    return useStatus;
  }

  public void setUseStatus(Integer useStatus) {
    this.useStatus = useStatus;
  }

  /**
   * Returns the stored Date reference, not a copy.
   */
  public Date getLastloginTime() {
    return lastloginTime;
  }

  public void setLastloginTime(Date lastloginTime) {
    this.lastloginTime = lastloginTime;
  }

  public Date getEntryTime() {
    return entryTime;
  }

  public void setEntryTime(Date entryTime) {
    this.entryTime = entryTime;
  }

  public String getIdcard() {
    return idcard;
  }

  public void setIdcard(String idcard) {
    this.idcard = idcard;
  }

  public String getUserHead() {
    return userHead;
  }

  public void setUserHead(String userHead) {
    this.userHead = userHead;
  }

  public Date getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  /**
   * Returns the stored set itself, so changes made through it show in this object.
   */
  public Set<RoleVo> getRoles() {
    return roles;
  }

  public void setRoles(Set<RoleVo> roles) {
    this.roles = roles;
  }
}
