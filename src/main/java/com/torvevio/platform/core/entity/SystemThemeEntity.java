/*
 * Maps one row of engine_system_theme, the record of an uploaded theme file. It stores the file
 * name and relative location, an original name, the committing user, and the last update time and
 * user, scoped by project name. It has only plain columns and takes identity and shared columns
 * from the common UuidOpEntity.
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
@Table(name = "engine_system_theme")
public class SystemThemeEntity extends UuidOpEntity {

  @Column(name = "file_name")
  private String fileName;

  @Column(name = "relative_local")
  private String relativeLocal;

  @Column(name = "commit_user")
  private String commitUser;

  @Column(name = "original_name")
  private String originalName;

  @Column(name = "project_name")
  private String projectName;

  /**
   * updateTime and updateUser are ordinary columns that this class never fills. Callers must set
   * both on each change, or the columns keep their old values.
   */
  @Column(name = "update_time")
  private Date updateTime;

  @Column(name = "update_user")
  private String updateUser;

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getRelativeLocal() {
    return relativeLocal;
  }

  public void setRelativeLocal(String relativeLocal) {
    this.relativeLocal = relativeLocal;
  }

  public String getCommitUser() {
    return commitUser;
  }

  public void setCommitUser(String commitUser) {
    this.commitUser = commitUser;
  }

  public String getOriginalName() {
    return originalName;
  }

  public void setOriginalName(String originalName) {
    this.originalName = originalName;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public Date getUpdateTime() {
    return updateTime;
  }

  public void setUpdateTime(Date updateTime) {
    this.updateTime = updateTime;
  }

  public String getUpdateUser() {
    return updateUser;
  }

  public void setUpdateUser(String updateUser) {
    this.updateUser = updateUser;
  }
}
