/*
 * Oracle dialect for the shared data view SQL pipeline: strings are joined with || and pages are
 * cut through rownum.
 */
package com.torvevio.platform.core.repository.dataview.analysis;

import com.torvevio.platform.core.service.dataview.model.ExecuteContextModel;
import com.torvevio.platform.core.service.dataview.model.PageableModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Oracle的数据视图语句分析
 */
@Component("OracleSqlAnalysis")
public class OracleSqlAnalysis extends AbstractSqlAnalysis {

  @Override
  public String concatSql(String... sqls) {
    // Example: a, b gives a || b.
    return StringUtils.join(sqls, " || ");
  }

  @Override
  protected void buildPage(ExecuteContextModel model, PageableModel pageable) {
    // The upper-bound ? comes first in the text, so it is bound first. Page 2 with size 10 binds
    // 30, then 20, keeping rows 21 to 30.
    model.setExecuteSql(String.format("select * from (select p01.*, rownum r01 from (%s) p01 where rownum <= ?) where r01 > ?", model.getExecuteSql()));
    model.addExecuteSqlParameter((pageable.getPage() + 1) * pageable.getSize());
    model.addExecuteSqlParameter(pageable.getPage() * pageable.getSize());
  }
}
