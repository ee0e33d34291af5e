/*
 * Lists, for the current application, the platform's stored data-source table records, and reads
 * the real table names a database holds. findByConditions builds entity and count HQL from the
 * same condition text and hands both to the inherited paging query. queryMainDataSourceTables
 * unwraps the JPA EntityManager to reach the main SessionFactory. queryDataSourceTables resolves a
 * factory's DataSource, falling back to the injected primary one, then uses JDBC metadata for
 * MySQL or a user_tables query for any other type. SQL failures are logged and yield an empty set.
 */
package com.torvevio.platform.core.repository.internal;

import com.alibaba.druid.pool.DruidDataSource;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.core.common.enums.DataSourceTypeEnum;
import com.torvevio.platform.core.entity.DataSourceTableEntity;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.orm.hibernate5.SessionFactoryUtils;
import org.springframework.stereotype.Repository;

@Repository("DataSourceTableRepositoryImpl")
public class DataSourceTableRepositoryImpl implements DataSourceTableRepositoryCustom, PageRepositoryImpl {
	private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceTableRepositoryImpl.class);
	/**
	 * Oracle dictionary view that lists the tables owned by the connected user.
	 */
	private static final String ORACLE_QUERY_TABLE_SQL= "select TABLE_NAME from user_tables";

	@Autowired
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Supplies the app name that scopes every paged query to the current project.
	 */
	@Autowired
	private PlatformContext platformContext;

	/**
	 * The primary data source: the multi-app session factory has no single data source of its own.
	 */
	@Autowired
	private DataSource primaryDataSource;

	@Override
	public Page<DataSourceTableEntity> findByConditions(Pageable pageable, Integer tableType, String dataSourceId,
			Integer status, String tableName) {
		StringBuilder hql = new StringBuilder(
				"select distinct dtt from DataSourceTableEntity dtt left join fetch dtt.dataSource ds where 1=1 ");
		StringBuilder countHql = new StringBuilder(
				"select count(distinct dtt.tableName) from DataSourceTableEntity dtt left join dtt.dataSource ds where 1=1 ");
		// Conditions are built once and appended to both queries, so the page contents and the
		// total count use the same filters and parameters.
		StringBuilder conditions = new StringBuilder();
		Map<String, Object> parameters = new HashMap<String, Object>();

		conditions.append(" AND dtt.projectName=:projectName ");
		parameters.put("projectName", this.platformContext.getAppName());

		if (tableType != null) {
			conditions.append(" AND dtt.tableType = :tableType");
			parameters.put("tableType", tableType);
		}
		if (status != null) {
			conditions.append(" AND dtt.tStatus = :status");
			parameters.put("status", status);
		}
		if (StringUtils.isNotBlank(tableName)) {
			conditions.append(" AND dtt.tableName = :tableName");
			parameters.put("tableName", tableName);
		}
		// A blank dataSourceId selects records with no linked data source; the left join keeps
		// those rows, so "ds.id is null" can match them.
		if (StringUtils.isNotBlank(dataSourceId)) {
			conditions.append(" AND ds.id = :dataSourceId");
			parameters.put("dataSourceId", dataSourceId);
		} else {
			conditions.append(" AND ds.id is null");
		}

		hql.append(conditions);
		countHql.append(conditions);
		return this.queryByConditions(entityManager, hql.toString(), countHql.toString(), parameters, pageable, false,
				null);
	}

	@Override
	public Set<String> queryMainDataSourceTables() {
		// The cast assumes Hibernate is the JPA provider; the Session's factory is the one behind
		// the main data source.
		Session session = (Session) entityManager.getDelegate();
		return this.queryDataSourceTables(session.getSessionFactory());
	}

	@Override
	public Set<String> queryDataSourceTables(SessionFactory sessionFactory) {
		// A null result means the factory exposes no DataSource of its own, so the injected
		// primary data source is used instead.
		DataSource dataSource = SessionFactoryUtils.getDataSource(sessionFactory);
		if (dataSource == null) {
			dataSource = this.primaryDataSource;
		}
		try {
			// Try-with-resources closes the connection on every path, including the returns inside
			// it.
			try (Connection conn = dataSource.getConnection()) {
				String driverClass=this.getDriverClass(dataSource);
				DataSourceTypeEnum dataSourceType=DataSourceTypeEnum.valueOfDriver(driverClass);
				// Only MYSQL uses JDBC metadata; every other type, including a driver that maps to
				// no known type, goes to the Oracle query.
				if(DataSourceTypeEnum.MYSQL.equals(dataSourceType)) {
					return this.queryMysqlTables(conn);
				}else {
					return this.queryOracleTables(conn);
				}
			}
		} catch (SQLException sqle) {
			// The warning is logged and an empty set returned, so callers cannot tell a failure
			// from a database with no tables.
			LOGGER.warn(sqle.getMessage(), sqle);
		}
		return Sets.newHashSet();
	}
	
	private Set<String> queryMysqlTables(Connection conn) throws SQLException {
		String catalog = conn.getCatalog();
		DatabaseMetaData metaData = conn.getMetaData();
		// The current catalog limits results to the connected database. Null schema and name
		// patterns match everything, and the single "TABLE" type leaves out views and system
		// tables.
		ResultSet rs = metaData.getTables(catalog, null, null, new String[] { "TABLE" });
		return this.getTableNames(rs);
	}
	
	private Set<String> queryOracleTables(Connection conn) throws SQLException{
		try (PreparedStatement pre = conn.prepareStatement(ORACLE_QUERY_TABLE_SQL)) {
			ResultSet rs = pre.executeQuery();
			return this.getTableNames(rs);
		}
	}

	private Set<String> getTableNames(ResultSet rs) throws SQLException {
		Set<String> tableNames = new HashSet<String>();
		// Names go into a HashSet, so duplicates collapse and order is lost.
		while (rs.next()) {
			String tableName = rs.getString("TABLE_NAME");
			tableNames.add(tableName);
		}
		rs.close();
		return tableNames;
	}

	private String getDriverClass(DataSource dataSource) {
		String dataSourceName = dataSource.getClass().getName();
		// The class name is compared exactly, so only a plain DruidDataSource reports its
		// configured driver; any other DataSource, a subclass included, reports the first driver
		// class name listed for MYSQL.
		if (dataSourceName.equals("com.alibaba.druid.pool.DruidDataSource")) {
			DruidDataSource druidDataSource=(DruidDataSource)dataSource;
			return druidDataSource.getDriverClassName();
		}
		return DataSourceTypeEnum.MYSQL.getDriverClassNames()[0];
	}
}
