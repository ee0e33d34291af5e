/*
 * Describes one custom query method taken from a class's BuildQueryMethods annotation. It holds a
 * name, a description and parameter paths, and each path is paired by array index with a query
 * type.
 */
package com.torvevio.platform.saturn.model;

/**
 * 静态模型中的自定义查询方法描述信息（来自BuildQueryMethods注解）
 */
public class PersistentQueryMethod {

  /**
   * Must list the same constant names as SaturnQueryMethod.QueryType, because the analysis
   * converts by name with valueOf. A name missing here makes that call throw
   * IllegalArgumentException.
   */
  public static enum QueryType {
    Equal, NotEqual, Like, GreaterThan, GreaterThanEqual, LessThan, LessThanEqual, In, IsNull, IsNotNull
  }

  /**
   * 方法名
   */
  private String methodName;

  /**
   * 方法说明
   */
  private String description;

  /**
   * 查询参数（属性名，关联属性使用“.”分隔）
   */
  private String[] params;

  /**
   * 每一个查询参数对应的查询方式，与params按下标对应
   */
  private QueryType[] queryTypes;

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

  public String[] getParams() {
    return params;
  }

  public void setParams(String[] params) {
    this.params = params;
  }

  public QueryType[] getQueryTypes() {
    return queryTypes;
  }

  public void setQueryTypes(QueryType[] queryTypes) {
    this.queryTypes = queryTypes;
  }
}
