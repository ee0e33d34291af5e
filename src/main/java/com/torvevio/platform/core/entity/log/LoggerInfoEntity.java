/*
 * Maps one row of engine_logger_info, a single operation log entry. It records the account and
 * operator name, the client IP address, the module with its display name, the page name, a
 * message, type and position, an operation id and time, and a file name with relative path, scoped
 * by project name. Like the other log entities it extends the common UuidOpEntity, which the
 * single-type import selects over the wildcard-imported class of the same name.
 */
package com.torvevio.platform.core.entity.log;

import com.torvevio.platform.common.entity.UuidOpEntity;
import com.torvevio.platform.core.entity.*;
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
@Table(name = "engine_logger_info")
public class LoggerInfoEntity extends UuidOpEntity {

  @Column(name = "account")
  private String account;

  @Column(name = "file_name")
  private String fileName;

  @Column(name = "module")
  private String module;

  @Column(name = "msg")
  private String msg;

  /**
   * opId and opTime are plain columns set by whoever builds the entry. Nothing here links opId to
   * another entity or defaults opTime to the current time.
   */
  @Column(name = "op_id")
  private String opId;

  @Column(name = "op_time")
  private Date opTime;

  @Column(name = "position")
  private String position;

  @Column(name = "relative_path")
  private String relativePath;

  @Column(name = "type")
  private String type;

  /**
   * ipAddress is held as a string, so IPv4 and IPv6 forms fit alike and no format is checked.
   */
  @Column(name = "ip_address")
  private String ipAddress;

  @Column(name = "module_display_name")
  private String moduleDisplayName;

  /**
   * The explicit column name oprtor_name is what the table must hold; renaming the field does not
   * change it.
   */
  @Column(name = "oprtor_name")
  private String oprtorName;

  @Column(name = "page_name")
  private String pageName;

  @Column(name = "project_name")
  private String projectName;

  public String getAccount() {
    return account;
  }

  public void setAccount(String account) {
    this.account = account;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getModule() {
    return module;
  }

  public void setModule(String module) {
    this.module = module;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public String getOpId() {
    return opId;
  }

  public void setOpId(String opId) {
    this.opId = opId;
  }

  public Date getOpTime() {
    return opTime;
  }

  public void setOpTime(Date opTime) {
    this.opTime = opTime;
  }

  public String getPosition() {
    return position;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public String getRelativePath() {
    return relativePath;
  }

  public void setRelativePath(String relativePath) {
    this.relativePath = relativePath;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public String getModuleDisplayName() {
    return moduleDisplayName;
  }

  public void setModuleDisplayName(String moduleDisplayName) {
    this.moduleDisplayName = moduleDisplayName;
  }

  public String getOprtorName() {
    return oprtorName;
  }

  public void setOprtorName(String oprtorName) {
    this.oprtorName = oprtorName;
  }

  public String getPageName() {
    return pageName;
  }

  public void setPageName(String pageName) {
    this.pageName = pageName;
  }
}
