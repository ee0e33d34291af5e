package com.torvevio.platform.core.repository.dataview;

import com.torvevio.platform.core.entity.DataViewEntity;

import org.springframework.stereotype.Repository;

/**
 * 数据视图查询SQL执行封装（需要动态转变数据源）
 * 
 */
@Repository("DataViewRepositoryCustom")
public interface DataViewRepositoryCustom {

	/**
	 * DataView中获取字段信息
	 * 
	 * @param dataView
	 * @return
	 */
	public DataViewEntity executeResource(DataViewEntity dataView);

	/**
	 * 判断操作的表是否存在
	 * 
	 * @param tableName
	 */
	public void checkTable(String tableName);

	/**
	 * DataView中获取字段信息
	 * 
	 * @param dataSourceCode
	 *            第三方数据源编码
	 * @param dataView
	 * @return
	 */
	public DataViewEntity executeResource(String dataSourceCode, DataViewEntity dataView);

	/**
	 * 判断操作的表是否存在
	 * 
	 * @param dataSourceCode
	 *            第三方数据源编码
	 * 
	 * @param tableName
	 */
	public void checkTable(String dataSourceCode, String tableName);
}
