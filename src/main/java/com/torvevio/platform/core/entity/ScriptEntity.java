/*
 * Maps one row of engine_script: a named script with a language, a description, a stored file
 * referenced by file code and file name, and project and tenant scoping. It holds plain columns
 * only, with no associations, and takes its identity and shared columns from the common
 * UuidOpEntity chosen by the single-type import.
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
@Table(name = "engine_script")
public class ScriptEntity extends UuidOpEntity {

  @Column(name = "description")
  private String description;

  @Column(name = "file_code")
  private String fileCode;

  @Column(name = "file_name")
  private String fileName;

  @Column(name = "language")
  private String language;

  @Column(name = "name")
  private String name;

  @Column(name = "project_name")
  private String projectName;

  /**
   * tenant_code sits alongside project_name, but nothing here ties the two together, so any
   * filtering by tenant or project is up to the queries that load this entity.
   */
  @Column(name = "tenant_code")
  private String tenantCode;

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getFileCode() {
    return fileCode;
  }

  public void setFileCode(String fileCode) {
    this.fileCode = fileCode;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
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

  public String getTenantCode() {
    return tenantCode;
  }

  public void setTenantCode(String tenantCode) {
    this.tenantCode = tenantCode;
  }
}
