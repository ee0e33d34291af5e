/*
 * JPA mapping for engine_environment_variable, one configurable key/value pair per row with a
 * code, a type and a status. The value is always stored as a string and paramType only labels it,
 * so conversion to a number, boolean or date is left to callers. The class sets no defaults,
 * including for createDate.
 */
package com.torvevio.platform.core.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "engine_environment_variable")
public class EnvironmentVariableEntity extends UuidEntity {

  /**
   * 环境变量编码
   */
  @Column(name = "param_code")
  private String paramCode;

  /**
   * 环境变量名称（键）
   */
  @Column(name = "param_key")
  private String paramKey;

  /**
   * 环境变量值
   */
  @Column(name = "param_value")
  private String paramValue;

  /**
   * 环境变量类型：01为数字，02为字符串，03为逻辑，04为日期
   */
  @Column(name = "param_type")
  private String paramType;

  /**
   * 环境变量状态：0为停用，1为启用
   */
  @Column(name = "param_status")
  private Integer paramStatus;

  /**
   * Never set by this class; it stays null unless a caller assigns it before saving.
   */
  @Column(name = "create_date")
  private Date createDate;

  /**
   * Plain project-name string, used the same way as in the other engine entities.
   */
  @Column(name = "project_name")
  private String projectName;

  public String getParamCode() {
    return paramCode;
  }

  public void setParamCode(String paramCode) {
    this.paramCode = paramCode;
  }

  public String getParamKey() {
    return paramKey;
  }

  public void setParamKey(String paramKey) {
    this.paramKey = paramKey;
  }

  public String getParamValue() {
    return paramValue;
  }

  public void setParamValue(String paramValue) {
    this.paramValue = paramValue;
  }

  public String getParamType() {
    return paramType;
  }

  public void setParamType(String paramType) {
    this.paramType = paramType;
  }

  /**
   * The status is an Integer wrapper, so it may also be null, which is neither of the two
   * documented states.
   */
  public Integer getParamStatus() {
    return paramStatus;
  }

  public void setParamStatus(Integer paramStatus) {
    this.paramStatus = paramStatus;
  }

  public Date getCreateDate() {
    return createDate;
  }

  public void setCreateDate(Date createDate) {
    this.createDate = createDate;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
