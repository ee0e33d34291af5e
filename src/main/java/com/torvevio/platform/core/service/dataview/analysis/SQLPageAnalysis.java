/*
 * Wraps RESULT_SQL in database-specific paging when a Pageable is given, and leaves the map
 * untouched when it is null. The unpaged SQL is first kept under PRE_ORDER_PAGE_SQL; putIfAbsent
 * keeps the first value stored. For example, page 2 with size 10 gives MYSQL "limit 20,10" and
 * ORACLE "rownum <= 30" with "rn > 20". Any other database type throws
 * UnsupportedOperationException.
 */
package com.torvevio.platform.core.service.dataview.analysis;

import com.torvevio.platform.core.common.enums.SQLCorrelationEnum;

import java.util.Map;

import org.springframework.data.domain.Pageable;

/**
 * 分页SQL分析处理
 */
class SQLPageAnalysis {

	private SQLPageAnalysis(){}

	/**
	 * 分页处理
	 * @param map 公共参数
	 */
	static void pageAnalysis(String dbType, Pageable pageable, Map<SQLCorrelationEnum, Object> map) {
		if (pageable == null) {
			return;
		}
		String pageSQL = map.remove(SQLCorrelationEnum.RESULT_SQL).toString();
		map.putIfAbsent(SQLCorrelationEnum.PRE_ORDER_PAGE_SQL, pageSQL);
		switch (dbType) {
			case "MYSQL":
				pageSQL = String.format("%s limit %s,%s", pageSQL, pageable.getPageNumber() * pageable.getPageSize(), pageable.getPageSize());
				break;
			case "ORACLE":
				pageSQL = "select * from (select a.*,rownum rn from (" + pageSQL + ") a where rownum <= " + ((pageable.getPageNumber() + 1) * pageable.getPageSize()) + ") t where t.rn > " + (pageable.getPageNumber() * pageable.getPageSize());
				break;
			case "SQLSERVER":
				pageSQL = "select * from (select row_number()over(order by tempColumn) tempRowNumber , * from (后期来做) t ) tt where tempRowNumber > " + (pageable.getPageNumber() * pageable.getPageSize());
				break;
			default:
				throw new UnsupportedOperationException("未知的数据库类型，暂不支持！！");
		}
		map.put(SQLCorrelationEnum.RESULT_SQL, pageSQL);
	}

}
