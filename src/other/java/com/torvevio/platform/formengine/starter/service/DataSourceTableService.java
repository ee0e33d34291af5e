package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.DataSourceEntity;
import com.torvevio.platform.formengine.entity.DataSourceTableEntity;

import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 外部数据源接入管理业务接口
 */
public interface DataSourceTableService {

  /**
   * 根据条件分页查询数据源表数据
   * 
   * @param pageable
   *          分页对象
   * @param dsStatus
   * @param dsCode
   * @param isUserDefined
   * @param keyword
   *          关键词
   * @return
   */
  Page<DataSourceTableEntity> findByConditions(Pageable pageable, Integer dsStatus, String dsCode,
          Integer isUserDefined, String keyword);

  /**
   * 数据源表更新
   * 
   * @param dataSourceTable
   * @return
   */
  DataSourceTableEntity update(DataSourceTableEntity dataSourceTable);

  /**
   * 更新数据表的描述信息
   * 
   * @param dataSourceEntity
   * @param tableName
   * @param tableDesc
   */
  void updateTableDesc(DataSourceEntity dataSourceEntity, String tableName, String tableDesc);

  /**
   * 查询外部数据源的所有数据表
   * 
   * @param dataSourceEntity
   * @return
   */
  Set<String> getDataSourceTables(DataSourceEntity dataSourceEntity);
}
