/*
 * Spring bean implementing DynamicDataSourceExecutor.
 */
package com.torvevio.platform.formengine.starter.repository.dynamic;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component("DynamicDataSourceExecutorImpl")
public class DynamicDataSourceExecutorImpl implements DynamicDataSourceExecutor {

  /**
   * Calls made through the Spring proxy return at once and run on the executor bean named
   * dynamicExecutor.
   */
  @Async("dynamicExecutor")
  @Override
  public void executeSQL(String dataSourceCode) {

  }

}
