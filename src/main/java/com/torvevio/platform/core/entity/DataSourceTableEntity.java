/*
 * JPA mapping for engine_datasource_table, which records one table of a data source by name,
 * description, type code and status. Its data_source column links it lazily to the owning
 * DataSourceEntity. That entity maps no collection back to it, so a source's tables are found by
 * querying this entity.
 */
package com.torvevio.platform.core.entity;

import com.torvevio.platform.common.entity.UuidOpEntity;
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
@Table(name = "engine_datasource_table")
public class DataSourceTableEntity extends UuidOpEntity {

  /**
   * Lazy link to the owning source; reading the source's columns needs an open persistence
   * context.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "data_source")
  private DataSourceEntity dataSource;

  @Column(name = "table_desc")
  private String tableDesc;

  @Column(name = "table_name")
  private String tableName;

  /**
   * Integer type code that this class does not interpret.
   */
  @Column(name = "table_type")
  private Integer tableType;

  /**
   * Maps to t_status, unlike the tstatus columns of the sibling entities. Its accessors are named
   * gettStatus and settStatus, which the bean naming rule derives from a field whose second letter
   * is uppercase, so renaming either the field or the accessors breaks property lookup.
   */
  @Column(name = "t_status")
  private Integer tStatus;

  @Column(name = "project_name")
  private String projectName;

  public DataSourceEntity getDataSource() {
    return dataSource;
  }

  public void setDataSource(DataSourceEntity dataSource) {
    this.dataSource = dataSource;
  }

  public String getTableDesc() {
    return tableDesc;
  }

  public void setTableDesc(String tableDesc) {
    this.tableDesc = tableDesc;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public Integer getTableType() {
    return tableType;
  }

  public void setTableType(Integer tableType) {
    this.tableType = tableType;
  }

  public Integer gettStatus() {
    return tStatus;
  }

  public void settStatus(Integer tStatus) {
    this.tStatus = tStatus;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
