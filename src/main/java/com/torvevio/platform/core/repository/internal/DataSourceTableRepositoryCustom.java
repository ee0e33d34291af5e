package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.DataSourceTableEntity;

import java.util.Set;

import org.hibernate.SessionFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * Table metadata queries. In findByConditions a blank dataSourceId selects tables of the main data
 * source. The other methods return table names read from the data source's own database.
 */
@Repository("DataSourceTableRepositoryCustom")
public interface DataSourceTableRepositoryCustom {

	/**
	 * 查询分页
	 * 
	 * @param pageable     分页信息
	 * @param tableType    表类型
	 * @param dataSourceId 数据源id，为空时查询主数据源
	 * @param status       状态
	 * @param tableName    表名
	 * @return Page<DataSourceTableEntity> 分页信息
	 */
	Page<DataSourceTableEntity> findByConditions(Pageable pageable, Integer tableType, String dataSourceId,
			Integer status, String tableName);

	/**
	 * 查询工程的主数据源下的表清单(系统表+默认数据源下建立的数据表)
	 * 
	 * @return 表名集合
	 */
	Set<String> queryMainDataSourceTables();

	/**
	 * 查询当前工程的数据源下的所有表清单
	 * 
	 * @param sessionFactory 数据源对应的SessionFactory
	 * @return 表名集合
	 */
	Set<String> queryDataSourceTables(SessionFactory sessionFactory);
}
