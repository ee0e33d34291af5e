/*
 * Declares a single void operation keyed by a dynamic data source's unique code.
 */
package com.torvevio.platform.formengine.starter.repository.dynamic;

public interface DynamicDataSourceExecutor {

  void executeSQL(String dataSourceCode);

}
