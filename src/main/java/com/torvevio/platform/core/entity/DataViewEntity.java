/*
 * JPA mapping for engine_dataview, a named view defined by a source SQL string against a
 * DataSourceEntity and filed under a DataViewGroupEntity. It has three lazily loaded child
 * collections, fields, filters and system filters, and each child row carries the data_view
 * foreign key. Because of mappedBy, the child rows own the link: adding a child to one of these
 * sets without setting that child's dataView writes nothing to the database.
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
@Table(name = "engine_dataview")
public class DataViewEntity extends UuidEntity {

  @Column(name = "code")
  private String code;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "data_source")
  private DataSourceEntity dataSource;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "data_view_group")
  private DataViewGroupEntity dataViewGroup;

  /**
   * Inverse side keyed by DataViewFieldEntity.dataView; on a newly constructed instance it is
   * null, not an empty set.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "dataView")
  private Set<DataViewFieldEntity> fields;

  /**
   * Filled from DataViewFilterEntity rows whose dataView is this view; each such filter may also
   * point at one of the fields above.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "dataView")
  private Set<DataViewFilterEntity> filters;

  @Column(name = "name")
  private String name;

  @Column(name = "project_name")
  private String projectName;

  /**
   * SQL text stored exactly as given; the entity neither parses nor checks it.
   */
  @Column(name = "source_sql")
  private String sourceSql;

  /**
   * Filled from DataViewSystemEntity rows keyed by data_view; also null on a new instance until
   * assigned.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "dataView")
  private Set<DataViewSystemEntity> systemFilters;

  /**
   * Status code that this class does not interpret.
   */
  @Column(name = "tstatus")
  private Integer tstatus;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public DataSourceEntity getDataSource() {
    return dataSource;
  }

  public void setDataSource(DataSourceEntity dataSource) {
    this.dataSource = dataSource;
  }

  public DataViewGroupEntity getDataViewGroup() {
    return dataViewGroup;
  }

  public void setDataViewGroup(DataViewGroupEntity dataViewGroup) {
    this.dataViewGroup = dataViewGroup;
  }

  public Set<DataViewFieldEntity> getFields() {
    return fields;
  }

  public void setFields(Set<DataViewFieldEntity> fields) {
    this.fields = fields;
  }

  public Set<DataViewFilterEntity> getFilters() {
    return filters;
  }

  public void setFilters(Set<DataViewFilterEntity> filters) {
    this.filters = filters;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public String getSourceSql() {
    return sourceSql;
  }

  public void setSourceSql(String sourceSql) {
    this.sourceSql = sourceSql;
  }

  public Set<DataViewSystemEntity> getSystemFilters() {
    return systemFilters;
  }

  public void setSystemFilters(Set<DataViewSystemEntity> systemFilters) {
    this.systemFilters = systemFilters;
  }

  public Integer getTstatus() {
    return tstatus;
  }

  public void setTstatus(Integer tstatus) {
    this.tstatus = tstatus;
  }
}
