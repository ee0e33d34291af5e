/*
 * Table kinds in a data source; getType returns 1 for business tables and 2 for the platform's own
 * tables.
 */
package com.torvevio.platform.core.common.enums;

/**
 * 数据源中的表类型：业务表、非业务表（平台自身的表）
 */
public enum DataSourceTableType {
  BUSINESS_TABLE(1), UN_BUSINESS_TABLE(2);

  private final Integer type;

  DataSourceTableType(Integer type) {
    this.type = type;
  }

  public Integer getType() {
    return type;
  }
}
