/*
 * Works out the column structure of a data view's SQL by running it and reading the JDBC
 * result-set metadata. It runs against either the main session's connection or a third-party
 * source looked up by code. Before running, replaceSysParam swaps each {:name} placeholder for
 * ('') and records the names as system filters. Afterwards the original SQL is put back, so
 * callers get the unchanged SQL plus the derived fields and filters. The checkTable methods
 * confirm that a table name appears in the chosen database's metadata.
 */
package com.torvevio.platform.core.repository.dataview;

import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.repository.dynamic.DynamicDataSourceManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.orm.hibernate5.SessionFactoryUtils;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository("DataViewRepositoryCustomImpl")
public class DataViewRepositoryCustomImpl implements DataViewRepositoryCustom {

	/**
	 * Resolved lazily; only the overloads taking a data source code use it, to find that source's
	 * session factory.
	 */
	@Lazy
	@Autowired
	private DynamicDataSourceManager dynamicDataSourceManager;

	@PersistenceContext
	@Autowired
	private EntityManager entityManager;
	/**
	 * 系统参数正则表达式
	 */
	private static final String SYSTEM_PARAMS_PATTERN = "\\{\\:[a-zA-Z]{1}\\w*\\}";

	private static final String ERROR_DATAVIEW = "数据视图不能为空！";

	private static final String ERROR_SQL = "原始SQL不能为空！";

	private static final String ERROR_SQL_EXECUTE = "SQL执行异常，请检查!!详情：";

