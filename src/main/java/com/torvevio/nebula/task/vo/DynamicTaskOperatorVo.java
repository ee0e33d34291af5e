/*
 * Holds the operator a dynamic task acts for: the task code, top-level app code, application name,
 * a second-level tenant code, an account and its roles. DynamicTaskOperatorConverter
 * implementations fill it from the task being built.
 */
package com.torvevio.nebula.task.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("动态任务操作者（详细使用方式参见DynamicTaskOperatorConverter接口）")
public class DynamicTaskOperatorVo {

  @ApiModelProperty("动态定时任务唯一编号（只能由英文、数字、下杠构成）")
  private String taskCode;

  @ApiModelProperty("任务操作者的顶级租户信息")
  private String appCode;

  /**
   * Starts as "default" rather than null, so an operator built without setting it still carries an
   * application name.
   */
  @ApiModelProperty("扫描程序设定服务名")
  private String applicationName = "default";

  @ApiModelProperty("任务操作者的二级租户信息")
  private String tenantCode;

  @ApiModelProperty("操作者账号信息（需要保证在特定租户下，账号信息是唯一的）")
  private String account;

  /**
   * Described as mandatory, though nothing here checks it.
   */
  @ApiModelProperty("操作者的角色信息（必须携带）")
  private String[] roles;

  public String getTaskCode() {
    return taskCode;
  }

  public void setTaskCode(String taskCode) {
    this.taskCode = taskCode;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getAppCode() {
    return appCode;
  }

  public void setAppCode(String appCode) {
    this.appCode = appCode;
  }

  public String getTenantCode() {
    return tenantCode;
  }

  public void setTenantCode(String tenantCode) {
    this.tenantCode = tenantCode;
  }

  public String getAccount() {
    return account;
  }

  public void setAccount(String account) {
    this.account = account;
  }

  /**
   * Returns the stored array reference itself, so changes made by the caller show up in this
   * object.
   */
  public String[] getRoles() {
    return roles;
  }

  /**
   * Keeps the passed array reference rather than a copy.
   */
  public void setRoles(String[] roles) {
    this.roles = roles;
  }
}
