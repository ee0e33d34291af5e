/*
 * Describes one custom update method taken from a class's BuildUpdateMethods annotation. It holds
 * a name, a description, the parameters that select what to update and the parameters whose values
 * are written.
 */
package com.torvevio.platform.saturn.model;

/**
 * 静态模型中的自定义更新方法描述信息（来自BuildUpdateMethods注解）
 */
public class PersistentUpdateMethod {

  /**
   * 方法名
   */
  private String methodName;

  /**
   * 方法说明
   */
  private String description;

  /**
   * 作为更新依据（检索条件）的参数
   */
  private String[] queryParams;

  /**
   * 作为更新内容的参数
   */
  private String[] updateParams;

  public String getMethodName() {
    return methodName;
  }

  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Unlike query methods, queryParams and updateParams are separate lists and are not paired by
   * index.
   */
  public String[] getQueryParams() {
    return queryParams;
  }

  public void setQueryParams(String[] queryParams) {
    this.queryParams = queryParams;
  }

  public String[] getUpdateParams() {
    return updateParams;
  }

  public void setUpdateParams(String[] updateParams) {
    this.updateParams = updateParams;
  }
}
