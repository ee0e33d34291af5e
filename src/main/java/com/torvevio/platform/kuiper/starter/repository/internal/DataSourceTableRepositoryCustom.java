package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.DataSourceTableEntity;

import java.util.Set;

import org.hibernate.SessionFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 数据源表服务DAO接口封装
 *
 */
@Repository("DataSourceTableRepositoryCustom")
public interface DataSourceTableRepositoryCustom {

    /**
     * 统一查询数据源表
     *
     * @param pageable   页码参数
     * @param tableType  表类型
     * @param datasourceId 数据源Id
     * @param status     状态
     * @param tableName  表名
     * @return 分页
     */
    Page<DataSourceTableEntity> findByConditions(Pageable pageable, Integer tableType, String datasourceId,
                                                 Integer status, String tableName);

    /**
     * Table names of the database behind the injected entity manager.
     */
    Set<String> queryMainDataSourceTables();

    /**
     * Table names of the database behind the given session factory; after an SQL error the set may
     * be partial or empty.
     */
    Set<String> queryDataSourceTables(SessionFactory hibernateSessionFactory);
}
