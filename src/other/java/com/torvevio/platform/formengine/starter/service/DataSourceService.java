/*
 * Read-only lookups of data-source entities: every one, one by id or by code, or those having a
 * given status value.
 */
package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.DataSourceEntity;

import java.util.List;

public interface DataSourceService {

	/**
	 * 查询所有的数据源
	 * 
	 * @return
	 */
	public List<DataSourceEntity> findAll();

	public DataSourceEntity findDetailsById(String id);

	public DataSourceEntity findDetailsByCode(String code);

	public List<DataSourceEntity> findByStatus(Integer status);
}
