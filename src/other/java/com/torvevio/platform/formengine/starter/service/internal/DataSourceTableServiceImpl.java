/*
 * Spring service that manages records describing the tables of each data source. Paged lookups go
 * straight to DataSourceTableRepository. The two update paths load the stored entity, copy over
 * only the fields supplied, and save it in a transaction that rolls back on any exception. Listing
 * table names takes one of two routes. A null data source means the main data source, queried by
 * the repository directly. Otherwise the SessionFactory registered under the data source's code in
 * DynamicDataSourceManager is handed to the repository.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.DataSourceEntity;
import com.torvevio.platform.formengine.entity.DataSourceTableEntity;
import com.torvevio.platform.formengine.starter.repository.DataSourceTableRepository;
import com.torvevio.platform.formengine.starter.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.formengine.starter.service.DataSourceTableService;
import com.torvevio.platform.formengine.starter.service.dataview.DataSourceService;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 数据源表管理实现
 * 
 */
@Service("DataSourceTableServiceImpl")
public class DataSourceTableServiceImpl implements DataSourceTableService {

	@Autowired
	private DataSourceTableRepository dataSourceTableRepository;
	
	@Autowired
	private DynamicDataSourceManager dynamicDataSourceManager;
	
	@Autowired
	private DataSourceService dataSourceService;

	/**
	 * 查询数据源表
	 *
	 * @param pageable 翻页对象
	 * @param tableType 表类型
	 * @param dataSourceId 隶属数据源ID
	 * @param status 表状态
	 * @param tableName 数据表名称
	 * @return 符合条件的实体集合
	 */
	@Override
	public Page<DataSourceTableEntity> findByConditions(Pageable pageable, Integer tableType, String dataSourceId, Integer status, String tableName){
		// All filtering is left to the repository; no defaults are applied here, so null arguments
		// reach the query unchanged.
		return this.dataSourceTableRepository.findByConditions(pageable, tableType, dataSourceId, status, tableName);
	}

	/**
	 * 更新dataSourceTableEntity
	 *
	 * @param dataSourceTableEntity 需要被更新的ID非空的数据源表实体
	 * @return 返回修改之后的数据源表实体
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public DataSourceTableEntity update(DataSourceTableEntity dataSourceTableEntity) {
		String id = dataSourceTableEntity.getId();
		String tableDesc = dataSourceTableEntity.getTableDesc();

		// Despite its name, this holds the id of the data source the incoming entity points to,
		// not a table id.
		String dataSourceTableId = null;
		if (dataSourceTableEntity.getDataSource() != null) {
			dataSourceTableId = dataSourceTableEntity.getDataSource().getId();
		}

		Validate.notEmpty(dataSourceTableEntity.getId(), "主键ID不能为空");
		// At least one of the two updatable fields must be given; a blank description with no data
		// source fails here, before any database read.
		Validate.isTrue(StringUtils.isNotBlank(tableDesc) || StringUtils.isNotBlank(dataSourceTableId), "没有需要更新的数据");

		// Changes are applied to the stored entity rather than the argument, so every other stored
		// field keeps its value.
		DataSourceTableEntity dataSourceTable = this.dataSourceTableRepository.findOne(id);

		Validate.notNull(dataSourceTable, "更新的对象不存在");

		if (StringUtils.isNotBlank(tableDesc)) {
			dataSourceTable.setTableDesc(tableDesc);
		}

		if (StringUtils.isNotBlank(dataSourceTableId)) {
			// The referenced data source is loaded first so that an unknown id fails validation
			// instead of being linked.
			DataSourceEntity dataSource = this.dataSourceService.findDetailsById(dataSourceTableId);
			Validate.notNull(dataSource, "数据源对象不存在");
			dataSourceTable.setDataSource(dataSource);
		}
		// The modify time is refreshed on every update that passes validation, whichever field
		// changed.
		dataSourceTable.setModifyTime(new Date());
		this.dataSourceTableRepository.save(dataSourceTable);

		return dataSourceTable;
	}
	
	/**
	 * 更新表说明
	 *      
	 * @param dataSource 数据源
	 * @param tableName 表名称
	 * @param tableDesc 更新为的说明
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void updateTableDesc(DataSourceEntity dataSource, String tableName, String tableDesc){
		// Only null is rejected, so an empty or blank description is accepted and overwrites the
		// stored one.
		Validate.notNull(tableName, "表名不能为空");
		Validate.notNull(tableDesc, "表说明不能为空");
		DataSourceTableEntity dataSourceTable = null;
		// A null data source selects the table by name within the main data source; otherwise the
		// name is matched together with the data source id.
		if(dataSource == null){
			dataSourceTable = this.dataSourceTableRepository.findMainDataSourceTableByTableName(tableName);
		}else{
			dataSourceTable = this.dataSourceTableRepository.findByTableNameAndDataSource(tableName, dataSource.getId());
		}
		Validate.notNull(dataSourceTable, "数据表对象不存在");
		
		dataSourceTable.setTableDesc(tableDesc);
		this.dataSourceTableRepository.save(dataSourceTable);
	}

	@Override
	public Set<String> getDataSourceTables(DataSourceEntity dataSource){
		if(dataSource == null){
			return this.dataSourceTableRepository.queryMainDataSourceTables();
		}else{
			// The data source is resolved through its code; if no session factory is registered
			// for it, the explicit exception stops the call before any query runs.
			SessionFactory sessionFactory = this.dynamicDataSourceManager.getCurrentSessionFactory(dataSource.getCode());
			if(sessionFactory == null){
				throw new NullPointerException("queryDataSourceTables is null");
			}
			return this.dataSourceTableRepository.queryDataSourceTables(sessionFactory);
		}
	}
	
	
}
