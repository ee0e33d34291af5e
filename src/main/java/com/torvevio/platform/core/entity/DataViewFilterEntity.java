/*
 * JPA mapping for engine_dataview_filter, a filter parameter of a DataViewEntity. Each row names a
 * parameter, a display name, an operator-type string and a flag for whether the value may be left
 * empty. It links lazily both to its view through data_view, making it the owning side of
 * DataViewEntity.filters, and to the DataViewFieldEntity it applies to through field.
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
@Table(name = "engine_dataview_filter")
public class DataViewFilterEntity extends UuidEntity {

  @Column(name = "display_name")
  private String displayName;

  /**
   * A separate association from dataView, so nothing in this class ties the chosen field to the
   * same view.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "field")
  private DataViewFieldEntity field;

  /**
   * Boolean wrapper: null is distinct from false, and callers unboxing it must handle that case.
   */
  @Column(name = "nullable")
  private Boolean nullable;

  /**
   * Operator kept as a free string with no set of allowed values defined here.
   */
  @Column(name = "op_type")
  private String opType;

  @Column(name = "param_name")
  private String paramName;

  /**
   * Position among the view's filters; this class does not enforce uniqueness.
   */
  @Column(name = "sort_index")
  private Integer sortIndex;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "data_view")
  private DataViewEntity dataView;

  @Column(name = "project_name")
  private String projectName;

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public DataViewFieldEntity getField() {
    return field;
  }

  public void setField(DataViewFieldEntity field) {
    this.field = field;
  }

  public Boolean getNullable() {
    return nullable;
  }

  public void setNullable(Boolean nullable) {
    this.nullable = nullable;
  }

  public String getOpType() {
    return opType;
  }

  public void setOpType(String opType) {
    this.opType = opType;
  }

  public String getParamName() {
    return paramName;
  }

  public void setParamName(String paramName) {
    this.paramName = paramName;
  }

  public Integer getSortIndex() {
    return sortIndex;
  }

  public void setSortIndex(Integer sortIndex) {
    this.sortIndex = sortIndex;
  }

  public DataViewEntity getDataView() {
    return dataView;
  }

  public void setDataView(DataViewEntity dataView) {
    this.dataView = dataView;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
