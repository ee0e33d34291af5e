/*
 * Contract for analysers that process the statement held in an execution context and turn several
 * SQL strings into one string.
 */
package com.torvevio.platform.core.repository.dataview.analysis;

import com.torvevio.platform.core.service.dataview.model.ExecuteContextModel;

/**
 * 权限解析分析器<br/>
 * 所有对于数据语句进行解析的类都需要实现此接口
 */
public interface SqlAnalysis {
  /**
   * 对当前上下文的执行语句进行解析
   * 
   * @param model 当前执行上下文
   */
  public void analysis(ExecuteContextModel model);

  public String concatSql(String... sqls);
}
