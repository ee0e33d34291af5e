package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.DataSourceTableEntity;

import java.util.Set;

import org.hibernate.SessionFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 数据源持久层方法
 *
 */
@Repository("DataSourceTableRepositoryCustom")
public interface DataSourceTableRepositoryCustom {

    /**
     * 获取数据源表单分页
     *
     * @param pageable
     * @param tableType
     * @param dataSourceId
     * @param status
     * @param tableName
     * @return
     */
    Page<DataSourceTableEntity> findByConditions(Pageable pageable, Integer tableType, String dataSourceId, Integer status, String tableName);

    /**
     * 查询
     *
     * @return
     */
    Set<String> queryMainDataSourceTables();

    /**
     * 查询
     *
     * @param sessionFactory
     * @return
     */
    Set<String> queryDataSourceTables(SessionFactory sessionFactory);
}
