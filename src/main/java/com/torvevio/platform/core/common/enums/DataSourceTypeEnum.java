/*
 * Maps each database kind to its type name and to the JDBC driver class names that identify it.
 * Both static lookups walk the constants in declaration order and return the first match, or null
 * when nothing matches.
 */
package com.torvevio.platform.core.common.enums;

import org.apache.commons.lang3.StringUtils;

/**
 * 支持的数据库类型，可以由数据源类型名（如mysql）或驱动类名识别
 */
public enum DataSourceTypeEnum {
  MYSQL("mysql", "com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver", "org.mariadb.jdbc.Driver"),
  ORACLE("oracle", "oracle.jdbc.OracleDriver", "oracle.jdbc.driver.OracleDriver");

  private final String database;
  /**
   * One kind can be named by several drivers, so the MariaDB driver also resolves to MYSQL.
   */
  private final String[] driverClassNames;

  DataSourceTypeEnum(String database, String... driverClassNames) {
    this.database = database;
    this.driverClassNames = driverClassNames;
  }

  public String getDatabase() {
    return database;
  }

  public String[] getDriverClassNames() {
    return driverClassNames;
  }

  /**
   * null when no type has this driver class.
   */
  public static DataSourceTypeEnum valueOfDriver(String driverClassName) {
    for (DataSourceTypeEnum item : values()) {
      for (String driver : item.driverClassNames) {
        if (StringUtils.equals(driver, driverClassName)) {
          return item;
        }
      }
    }
    return null;
  }

  /**
   * Matches the data source type name, case ignored; null when none matches.
   */
  public static DataSourceTypeEnum valueOfDatabase(String database) {
    for (DataSourceTypeEnum item : values()) {
      // Matches either the type name, as "mysql", or the constant name, as "MYSQL", in any case. A
      // null argument matches nothing, because no constant has a null name.
      if (StringUtils.equalsIgnoreCase(item.database, database) || StringUtils.equalsIgnoreCase(item.name(), database)) {
        return item;
      }
    }
    return null;
  }
}
