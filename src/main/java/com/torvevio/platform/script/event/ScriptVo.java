/*
 * Data holder for one script record. It stores the script's name, language, description and its
 * file's location in file storage, along with tenant and audit fields for who created and last
 * modified it and when. The identifier comes from UuidVo; this class adds only fields and plain
 * accessors.
 */
package com.torvevio.platform.script.event;

import com.torvevio.platform.common.vo.UuidVo;

import java.util.Date;

/**
 * 脚本信息（脚本内容本身保存在文件存储中，这里只记录名称、语言和文件位置）
 */
public class ScriptVo extends UuidVo {

  /**
   * A fixed serialVersionUID keeps serialized instances compatible for as long as the value is
   * unchanged.
   */
  private static final long serialVersionUID = 2813405567139455781L;

  /**
   * 脚本名称（唯一）
   */
  private String name;

  /**
   * 脚本语言，例如groovy
   */
  private String language;

  /**
   * 脚本说明
   */
  private String description;

  /**
   * 脚本文件在文件存储中的文件名
   */
  private String fileName;

  /**
   * 脚本文件在文件存储中的相对路径
   */
  private String fileCode;

  private String tenantCode;

  private String createAccount;

  /**
   * Date is mutable, and this getter and setter pass the same instance through, so changing a
   * returned Date changes this object; the same applies to modifyTime.
   */
  private Date createTime;

  private String modifyAccount;

  private Date modifyTime;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getFileCode() {
    return fileCode;
  }

  public void setFileCode(String fileCode) {
    this.fileCode = fileCode;
  }

  public String getTenantCode() {
    return tenantCode;
  }

  public void setTenantCode(String tenantCode) {
    this.tenantCode = tenantCode;
  }

  public String getCreateAccount() {
    return createAccount;
  }

  public void setCreateAccount(String createAccount) {
    this.createAccount = createAccount;
  }

  public Date getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  public String getModifyAccount() {
    return modifyAccount;
  }

  public void setModifyAccount(String modifyAccount) {
    this.modifyAccount = modifyAccount;
  }

  public Date getModifyTime() {
    return modifyTime;
  }

  public void setModifyTime(Date modifyTime) {
    this.modifyTime = modifyTime;
  }
}
