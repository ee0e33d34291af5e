/*
 * Implements the custom data-source-table repository with two jobs: a paged, filtered JPQL lookup
 * of table records, and a listing of physical table names read over JDBC. findByConditions builds
 * a fetch query and a count query from the same optional filters and wraps both results in a Page.
 * queryMainDataSourceTables unwraps the Hibernate session behind the injected EntityManager and
 * hands its SessionFactory to queryDataSourceTables. That method chooses a JDBC metadata lookup or
 * a user_tables query from the pool's driver class.
 */
package com.torvevio.platform.kuiper.starter.repository.internal;

import com.alibaba.druid.pool.DruidDataSource;
import com.torvevio.platform.core.common.enums.DataSourceTypeEnum;
import com.torvevio.platform.kuiper.entity.DataSourceTableEntity;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.sql.DataSource;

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
 * 数据源表服务DAO接口封装
 */
@Repository("DataSourceTableRepositoryImpl")
public class DataSourceTableRepositoryImpl implements DataSourceTableRepositoryCustom {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceTableRepositoryImpl.class);

    @Autowired
    private EntityManager entityManager;

    /**
     * Each non-null or non-blank filter adds the same clause to both queries, and the parameters
     * are later bound under the same tests, so each clause and its parameter always appear
     * together.
     */
    @Override
    public Page<DataSourceTableEntity> findByConditions(Pageable pageable, Integer tableType, String dataSourceId, Integer status, String tableName) {
        StringBuilder hql = new StringBuilder("select dtt from DataSourceTableEntity dtt left join fetch dtt.dataSource ds where 1=1 ");
        // The count uses a plain left join because a fetch join is not allowed when the entity is
        // not selected; its filters must match the row query so the total matches the rows.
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
        if (StringUtils.isNotBlank(dataSourceId)) {
            hql.append(" AND ds.id = :dataSourceId");
            countHql.append(" AND ds.id = :dataSourceId");
        } else {
            // A blank data source id does not drop the filter: it matches only tables with no data
            // source at all.
            hql.append(" AND ds.id is null");
            countHql.append(" AND ds.id is null");
        }
        Query query = entityManager.createQuery(hql.toString());
        Query countQuery = entityManager.createQuery(countHql.toString());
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
        // The offset is the zero-based page number times the page size, so page 2 of size 20
        // starts at row 40.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());
        @SuppressWarnings("unchecked")
        List<DataSourceTableEntity> result = query.getResultList();

        long count = (Long) countQuery.getResultList().get(0);
        return new PageImpl<>(result, pageable, count);
    }

    @Override
    public Set<String> queryMainDataSourceTables() {
        // The cast needs a Hibernate-backed EntityManager, whose delegate is a Session.
        Session session = (Session) entityManager.getDelegate();
        return queryDataSourceTables(session.getSessionFactory());
    }

    @Override
    public Set<String> queryDataSourceTables(SessionFactory hibernateSessionFactory) {
        Set<String> tableNames = new HashSet<>();
        DataSource dataSource = SessionFactoryUtils.getDataSource(hibernateSessionFactory);
        try (Connection conn = dataSource.getConnection();) {
            DatabaseMetaData metaData = conn.getMetaData();
            String driverClass = getDriverClass(dataSource);
            DataSourceTypeEnum dataSourceType = DataSourceTypeEnum.valueOfDriver(driverClass);
            ResultSet rs;
            // Only the MySQL type uses JDBC metadata, limited to the connection's current catalog
            // and to plain tables, not views; any other result of valueOfDriver takes the
            // user_tables query.
            if (DataSourceTypeEnum.MYSQL.equals(dataSourceType)) {
                String catalog = conn.getCatalog();
                rs = metaData.getTables(catalog, null, null, new String[]{"TABLE"});
            } else {
                rs = queryOracleDataSourceTables(conn);
            }
            // Names go into a HashSet, so duplicates collapse and no order is kept.
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                tableNames.add(tableName);
            }
            rs.close();
        } catch (SQLException e) {
            // A SQL failure is logged, not thrown, and the caller gets the names collected so far,
            // possibly an empty set.
            LOGGER.warn(e.getMessage(), e);
        }
        return tableNames;
    }

    private String getDriverClass(DataSource dataSource) {
        String dataSourceName = dataSource.getClass().getName();
        // The class name is compared exactly, so only a plain DruidDataSource reports its own
        // driver; any other pool, a subclass included, falls back to the first MySQL driver name
        // and so to the metadata path.
        if (dataSourceName.equals("com.alibaba.druid.pool.DruidDataSource")) {
            DruidDataSource druidDataSource = (DruidDataSource) dataSource;
            return druidDataSource.getDriverClassName();
        }
        // 默认使用MySQL驱动
        return DataSourceTypeEnum.MYSQL.getDriverClassNames()[0];
    }

    private ResultSet queryOracleDataSourceTables(Connection conn) throws SQLException {
        String sql = "select TABLE_NAME from user_tables";
        PreparedStatement pre = conn.prepareStatement(sql);
        try {
            // 结果集关闭时一并关闭语句，调用方读取时结果集仍然可用
            pre.closeOnCompletion();
            return pre.executeQuery();
        } catch (SQLException e) {
            // When execution fails there is no result set to close the statement, so it is closed
            // here before the exception goes on to the caller's handler.
            pre.close();
            throw e;
        }
    }
}
