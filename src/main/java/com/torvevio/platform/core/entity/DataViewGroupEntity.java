/*
 * JPA mapping for engine_dataview_group, a tree of groups under which DataViewEntity rows are
 * filed. Each group points to its parent through the parent column and lists its children through
 * an inverse collection mapped by that same field, so only setParent changes the stored tree. A
 * root group has a null parent, and a group may also reference a DataSourceEntity lazily.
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
@Table(name = "engine_dataview_group")
public class DataViewGroupEntity extends UuidOpEntity {

  /**
   * Loaded lazily from rows whose parent is this group; a new instance starts with null, and
   * adding to this set without calling the child's setParent is not saved.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "parent")
  private Set<DataViewGroupEntity> children;

  @Column(name = "code")
  private String code;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "data_source")
  private DataSourceEntity dataSource;

  @Column(name = "group_name")
  private String groupName;

  /**
   * Self-reference that forms the tree; following getParent upward stops at a group whose parent
   * is null.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "parent")
  private DataViewGroupEntity parent;

  /**
   * Table name stored as text; it is not a relation to DataSourceTableEntity.
   */
  @Column(name = "target_table")
  private String targetTable;

  @Column(name = "project_name")
  private String projectName;

  public Set<DataViewGroupEntity> getChildren() {
    return children;
  }

  public void setChildren(Set<DataViewGroupEntity> children) {
    this.children = children;
  }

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

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public DataViewGroupEntity getParent() {
    return parent;
  }

  public void setParent(DataViewGroupEntity parent) {
    this.parent = parent;
  }

  public String getTargetTable() {
    return targetTable;
  }

  public void setTargetTable(String targetTable) {
    this.targetTable = targetTable;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
