/*
 * JPA mapping for engine_dataview_system, a system-supplied parameter attached to a DataViewEntity
 * through data_view, making up that view's systemFilters set. Each row stores a key, a display
 * name, a value type, a raw value string and an integer source-type code. The entity keeps these
 * as given and does no conversion of the value.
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
@Table(name = "engine_dataview_system")
public class DataViewSystemEntity extends UuidEntity {

  @Column(name = "param_key")
  private String paramKey;

  @Column(name = "param_name")
  private String paramName;

  /**
   * Integer code for the parameter's source, not interpreted in this class.
   */
  @Column(name = "param_source_type")
  private Integer paramSourceType;

  @Column(name = "param_type")
  private String paramType;

  /**
   * Value kept as text whatever paramType says, so readers must convert it themselves.
   */
  @Column(name = "param_value")
  private String paramValue;

  /**
   * Owning side of DataViewEntity.systemFilters; this reference, not the view's set, stores the
   * link.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "data_view")
  private DataViewEntity dataView;

  @Column(name = "project_name")
  private String projectName;

  public String getParamKey() {
    return paramKey;
  }

  public void setParamKey(String paramKey) {
    this.paramKey = paramKey;
  }

  public String getParamName() {
    return paramName;
  }

  public void setParamName(String paramName) {
    this.paramName = paramName;
  }

  public Integer getParamSourceType() {
    return paramSourceType;
  }

  public void setParamSourceType(Integer paramSourceType) {
    this.paramSourceType = paramSourceType;
  }

  public String getParamType() {
    return paramType;
  }

  public void setParamType(String paramType) {
    this.paramType = paramType;
  }

  public String getParamValue() {
    return paramValue;
  }

  public void setParamValue(String paramValue) {
    this.paramValue = paramValue;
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
