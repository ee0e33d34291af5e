/*
 * MySQL dialect for the shared data view SQL pipeline: strings are joined with concat() and pages
 * are cut with limit.
 */
package com.torvevio.platform.core.repository.dataview.analysis;

import com.torvevio.platform.core.service.dataview.model.ExecuteContextModel;
import com.torvevio.platform.core.service.dataview.model.PageableModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * MySQL（MariaDB）的数据视图语句分析
 */
@Component("MysqlAnalysis")
public class MysqlAnalysis extends AbstractSqlAnalysis {

  @Override
  public String concatSql(String... sqls) {
    // Example: a, b gives concat(a,b).
    return String.format("concat(%s)", StringUtils.join(sqls, ","));
  }

  @Override
  protected void buildPage(ExecuteContextModel model, PageableModel pageable) {
    // Binds offset then count. Page 2 with size 10 binds 20 and 10, giving rows 21 to 30.
    model.appendExecuteSql(" limit ?, ?");
    model.addExecuteSqlParameter(pageable.getPage() * pageable.getSize());
    model.addExecuteSqlParameter(pageable.getSize());
  }
}
