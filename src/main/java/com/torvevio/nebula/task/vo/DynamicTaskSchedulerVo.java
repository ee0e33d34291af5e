/*
 * Describes one dynamic scheduled task as sent to and from clients. It holds the task's code and
 * description, whether it runs once or repeatedly, and how it is invoked. It also holds the
 * schedule, the validity and status codes, the owning application, the audit fields, and the
 * parameters passed on each run. Which fields apply depends on taskType and invokeType, as the
 * notes below map out. There is no logic beyond getters and setters, and the uuid comes from
 * UuidVo.
 */
package com.torvevio.nebula.task.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

/**
 * 动态定时任务信息
 */
@ApiModel(value = "DynamicTaskSchedulerVo", description = "动态定时任务信息")
public class DynamicTaskSchedulerVo extends UuidVo {

  /**
   * Fixed serialization version for serialized copies of this task record.
   */
  private static final long serialVersionUID = -2463598101347206329L;

  /**
   * taskCode is the business key; its description allows only letters, digits and underscores, and
   * this class only carries the value.
   */
  @ApiModelProperty(name = "taskCode", value = "动态定时任务唯一编号（只能由英文、数字、下杠构成）")
  private String taskCode;

  @ApiModelProperty(name = "taskDesc", value = "任务说明")
  private String taskDesc;

  /**
   * taskType picks the schedule field: 1 (run once) uses executePoint and 2 (periodic) uses
   * executeExpression.
   */
  @ApiModelProperty(name = "taskType", value = "任务类型：1：一次性任务；2：周期性任务")
  private Integer taskType;

  /**
   * invokeType picks the target: 1 pairs with scriptName, and 3 pairs with invokeBeanName plus
   * invokeMethod.
   */
  @ApiModelProperty(name = "invokeType", value = "执行方式：1：groovy脚本；2：基于注解的方法；3：指定bean的方法（全动态）")
  private Integer invokeType;

  @ApiModelProperty(name = "scriptName", value = "groovy脚本名")
  private String scriptName;

  @ApiModelProperty(name = "invokeBeanName", value = "执行的bean名")
  private String invokeBeanName;

  @ApiModelProperty(name = "invokeMethod", value = "执行的方法名")
  private String invokeMethod;

  /**
   * Read only for periodic tasks; expressionDesc below is its readable label.
   */
  @ApiModelProperty(name = "executeExpression", value = "周期性任务的corn表达式")
  private String executeExpression;

  @ApiModelProperty(name = "expressionDesc", value = "corn表达式说明")
  private String expressionDesc;

  /**
   * The single moment a run-once task fires; periodic tasks use executeExpression instead.
   */
  @ApiModelProperty(name = "executePoint", value = "一次性任务的执行时间点")
  private Date executePoint;

  /**
   * The end of the task's validity, a limit separate from any single run time.
   */
  @ApiModelProperty(name = "validityTime", value = "任务有效期截止时间")
  private Date validityTime;

  /**
   * tstatus marks whether the task is valid at all (0 invalid, 1 valid), apart from whether it is
   * running now.
   */
  @ApiModelProperty(name = "tstatus", value = "任务状态：0：无效；1：有效")
  private Integer tstatus;

  /**
   * workingStatus mixes requests and reached states: 0 (run), 1 (stop) and 4 (restart) are
   * requests, while 2 (running) and 3 (stopped) are reached states.
   */
  @ApiModelProperty(name = "workingStatus", value = "工作状态：0：要求运行；1：要求停止；2：运行中；3：已停止；4：要求重启")
  private Integer workingStatus;

  /**
   * Boxed, so null is possible besides true and false.
   */
  @ApiModelProperty(name = "executeNow", value = "是否立即执行")
  private Boolean executeNow;

  /**
   * 1 marks tasks produced by annotation scanning and 2 marks tasks created by hand.
   */
  @ApiModelProperty(name = "generateType", value = "生成方式：1：基于注解扫描生成；2：手动创建")
  private Integer generateType;

