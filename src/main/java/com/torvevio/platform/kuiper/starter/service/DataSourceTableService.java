package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.kuiper.entity.DataSourceTableEntity;

import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 数据源的描述实体服务接口
 */
public interface DataSourceTableService {
	
    /**
     * 根据数据源实体，从数据库中获取指定数据源下的所有表结构列表信息
     * 
     * @param dataSource
     *            数据源实体
     * @return 数据源表的名称的集合
     */
    Set<String> findByDataSource(DataSourceEntity dataSource);

    /**
     * 根据传入的分页信息以及查询条件，查询出所有可见的数据源表信息
     * 
     * @param pageable
     *            分页信息
     * @param dataSourceId
     *            数据源的编号
     * @param tableName
     *            表名
     * @param tableType
     *            值类型
     * @param tableDesc
     *            描述信息
     * @return 分页查询结果
     */
    Page<DataSourceTableEntity> findByConditions(Pageable pageable, Integer dataSourceId, String tableName,
        Integer tableType, String tableDesc);

    /**
     * 用来更新数据源实体
     * 
     * @param dataSourceTable
     *            要更新的数据源实体类
     * 
     * @return 数据源实体
     */
    DataSourceTableEntity update(DataSourceTableEntity dataSourceTable);

    /**
     * 初始化数据源表信息
     */
    void refresh();
    
    /**
     * 根据传入的参数更新相应的数据对象的描述文字
     * 
     * @param dataSource
     *            数据对象所在的数据源信息
     * @param tableName
     *            数据对象的表名
     * @param tableDesc
     *            数据对象的新的描述文字
     */
    void updateTableDesc(DataSourceEntity dataSource, String tableName, String tableDesc);
}
