/*
 * Reads data source table records and physical table names. findByConditions pages
 * DataSourceTableEntity rows and fetches each row's data source. It applies optional exact filters
 * on type, status and name, plus a filter on the owning data source. queryMainDataSourceTables
 * unwraps the EntityManager's Hibernate Session and hands its SessionFactory to
 * queryDataSourceTables. That method lists table names through the JDBC metadata of the factory's
 * DataSource.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.DataSourceTableEntity;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.orm.hibernate5.SessionFactoryUtils;
import org.springframework.stereotype.Repository;

/**
 *
 * 数据源表单持久层方法实现
 *
 */
@Repository("DataSourceTableRepositoryImpl")
public class DataSourceTableRepositoryImpl implements DataSourceTableRepositoryCustom {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceTableRepositoryImpl.class);
    @Autowired
    private EntityManager entityManager;

    @Override
    public Page<DataSourceTableEntity> findByConditions(Pageable pageable,
                                                        Integer tableType,
                                                        String dataSourceId,
                                                        Integer status,
                                                        String tableName) {

        // The data query fetch-joins dataSource so it is loaded with each row, while the count
        // query uses a plain left join. "where 1=1" lets every optional filter start with AND.
        StringBuilder hql = new StringBuilder("select dtt from DataSourceTableEntity dtt left join fetch dtt.dataSource ds where 1=1 ");
        StringBuilder countHql = new StringBuilder("select count(*) from DataSourceTableEntity dtt left join dtt.dataSource ds where 1=1 ");
        if (tableType != null) {
            hql.append(" AND dtt.tableType = :tableType");
            countHql.append(" AND dtt.tableType = :tableType");
        }
        if (status != null) {
            hql.append(" AND dtt.tStatus = :status");
            countHql.append(" AND dtt.tStatus = :status");
        }
        if (StringUtils.isNotBlank(tableName)) {
            hql.append(" AND dtt.tableName = :tableName");
            countHql.append(" AND dtt.tableName = :tableName");
        }
        // A blank dataSourceId does not mean any data source: it keeps only tables without one,
        // which the left join lets through with ds.id null.
        if (StringUtils.isNotBlank(dataSourceId)) {
            hql.append(" AND ds.id = :dataSourceId");
            countHql.append(" AND ds.id = :dataSourceId");
        } else {
            hql.append(" AND ds.id is null");
            countHql.append(" AND ds.id is null");
        }

        Query query = entityManager.createQuery(hql.toString());
        Query countQuery = entityManager.createQuery(countHql.toString());

        // Each parameter is bound under the same condition that appended its clause, because JPA
        // rejects setParameter for a name the query does not contain.
        if (tableType != null) {
            query.setParameter("tableType", tableType);
            countQuery.setParameter("tableType", tableType);
        }
        if (status != null) {
            query.setParameter("status", status);
            countQuery.setParameter("status", status);
        }
        if (StringUtils.isNotBlank(tableName)) {
            query.setParameter("tableName", tableName);
            countQuery.setParameter("tableName", tableName);
        }
        if (StringUtils.isNotBlank(dataSourceId)) {
            query.setParameter("dataSourceId", dataSourceId);
            countQuery.setParameter("dataSourceId", dataSourceId);
        }

        // Page 3 of size 20 skips 60 rows and returns at most 20.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());

        List<DataSourceTableEntity> result = query.getResultList();
        long count = (long) countQuery.getResultList().get(0);
        PageImpl<DataSourceTableEntity> currentPage = new PageImpl<>(result, pageable, count);
        return currentPage;
    }

    /**
     * 获取数据库所有的表单名称
     *
     * @return
     */
    @Override
    public Set<String> queryMainDataSourceTables() {
        // getDelegate returns the provider's own session object; the cast assumes Hibernate is the
        // JPA provider.
        Session session = (Session) entityManager.getDelegate();
        return queryDataSourceTables(session.getSessionFactory());
    }

    /**
     * 获取数据库所有的表单名称
     */
    @Override
    public Set<String> queryDataSourceTables(SessionFactory sessionFactory) {
        // The result is a set, so a name reported more than once by the metadata appears only
        // once.
        Set<String> tableNames = new HashSet<>();
        try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();) {
            DatabaseMetaData metaData = conn.getMetaData();
            String catalog = conn.getCatalog();
            // Restricts the listing to the connection's current catalog and to type TABLE, so
            // views are left out; the null schema and name patterns leave those unfiltered.
            ResultSet rs = metaData.getTables(catalog, null, null, new String[]{"TABLE"});
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                tableNames.add(tableName);
            }
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
            throw new IllegalStateException("Failed to read table metadata from the data source", e);
        }
        return tableNames;
    }
}
