/*
 * JPA mapping for engine_dynamic_task, one row per dynamic task definition. The row stores an
 * execution expression and its description, a single execution point, a validity time, a bean name
 * with a method name, and a script name. Integer codes for task type, invoke type, configuration
 * status and working status sit beside these, along with the application and project names. The
 * entity has no relations and holds no logic, so every field is a plain column read and written
 * through its accessors.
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
@Table(name = "engine_dynamic_task")
public class DynamicTaskSchedulerEntity extends UuidOpEntity {

  /**
   * Expression text stored as given; this class does not parse or check it.
   */
  @Column(name = "execute_expression")
  private String executeExpression;

  @Column(name = "execute_point")
  private Date executePoint;

  @Column(name = "expression_desc")
  private String expressionDesc;

  /**
   * Held apart from invokeMethod and scriptName; this class checks no combination of the three.
   */
  @Column(name = "invoke_bean_name")
  private String invokeBeanName;

  @Column(name = "invoke_method")
  private String invokeMethod;

  /**
   * Integer code whose values are not defined in this class.
   */
  @Column(name = "invoke_type")
  private Integer invokeType;

  /**
   * Boolean wrapper, so an unset flag reads as null rather than false; unboxing it without a check
   * throws.
   */
  @Column(name = "proxy_context_param")
  private Boolean proxyContextParam;

  @Column(name = "script_name")
  private String scriptName;

  @Column(name = "task_code")
  private String taskCode;

  @Column(name = "task_desc")
  private String taskDesc;

  /**
   * Integer task-type code, also left uninterpreted here.
   */
  @Column(name = "task_type")
  private Integer taskType;

  /**
   * One of two separate integer states; setting tstatus does not change workingStatus, or the
   * reverse.
   */
  @Column(name = "tstatus")
  private Integer tstatus;

  /**
   * Another Date column, independent of executePoint; nothing here compares the two.
   */
  @Column(name = "validity_time")
  private Date validityTime;

  /**
   * Second status code, changed only through its own setter.
   */
  @Column(name = "working_status")
  private Integer workingStatus;

  /**
   * Stored next to projectName, both as plain strings.
   */
  @Column(name = "application_name")
  private String applicationName;

  @Column(name = "project_name")
  private String projectName;

  public String getExecuteExpression() {
    return executeExpression;
  }

  public void setExecuteExpression(String executeExpression) {
    this.executeExpression = executeExpression;
  }

  public Date getExecutePoint() {
    return executePoint;
  }

  public void setExecutePoint(Date executePoint) {
    this.executePoint = executePoint;
  }

  public String getExpressionDesc() {
    return expressionDesc;
  }

  public void setExpressionDesc(String expressionDesc) {
    this.expressionDesc = expressionDesc;
  }

  public String getInvokeBeanName() {
    return invokeBeanName;
  }

  public void setInvokeBeanName(String invokeBeanName) {
    this.invokeBeanName = invokeBeanName;
  }

  public String getInvokeMethod() {
    return invokeMethod;
  }

  public void setInvokeMethod(String invokeMethod) {
    this.invokeMethod = invokeMethod;
  }

  public Integer getInvokeType() {
    return invokeType;
  }

  public void setInvokeType(Integer invokeType) {
    this.invokeType = invokeType;
  }

  public Boolean getProxyContextParam() {
    return proxyContextParam;
  }

  public void setProxyContextParam(Boolean proxyContextParam) {
    this.proxyContextParam = proxyContextParam;
  }

  public String getScriptName() {
    return scriptName;
  }

  public void setScriptName(String scriptName) {
    this.scriptName = scriptName;
  }

  public String getTaskCode() {
    return taskCode;
  }

  public void setTaskCode(String taskCode) {
    this.taskCode = taskCode;
  }

  public String getTaskDesc() {
    return taskDesc;
  }

  public void setTaskDesc(String taskDesc) {
    this.taskDesc = taskDesc;
  }

  public Integer getTaskType() {
    return taskType;
  }

  public void setTaskType(Integer taskType) {
    this.taskType = taskType;
  }

  public Integer getTstatus() {
    return tstatus;
  }

  public void setTstatus(Integer tstatus) {
    this.tstatus = tstatus;
  }

  public Date getValidityTime() {
    return validityTime;
  }

  public void setValidityTime(Date validityTime) {
    this.validityTime = validityTime;
  }

  public Integer getWorkingStatus() {
    return workingStatus;
  }

  public void setWorkingStatus(Integer workingStatus) {
    this.workingStatus = workingStatus;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
