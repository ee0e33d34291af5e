/*
 * Describes one row of the administrative-region Excel export: seven String cells, with
 * NebulaExcelColumn order values 0 to 6 giving each column its place and title. It is a plain
 * Serializable holder with getters and setters. The parent code and name are flat Strings, so a
 * row carries no link to another row or to an entity.
 */
package com.torvevio.platform.user.excel.vo;

import com.torvevio.platform.kuiper.starter.common.excel.NebulaExcelColumn;

import java.io.Serializable;

/**
 * 行政区划导出的Excel行（含上级区划的编码与名称）
 */
public class AdministrativeRegionExportVo implements Serializable {

  /**
   * Kept fixed so serialized rows stay compatible across builds of this class.
   */
  private static final long serialVersionUID = 17492143978103L;

  @NebulaExcelColumn(order = 0, title = "区划编码")
  private String regionCode;

  @NebulaExcelColumn(order = 1, title = "区划名称")
  private String regionName;

  /**
   * Coordinates are held as text, matching the String longitude and latitude of
   * AdministrativeRegionEntity, so values move from the entity without a type change.
   */
  @NebulaExcelColumn(order = 2, title = "经度")
  private String longitude;

  @NebulaExcelColumn(order = 3, title = "纬度")
  private String latitude;

  @NebulaExcelColumn(order = 4, title = "邮箱")
  private String email;

  @NebulaExcelColumn(order = 5, title = "上级区划编码")
  private String parentCode;

  @NebulaExcelColumn(order = 6, title = "上级区划名称")
  private String parentName;

  public String getRegionCode() {
    return regionCode;
  }

  public void setRegionCode(String regionCode) {
    this.regionCode = regionCode;
  }

  public String getRegionName() {
    return regionName;
  }

  public void setRegionName(String regionName) {
    this.regionName = regionName;
  }

  public String getLongitude() {
    return longitude;
  }

  public void setLongitude(String longitude) {
    this.longitude = longitude;
  }

  public String getLatitude() {
    return latitude;
  }

  public void setLatitude(String latitude) {
    this.latitude = latitude;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getParentCode() {
    return parentCode;
  }

  public void setParentCode(String parentCode) {
    this.parentCode = parentCode;
  }

  public String getParentName() {
    return parentName;
  }

  public void setParentName(String parentName) {
    this.parentName = parentName;
  }

}