  /**
   * appCode and applicationName tie the task to the application that owns it.
   */
  @ApiModelProperty(name = "appCode", value = "多应用编码")
  private String appCode;

  @ApiModelProperty(name = "applicationName", value = "应用程序名")
  private String applicationName;

  /**
   * A token against duplicate submission; per its description, it must be fetched from preModify
   * before the change is sent.
   */
  @ApiModelProperty(name = "prefix", value = "防重复提交的前缀（由preModify获取）")
  private String prefix;

  /**
   * The create and modify account, name and time fields record who created the task, who last
   * changed it, and when.
   */
  @ApiModelProperty(name = "createAccount", value = "创建人账号")
  private String createAccount;

  @ApiModelProperty(name = "createName", value = "创建人姓名")
  private String createName;

  @ApiModelProperty(name = "createTime", value = "创建时间")
  private Date createTime;

  @ApiModelProperty(name = "modifyAccount", value = "最后修改人账号")
  private String modifyAccount;

  @ApiModelProperty(name = "modifyName", value = "最后修改人姓名")
  private String modifyName;

  @ApiModelProperty(name = "modifyTime", value = "最后修改时间")
  private Date modifyTime;

  /**
   * The parameters handed to the task when it runs.
   */
  @ApiModelProperty(name = "params", value = "任务执行时传递的参数")
  private List<DynamicTaskParamVo> params;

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

  public Integer getInvokeType() {
    return invokeType;
  }

  public void setInvokeType(Integer invokeType) {
    this.invokeType = invokeType;
  }

  public String getScriptName() {
    return scriptName;
  }

  public void setScriptName(String scriptName) {
    this.scriptName = scriptName;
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

  public String getExecuteExpression() {
    return executeExpression;
  }

  public void setExecuteExpression(String executeExpression) {
    this.executeExpression = executeExpression;
  }

  public String getExpressionDesc() {
    return expressionDesc;
  }

  public void setExpressionDesc(String expressionDesc) {
    this.expressionDesc = expressionDesc;
  }

  public Date getExecutePoint() {
    return executePoint;
  }

  public void setExecutePoint(Date executePoint) {
    this.executePoint = executePoint;
  }

  public Date getValidityTime() {
    return validityTime;
  }

  public void setValidityTime(Date validityTime) {
    this.validityTime = validityTime;
  }

  public Integer getTstatus() {
    return tstatus;
  }

  public void setTstatus(Integer tstatus) {
    this.tstatus = tstatus;
  }

  public Integer getWorkingStatus() {
    return workingStatus;
  }

  public void setWorkingStatus(Integer workingStatus) {
    this.workingStatus = workingStatus;
  }

  public Boolean getExecuteNow() {
    return executeNow;
  }

  public void setExecuteNow(Boolean executeNow) {
    this.executeNow = executeNow;
  }

  public Integer getGenerateType() {
    return generateType;
  }

  public void setGenerateType(Integer generateType) {
    this.generateType = generateType;
  }

  public String getAppCode() {
    return appCode;
  }

  public void setAppCode(String appCode) {
    this.appCode = appCode;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getCreateAccount() {
    return createAccount;
  }

  public void setCreateAccount(String createAccount) {
    this.createAccount = createAccount;
  }

  public String getCreateName() {
    return createName;
  }

  public void setCreateName(String createName) {
    this.createName = createName;
  }

  public Date getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  public String getModifyAccount() {
    return modifyAccount;
  }

  public void setModifyAccount(String modifyAccount) {
    this.modifyAccount = modifyAccount;
  }

  public String getModifyName() {
    return modifyName;
  }

  public void setModifyName(String modifyName) {
    this.modifyName = modifyName;
  }

  public Date getModifyTime() {
    return modifyTime;
  }

  public void setModifyTime(Date modifyTime) {
    this.modifyTime = modifyTime;
  }

  /**
   * Returns the same list the setter stored, not a copy, so changes made by a caller show up here.
   */
  public List<DynamicTaskParamVo> getParams() {
    return params;
  }

  public void setParams(List<DynamicTaskParamVo> params) {
    this.params = params;
  }
}
