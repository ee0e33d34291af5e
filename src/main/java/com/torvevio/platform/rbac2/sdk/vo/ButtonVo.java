/*
 * Describes a button under a menu, with its code, name, description, system and effective flags,
 * the code of its top-level menu, and who created and last modified it, and when. Unlike the
 * server-side ButtonVo, it links to its menu only by code and holds no competence or role objects.
 */
package com.torvevio.platform.rbac2.sdk.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 功能（菜单）下的按钮信息
 */
@ApiModel(value = "ButtonVo", description = "功能（菜单）下的按钮信息")
public class ButtonVo extends UuidVo {

  /**
   * Fixed serialization version for this class.
   */
  private static final long serialVersionUID = 436381756594728917L;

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

  /** 是否生效 */
  @ApiModelProperty(name = "effective", value = "是否生效")
  private Boolean effective;

  /** 按钮所属顶层功能（菜单）的编码 */
  @ApiModelProperty(name = "topCompetenceCode", value = "按钮所属顶层功能（菜单）的编码")
  private String topCompetenceCode;

  /** 创建时间 */
  @ApiModelProperty(name = "createTime", value = "创建时间")
  private Date createTime;

  /** 创建人账号 */
  @ApiModelProperty(name = "createAccount", value = "创建人账号")
  private String createAccount;

  /** 修改时间 */
  @ApiModelProperty(name = "modifyTime", value = "修改时间")
  private Date modifyTime;

  /** 修改人账号 */
  @ApiModelProperty(name = "modifyAccount", value = "修改人账号")
  private String modifyAccount;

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

  /**
   * Returns the boxed flag, which can be null.
   */
  public Boolean getSystem() {
    return system;
  }

  public void setSystem(Boolean system) {
    this.system = system;
  }

  /**
   * Returns the boxed flag, which can be null, so a plain boolean check risks unboxing failure.
   */
  public Boolean getEffective() {
    return effective;
  }

  public void setEffective(Boolean effective) {
    this.effective = effective;
  }

  /**
   * Returns the code only, not the menu itself.
   */
  public String getTopCompetenceCode() {
    return topCompetenceCode;
  }

  public void setTopCompetenceCode(String topCompetenceCode) {
    this.topCompetenceCode = topCompetenceCode;
  }

  public Date getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  public String getCreateAccount() {
    return createAccount;
  }

  public void setCreateAccount(String createAccount) {
    this.createAccount = createAccount;
  }

  /**
   * Returns the stored Date reference, not a copy.
   */
  public Date getModifyTime() {
    return modifyTime;
  }

  public void setModifyTime(Date modifyTime) {
    this.modifyTime = modifyTime;
  }

  public String getModifyAccount() {
    return modifyAccount;
  }

  public void setModifyAccount(String modifyAccount) {
    this.modifyAccount = modifyAccount;
  }

}
