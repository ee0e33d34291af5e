package com.torvevio.platform.core.service;

import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.core.entity.DataSourceTableEntity;

import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 数据源的数据表 业务方法
 *
 */
public interface DataSourceTableService {

    /**
     * 查询
     *
     * @param pageable     参数
     * @param dataSourceId 参数
     * @param tableName    参数
     * @param examStatus   数据表的检查状态：0为未检查，1为已检查
     * @param tableDesc    参数
     * @return Page对象
     */
    public Page<DataSourceTableEntity> findByConditions(Pageable pageable, Integer dataSourceId, String tableName, Integer examStatus, String tableDesc);

    /**
     * 查询
     *
     * @param dataSource 数据源
     * @return 返回数据
     */
    public Set<String> findByDataSource(DataSourceEntity dataSource);

    /**
     * 刷新
     */
    public void refresh();

    /**
     * 编辑
     *
     * @param dataSourceTableData DataSourceTable的JSON结构
     * @return DataSourceTable实体
     */
    public DataSourceTableEntity update(DataSourceTableEntity dataSourceTableData);

    /**
     * 修改table描述
     *
     * @param dataSource 数据结构
     * @param tableName  表名
     * @param tableDesc  表描述
     */
    public void updateTableDesc(DataSourceEntity dataSource, String tableName, String tableDesc);
}
