/*
 * Maps a prefabricated value definition for one data-permission type: a unique code, a name, an
 * order, an enabled status, and a source type that says where the values come from. By their
 * descriptions, the four nullable source fields match the four documented type codes: an
 * implementation class plus method, a data view field code, a groovy script name and a service
 * name. Rows are marked deleted through a flag rather than removed. Each row also carries an
 * optional project name and remark.
 */
package com.torvevio.platform.core.entity.dauth;

import com.torvevio.platform.core.entity.UuidOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * @description : 数据权限预制值实体
 */
@ApiModel(value = "DataAuthPrefabricateEntity", description = "数据权限预制值实体")
@Entity
@Table(name = "engine_data_auth_prefabricate")
@org.hibernate.annotations.Table(appliesTo = "engine_data_auth_prefabricate", comment = "数据权限预制值实体")
public class DataAuthPrefabricateEntity extends UuidOpEntity {
  private static final long serialVersionUID = -1L;

  /**
   * Documented as required, but the column has no not-null constraint and accepts null.
   */
  @ApiModelProperty(name = "name", value = "预制值名称", required = true)
  @Column(name = "name", length = 64, columnDefinition = "varchar(64) COMMENT '预制值名称'")
  @SaturnColumn(description = "预制值名称")
  private String name;

  /**
   * Unique across the whole table, not per type or project, so two rows cannot share a code even
   * under different permission types.
   */
  @ApiModelProperty(name = "code", value = "关联的种类编码", required = true)
  @Column(name = "code", length = 64, nullable = false, unique = true, columnDefinition = "varchar(64) COMMENT '关联的种类编码'")
  @SaturnColumn(description = "关联的种类编码")
  private String code;

  /**
   * The column text limits the order to zero or more; this class does not check it.
   */
  @ApiModelProperty(name = "sortIndex", value = "排序", required = true)
  @Column(name = "sort_index", nullable = false, columnDefinition = "int(11) COMMENT '排序  取值范围：大于等于0'")
  @SaturnColumn(description = "排序")
  private Integer sortIndex;

  /**
   * Only 0 (disabled) and 1 (enabled) are documented; the Integer accepts any value and nothing
   * here checks it.
   */
  @ApiModelProperty(name = "tstatus", value = "状态  取值范围：禁用：0  启用：1", required = true)
  @Column(name = "tstatus", nullable = false, columnDefinition = "int(2) COMMENT '状态  取值范围：禁用：0  启用：1'")
  @SaturnColumn(description = "状态")
  private Integer tstatus;

  /**
   * Required lazy link to the permission type these values serve; reading it needs an open
   * session.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "auth_type_id", nullable = false, columnDefinition = "varchar(64) COMMENT '关联种类'")
  @SaturnColumn(description = "关联种类")
  private DataAuthTypeEntity authType;

  /**
   * Codes per the column text are 0 implementation class, 1 data view, 2 groovy script and 3
   * service source. For example, a row with type 2 names its script in scriptName, and the other
   * source fields can stay null.
   */
  @ApiModelProperty(name = "type", value = "自定义预制值类型 0：实现类，1：数据视图，2：groovy脚本，3：服务源", required = true)
  @Column(name = "type", nullable = false, columnDefinition = "int(1) COMMENT '自定义预制值类型 0：实现类，1：数据视图，2：groovy脚本，3：服务源'")
  @SaturnColumn(description = "自定义预制值类型")
  private Integer type;

  /**
   * Holds a class path together with a method name in one string, as the column text describes;
   * this class does not split or parse it.
   */
  @ApiModelProperty(name = "customClass", value = "自定义实现类路径 + 方法名")
  @Column(name = "custom_class", nullable = true, columnDefinition = "varchar(255) COMMENT '自定义实现类路径 + 方法名'")
  @SaturnColumn(description = "自定义实现类路径 + 方法名")
  private String customClass;

  /**
   * Described as a unique script name, though the column itself carries no unique constraint.
   */
  @ApiModelProperty(name = "scriptName", value = "自定义groovy脚本唯一名称")
  @Column(name = "script_name", columnDefinition = "varchar(255) COMMENT '自定义groovy脚本唯一名称'")
  @SaturnColumn(description = "自定义groovy脚本唯一名称")
  private String scriptName;


  @ApiModelProperty(name = "dataViewFieldCode", value = "数据视图字段编码")
  @Column(name = "data_view_fieldcode", nullable = true, columnDefinition = "varchar(255) COMMENT '数据视图字段编码'")
  @SaturnColumn(description = "数据视图字段编码")
  private String dataViewFieldCode;

  @ApiModelProperty(name = "serviceName", value = "服务源名称", required = false)
  @Column(name = "service_name", length = 255, nullable = true, columnDefinition = "varchar(255) COMMENT '服务源名称'")
  @SaturnColumn(description = "服务源名称")
  private String serviceName;

  /**
   * Free text of up to 100 characters naming the data type the source returns.
   */
  @ApiModelProperty(name = "dataType", value = "返回数据类型")
  @Column(name = "data_type", nullable = true, columnDefinition = "varchar(100) COMMENT '返回数据类型'")
  @SaturnColumn(description = "返回数据类型")
  private String dataType;

  /**
   * The column is non-null with a database default of 0; 1 marks the row deleted while leaving it
   * in the table.
   */
  @ApiModelProperty(name = "isDelete", value = "逻辑删除标识 1:已经删除 0:未删除")
  @Column(name = "is_delete", nullable = false, columnDefinition = "bit(1) default 0 COMMENT '逻辑删除标识 1:已经删除 0:未删除'")
  @SaturnColumn(description = "逻辑删除标识 1:已经删除 0:未删除")
  private Boolean isDelete;

  /**
   * Exposed in the API model under the name "desc", while the field and column are named remark.
   */
  @ApiModelProperty(name = "desc", value = "描述")
  @Column(name = "remark", nullable = true, columnDefinition = "varchar(2000) COMMENT '描述'")
  @SaturnColumn(description = "描述")
  private String remark;

  @ApiModelProperty(value = "项目名")
  @Column(name = "project_name", columnDefinition = "varchar(255) default '' COMMENT '项目名'")
  @SaturnColumn(description = "项目名")
  private String projectName;


  public Integer getTstatus() {
    return tstatus;
  }

  public void setTstatus(Integer tstatus) {
    this.tstatus = tstatus;
  }

  public String getCustomClass() {
    return customClass;
  }

  public void setCustomClass(String customClass) {
    this.customClass = customClass;
  }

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

  public DataAuthTypeEntity getAuthType() {
    return authType;
  }

  public void setAuthType(DataAuthTypeEntity authType) {
    this.authType = authType;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public Integer getSortIndex() {
    return sortIndex;
  }

  public void setSortIndex(Integer sortIndex) {
    this.sortIndex = sortIndex;
  }

  /**
   * This accessor pair names the flag as the bean property "delete", not "isDelete", so anything
   * binding by bean property name sees delete.
   */
  public Boolean getDelete() {
    return isDelete;
  }

  public void setDelete(Boolean delete) {
    isDelete = delete;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getDataType() {
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  public String getScriptName() {
    return scriptName;
  }

  public void setScriptName(String scriptName) {
    this.scriptName = scriptName;
  }

  public String getDataViewFieldCode() {
    return dataViewFieldCode;
  }

  public void setDataViewFieldCode(String dataViewFieldCode) {
    this.dataViewFieldCode = dataViewFieldCode;
  }

  public String getRemark() {
    return remark;
  }

  public void setRemark(String remark) {
    this.remark = remark;
  }
}
