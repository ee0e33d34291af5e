/*
 * JPA mapping for engine_dataview_field, one column exposed by a DataViewEntity. It joins that
 * view lazily through data_view and appears in the view's fields set. A row carries the column
 * name and type, a display name, a sort position and an optional target table and field, plus an
 * enum source string and an auth type code. DataViewFilterEntity rows can also point at a field
 * through their field column, so a field may be referenced by filters as well as by its view.
 */
package com.torvevio.platform.core.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "engine_dataview_field")
public class DataViewFieldEntity extends UuidEntity {

  /**
   * Integer code that this class does not interpret.
   */
  @Column(name = "auth_type")
  private Integer authType;

  /**
   * Owning side of DataViewEntity.fields; setting this reference is what stores the link, and
   * updating the view's set alone does not.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "data_view")
  private DataViewEntity dataView;

  @Column(name = "display_name")
  private String displayName;

  /**
   * Enum source kept as raw text and not resolved here.
   */
  @Column(name = "enumsource")
  private String enumsource;

  @Column(name = "field_name")
  private String fieldName;

  @Column(name = "field_type")
  private String fieldType;

  /**
   * Boolean wrapper with three states: true, false, and null when unset.
   */
  @Column(name = "physical")
  private Boolean physical;

  @Column(name = "schema_name")
  private String schemaName;

  /**
   * Orders fields within a view; nothing here keeps the values unique or consecutive, so two
   * fields can share an index.
   */
  @Column(name = "sort_index")
  private Integer sortIndex;

  /**
   * Forms a pair with targetTable below, but the two are independent strings and can be set
   * separately or left null.
   */
  @Column(name = "target_field")
  private String targetField;

  @Column(name = "target_table")
  private String targetTable;

  @Column(name = "tstatus")
  private Integer tstatus;

  /**
   * Code string separate from fieldName; this class does not relate the two.
   */
  @Column(name = "code")
  private String code;

  @Column(name = "project_name")
  private String projectName;

  public Integer getAuthType() {
    return authType;
  }

  public void setAuthType(Integer authType) {
    this.authType = authType;
  }

  public DataViewEntity getDataView() {
    return dataView;
  }

  public void setDataView(DataViewEntity dataView) {
    this.dataView = dataView;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getEnumsource() {
    return enumsource;
  }

  public void setEnumsource(String enumsource) {
    this.enumsource = enumsource;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getFieldType() {
    return fieldType;
  }

  public void setFieldType(String fieldType) {
    this.fieldType = fieldType;
  }

  public Boolean getPhysical() {
    return physical;
  }

  public void setPhysical(Boolean physical) {
    this.physical = physical;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }

  public Integer getSortIndex() {
    return sortIndex;
  }

  public void setSortIndex(Integer sortIndex) {
    this.sortIndex = sortIndex;
  }

  public String getTargetField() {
    return targetField;
  }

  public void setTargetField(String targetField) {
    this.targetField = targetField;
  }

  public String getTargetTable() {
    return targetTable;
  }

  public void setTargetTable(String targetTable) {
    this.targetTable = targetTable;
  }

  public Integer getTstatus() {
    return tstatus;
  }

  public void setTstatus(Integer tstatus) {
    this.tstatus = tstatus;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
