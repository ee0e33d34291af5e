/*
 * Rewrites the context map's RESULT_SQL into a paged query for one database type and stores a
 * count query for the unpaged result under PRE_ORDER_PAGE_SQL. It does nothing when no Pageable is
 * given or the map is empty.
 */
package com.torvevio.platform.formengine.starter.repository.dataview.analysis;

import com.torvevio.platform.formengine.starter.common.enums.SQLCorrelationEnum;

import java.util.Map;

import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;

/**
 * SQL分页参数
 *
 */
class SQLPageAnalysis {

    private SQLPageAnalysis() {

    }

    static void pageAnalysis(String dbType, Pageable pageable, Map<SQLCorrelationEnum, Object> map) {
        if (pageable == null || CollectionUtils.isEmpty(map)) {
            return;
        }
        String prePageSQL = map.remove(SQLCorrelationEnum.RESULT_SQL).toString();
        //生成count数
        String countSQL = String.format("select count(*) from (%s) a", prePageSQL);
        // putIfAbsent keeps a count query that an earlier step may have stored.
        map.putIfAbsent(SQLCorrelationEnum.PRE_ORDER_PAGE_SQL, countSQL);
        String pageSQL = null;
        switch (dbType) {
            case "MYSQL":
                // Offset is page number times page size: page 2 with size 10 gives "limit 20,10".
                pageSQL = String.format("%s limit %s,%s", prePageSQL, pageable.getPageNumber() * pageable.getPageSize(), pageable.getPageSize());
                break;
            case "ORACLE":
                // For page 2 with size 10, the inner query keeps rows up to rownum 30 and the
                // outer filter keeps rn above 20, giving rows 21 to 30.
                pageSQL = "select * from (select * from (select a.*,rownum rn from (" + prePageSQL
                    + ") a where rownum <= " + (pageable.getPageNumber() + 1) * pageable.getPageSize()
                    + ") t where t.rn > " + pageable.getPageNumber() * pageable.getPageSize()
                    + ") x";
                break;
            case "SQLSERVER":
                pageSQL = "select * from (select row_number()over(order by tempColumn) tempRowNumber , * from (后期来做) t ) tt where tempRowNumber > " + pageable.getPageNumber() * pageable.getPageSize();
                break;
            default:
                throw new UnsupportedOperationException("未知的数据库类型，暂不支持！！");
        }
        map.put(SQLCorrelationEnum.RESULT_SQL, pageSQL);
    }
}
