/*
 * Maps one row of engine_core_migrate_import, the record of an uploaded import file: who created
 * it and who executed it, where the stored file sits, and the outcome of running it. Persistent
 * state comes from the fields mapped with @Column plus a lazy link to a MigrateImportDetailEntity
 * row. Identity and the remaining shared columns come from the common UuidOpEntity, which the
 * single-type import selects over the same-named class in this package. Two transient user views
 * ride along for display and never reach the database.
 */
package com.torvevio.platform.core.entity;

import com.torvevio.platform.common.entity.UuidOpEntity;
import java.util.Date;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Transient;
import com.torvevio.platform.user.common.vo.UserVo;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "engine_core_migrate_import")
public class MigrateImportEntity extends UuidOpEntity {

  @Column(name = "creator")
  private String creator;

  @Column(name = "data_type")
  private Integer dataType;

  /**
   * Owning side of the link: the foreign key lives in this table's detail column. With LAZY fetch
   * the value can be an uninitialised proxy, so read its fields only while the persistence context
   * that loaded this entity is still open.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "detail")
  private MigrateImportDetailEntity detail;

  /**
   * Boolean rather than boolean, so a NULL column stays null, and unboxing it in a condition
   * throws NullPointerException.
   */
  @Column(name = "executed")
  private Boolean executed;

  @Column(name = "executor")
  private String executor;

  @Column(name = "file_name")
  private String fileName;

  @Column(name = "relative_local")
  private String relativeLocal;

  @Column(name = "execute_result")
  private Integer executeResult;

  @Column(name = "execute_time")
  private Date executeTime;

  @Column(name = "original_file_name")
  private String originalFileName;

  @Column(name = "project_name")
  private String projectName;

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public Integer getDataType() {
    return dataType;
  }

  public void setDataType(Integer dataType) {
    this.dataType = dataType;
  }

  public MigrateImportDetailEntity getDetail() {
    return detail;
  }

  public void setDetail(MigrateImportDetailEntity detail) {
    this.detail = detail;
  }

  public Boolean getExecuted() {
    return executed;
  }

  public void setExecuted(Boolean executed) {
    this.executed = executed;
  }

  public String getExecutor() {
    return executor;
  }

  public void setExecutor(String executor) {
    this.executor = executor;
  }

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

  public Integer getExecuteResult() {
    return executeResult;
  }

  public void setExecuteResult(Integer executeResult) {
    this.executeResult = executeResult;
  }

  public Date getExecuteTime() {
    return executeTime;
  }

  public void setExecuteTime(Date executeTime) {
    this.executeTime = executeTime;
  }

  public String getOriginalFileName() {
    return originalFileName;
  }

  public void setOriginalFileName(String originalFileName) {
    this.originalFileName = originalFileName;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  /**
   * The user who uploaded the file, filled in for display only.
   */
  @Transient
  private UserVo createUser;

  /**
   * The user who ran the import, filled in for display only.
   */
  @Transient
  private UserVo executeUser;

  public UserVo getCreateUser() {
    return createUser;
  }

  public void setCreateUser(UserVo createUser) {
    this.createUser = createUser;
  }

  public UserVo getExecuteUser() {
    return executeUser;
  }

  public void setExecuteUser(UserVo executeUser) {
    this.executeUser = executeUser;
  }
}
