package com.torvevio.platform.core.repository.dataview;

import org.springframework.stereotype.Repository;

@Repository("DataViewThirdDataSourceRepository")
public interface DataViewThirdDataSourceRepository {

	/**
	 * 【描述】：检验第三方数据库基础表是否存在
	 * 
	 * @param dataSourceCode 第三方数据源编码
	 * @param tableName 要检验的数据表名
	 */
	void checkTable(String dataSourceCode, String tableName);
}
