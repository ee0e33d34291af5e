/*
 * Holds one row read from the user-import sheet: account, name, phone, ID-card number and gender
 * text in column orders 0 to 4, plus an Integer gender that has no column annotation. The class
 * has no conversion logic of its own; its getters and setters only move values in and out.
 */
package com.torvevio.platform.user.excel.vo;

import com.torvevio.platform.imports.local.annotations.NebulaExcelImport;
import com.torvevio.platform.kuiper.starter.common.excel.NebulaExcelColumn;

import java.io.Serializable;

/**
 * 用户导入的Excel行；性别以描述导入，转换为性别编码后写入gender
 */
@NebulaExcelImport(startRow = 1)
public class UserImportExcelVo implements Serializable {

  private static final long serialVersionUID = 1617948755264L;

  @NebulaExcelColumn(order = 0, title = "账号")
  private String account;

  @NebulaExcelColumn(order = 1, title = "姓名")
  private String userName;

  @NebulaExcelColumn(order = 2, title = "电话")
  private String phone;

  @NebulaExcelColumn(order = 3, title = "身份证号")
  private String idcard;

  /**
   * Gender arrives here as free text. Only gender, not genderStr, has the Integer type that
   * UserVo.gender uses.
   */
  @NebulaExcelColumn(order = 4, title = "性别")
  private String genderStr;

  private Integer gender;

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

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getIdcard() {
    return idcard;
  }

  public void setIdcard(String idcard) {
    this.idcard = idcard;
  }

  public String getGenderStr() {
    return genderStr;
  }

  public void setGenderStr(String genderStr) {
    this.genderStr = genderStr;
  }

  public Integer getGender() {
    return gender;
  }

  public void setGender(Integer gender) {
    this.gender = gender;
  }

}