	@Override
	public DataViewEntity executeResource(DataViewEntity dataView) {
		Validate.notNull(dataView, ERROR_DATAVIEW);
		Validate.notBlank(dataView.getSourceSql(), ERROR_SQL);
		Session session = (Session) entityManager.getDelegate();
		String sourceSql = dataView.getSourceSql();
		// Mutates dataView in place: its SQL becomes the placeholder-free form run below and its
		// system filters are replaced; the original SQL saved above is restored after the work.
		replaceSysParam(dataView);
		// doWork runs on the session's own JDBC connection, which the session keeps owning, so
		// only the statement and result set are closed here.
		session.doWork(connection -> {

			Set<DataViewFieldEntity> fields = new LinkedHashSet<>();
			try (Statement statement = connection.createStatement();
					ResultSet result = statement.executeQuery(dataView.getSourceSql())) {
				ResultSetMetaData metaData = result.getMetaData();
				Set<String> fieldNames = new HashSet<>();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					DataViewFieldEntity field = new DataViewFieldEntity();
					field.setFieldName(metaData.getColumnLabel(i));
					// A repeated column label, such as two unaliased id columns, fails here with
					// IllegalArgumentException before any fields are set.
					Validate.isTrue(fieldNames.add(metaData.getColumnLabel(i)),
							"返回字段集有相同字段名：%s,请为其取别名，或做其他调整。", metaData.getColumnLabel(i));
					field.setFieldType(metaData.getColumnClassName(i));
					// A column counts as physical only when the driver reports a non-empty table
					// name for it.
					field.setPhysical(!StringUtils.isEmpty(metaData.getTableName(i)));
					field.setSchemaName(metaData.getSchemaName(i));
					field.setTargetTable(metaData.getTableName(i));
					field.setTargetField(metaData.getColumnName(i));
					field.setSortIndex(i);
					fields.add(field);
				}
				fieldNames.clear();
			}
			dataView.setFields(fields);
		});
		dataView.setSourceSql(sourceSql);
		return dataView;
	}

	@Override
	public void checkTable(String tableName) {
		Validate.notBlank(tableName, "输入数据表名不能为空，请检查！");
		Session session = (Session) entityManager.getDelegate();
		session.doWork(connection -> {
			DatabaseMetaData md = connection.getMetaData();
			// Catalog, schema and types are left null so a match on the name alone counts; the
			// name acts as a metadata search pattern, and no rows raises IllegalArgumentException.
			try (ResultSet rs = md.getTables(null, null, tableName, null)) {
				Validate.isTrue(rs.next(), "所设置基础表【%s】在主数据源不存在，请检查！", tableName);
			}
		});
	}

	@Override
	public DataViewEntity executeResource(String dataSourceCode, DataViewEntity dataView) {
		Validate.notNull(dataView, ERROR_DATAVIEW);
		Validate.notBlank(dataView.getSourceSql(), ERROR_SQL);
		SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		Validate.notNull(sessionFactory, "未找到该数据源！");
		String sourceSql = dataView.getSourceSql();
		Set<DataViewFieldEntity> fields = new LinkedHashSet<>();
		// A separate connection is taken from the source's DataSource and closed by the try block,
		// unlike the session-bound connection of the other overload.
		DataSource dataSource = SessionFactoryUtils.getDataSource(sessionFactory);
		DataViewEntity currentDataView = replaceSysParam(dataView);
		try (Connection connection = dataSource.getConnection();
				Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery(currentDataView.getSourceSql());) {
			ResultSetMetaData metaData = result.getMetaData();
			Set<String> fieldNames = new HashSet<>();
			Set<String> sysParamsStrs = currentDataView.getSystemFilters().stream()
					.map(DataViewSystemEntity::getParamName).collect(Collectors.toSet());
			// Parameter names are seeded into the seen set, so a column labelled like a
			// placeholder also fails: with {:orgId} in the SQL, a column orgId is rejected.
			fieldNames.addAll(sysParamsStrs);
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				DataViewFieldEntity field = new DataViewFieldEntity();
				field.setFieldName(metaData.getColumnLabel(i));
				Validate.isTrue(fieldNames.add(metaData.getColumnLabel(i)),
						"返回字段集或与系统参数中含有相同字段名：%s,请为其取别名，或做其他调整。", metaData.getColumnLabel(i));

				field.setFieldType(metaData.getColumnClassName(i));
				field.setPhysical(!StringUtils.isEmpty(metaData.getTableName(i)));
				field.setSchemaName(metaData.getSchemaName(i));
				field.setTargetTable(metaData.getTableName(i));
				field.setTargetField(metaData.getColumnName(i));
				field.setSortIndex(i);
				fields.add(field);
			}
			fieldNames.clear();
			currentDataView.setFields(fields);
		} catch (SQLException e) {
			// SQL failures surface as IllegalArgumentException with the prefix and the driver's
			// message.
			throw new IllegalArgumentException(ERROR_SQL_EXECUTE + e.getMessage());
		}
		currentDataView.setSourceSql(sourceSql);
		return currentDataView;
	}

	@Override
	public void checkTable(String dataSourceCode, String tableName) {
		Validate.notBlank(tableName, "输入数据表名不能为空，请检查！");
		Validate.notBlank(dataSourceCode, "输入第三方数据源编码不能为空，请检查！");
		SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		try (Connection connection = SessionFactoryUtils.getDataSource(sessionFactory).getConnection()) {
			DatabaseMetaData md = connection.getMetaData();
			try (ResultSet rs = md.getTables(null, null, tableName, null)) {
				// The catch below also catches this not-found failure, so it reaches callers with
				// the SQL-error prefix in front.
				Validate.isTrue(rs.next(), "所设置第三方数据源中基础表不存在，请检查！");
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(ERROR_SQL_EXECUTE + e.getMessage());
		}
	}

	/**
	 * 替换系统参数
	 */
	private DataViewEntity replaceSysParam(DataViewEntity dataView) {
		Validate.notNull(dataView, ERROR_DATAVIEW);
		Validate.notBlank(dataView.getSourceSql(), ERROR_SQL);
		String sql = dataView.getSourceSql();
		Set<DataViewSystemEntity> systemEntities = new LinkedHashSet<>();
		String replaceStr;
		Set<String> sysParams = extractMessageByRegular(sql);
		if (!CollectionUtils.isEmpty(sysParams)) {
			for (String param : sysParams) {
				DataViewSystemEntity dataViewSystem = new DataViewSystemEntity();
				dataViewSystem.setParamName(param);
				systemEntities.add(dataViewSystem);
				// Example: "where org = {:orgId}" records orgId and becomes "where org = ('')",
				// which still runs so metadata can be read; String.replace swaps every occurrence.
				replaceStr = "{:" + param + "}";
				sql = sql.replace(replaceStr, "('')");
			}
		}
		// Filters are replaced even when no placeholder is found, leaving an empty set.
		dataView.setSystemFilters(systemEntities);
		dataView.setSourceSql(sql);
		return dataView;
	}

	private Set<String> extractMessageByRegular(String msg) {
		Set<String> list = new LinkedHashSet<>();
		Pattern p = Pattern.compile(SYSTEM_PARAMS_PATTERN);
		Matcher m = p.matcher(msg);
		while (m.find()) {
			// Strips the leading {: and the trailing }, so {:userId} yields userId; names must
			// start with a letter, and the linked set drops repeats while keeping first-seen
			// order.
			list.add(m.group().substring(2, m.group().length() - 1));
		}
		return list;
	}

}
