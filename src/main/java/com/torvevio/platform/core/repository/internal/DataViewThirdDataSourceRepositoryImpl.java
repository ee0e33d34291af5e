/*
 * Runs SQL against a third-party data source chosen by its code through DynamicDataSourceManager.
 * Rows are turned into JSON objects keyed by column label, and results come back in three forms:
 * the first row only, every row, or one page cut out in memory. executeResource builds a data
 * view's field list from result-set metadata. It first swaps the {:name} placeholders for empty
 * string literals through replaceSysParam and extractMessageByRegular, then puts the original SQL
 * back. checkTable looks the table up through JDBC metadata, and each call opens and closes its
 * own connection through try-with-resources.
 */
package com.torvevio.platform.core.repository.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.repository.DataViewThirdDataSourceRepository;
import com.torvevio.platform.core.repository.dynamic.DynamicDataSourceManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.orm.hibernate5.SessionFactoryUtils;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * 数据视图第三方源查询实现
 */
@Repository("DataViewThirdDataSourceRepositoryImpl")
public class DataViewThirdDataSourceRepositoryImpl implements DataViewThirdDataSourceRepository {

	private static Logger LOGGER = LoggerFactory.getLogger(DataViewThirdDataSourceRepositoryImpl.class);
	@Autowired
	private DynamicDataSourceManager dynamicDataSourceManager;
	/**
	 * 支持大小写
	 */
	private final static String SYSTEM_PARAMS_PATTERN = "\\{\\:[a-zA-Z]{1}\\w*\\}";

	/**
	 * The query still runs in full on the database, but only the first row is read; an empty
	 * result gives an empty array.
	 */
	@Override
	public JSONArray executeSQLTop1(String dataSourceCode, String sql) {
		SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
		JSONArray jsonArr = new JSONArray();
		try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();
				Statement st = conn.createStatement();
				ResultSet results = st.executeQuery(sql)) {
			ResultSetMetaData meta = null;
			if (results.next()) {
				meta = results.getMetaData();
				JSONObject jsonObj = new JSONObject();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// If two columns share a label, the later value overwrites the earlier one in
					// the JSON object.
					jsonObj.put(meta.getColumnLabel(i), results.getObject(i));
				}
				jsonArr.add(jsonObj);
				LOGGER.debug("sql执行结果jsonArr = " + jsonArr.toJSONString());
			}
			return jsonArr;
		} catch (Exception e) {
			// Only the message of the caught exception is kept; the cause and its stack trace are
			// not attached.
			throw new RuntimeException("SQL执行异常，请检查!!详情：" + e.getMessage());
		}
	}

	@Override
	public JSONArray executeSQL(String dataSourceCode, String sql) {
		SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
		JSONArray jsonArr = new JSONArray();
		try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();
				Statement st = conn.createStatement();
				ResultSet results = st.executeQuery(sql)) {
			ResultSetMetaData meta = null;
			// Every row is gathered into memory before returning, so the size of the result is
			// bounded only by the query.
			while (results.next()) {
				meta = results.getMetaData();
				JSONObject jsonObj = new JSONObject();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					jsonObj.put(meta.getColumnLabel(i), results.getObject(i));
				}
				jsonArr.add(jsonObj);
			}
			LOGGER.debug("sql执行结果jsonArr = " + jsonArr.toJSONString());
			return jsonArr;
		} catch (Exception e) {
			throw new RuntimeException("SQL执行异常，请检查!!详情：" + e.getMessage());
		}
	}

	@Override
	public DataViewEntity executeResource(String dataSourceCode, DataViewEntity dataView) {
		Validate.notNull(dataView, "数据视图不能为空！");
		Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");
		SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		Validate.notNull(sessionFactory, "未找到该数据源！");
		String sourceSql = dataView.getSourceSql();
		Set<DataViewFieldEntity> fields = new LinkedHashSet<>();
		DataSource dataSource = SessionFactoryUtils.getDataSource(sessionFactory);
		// replaceSysParam changes dataView in place and returns that same object, which is why
		// sourceSql is saved before this call and restored afterwards. For example, "select * from
		// t where a = {:userId}" runs as "select * from t where a = ''", with one system filter
		// named userId.
		DataViewEntity currentDataView = replaceSysParam(dataView);
		try (Connection connection = dataSource.getConnection();
				Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery(currentDataView.getSourceSql());) {
			ResultSetMetaData metaData = result.getMetaData();
			Set<String> fieldNames = new HashSet<>();
			// The set is seeded with the system parameter names, so add returns false and the
			// check fails when a column label equals a parameter name. It also fails when two
			// columns share a label.
			Set<String> sysParamsStrs = currentDataView.getSystemFilters().stream()
					.map(systemFilter -> systemFilter.getParamName()).collect(Collectors.toSet());
			fieldNames.addAll(sysParamsStrs);
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				DataViewFieldEntity field = new DataViewFieldEntity();
				field.setFieldName(metaData.getColumnLabel(i));
				Validate.isTrue(fieldNames.add(metaData.getColumnLabel(i)),
						"返回字段集或与系统参数中含有相同字段名：%s,请为其取别名，或做其他调整。", metaData.getColumnLabel(i));
				field.setFieldType(metaData.getColumnClassName(i));
				// A column counts as physical only when the driver reports a non-empty source
				// table name for it.
				field.setPhysical(!StringUtils.isEmpty(metaData.getTableName(i)));
				field.setSchemaName(metaData.getSchemaName(i));
				field.setTargetTable(metaData.getTableName(i));
				field.setTargetField(metaData.getColumnName(i));
				// The sort index is the 1-based column position in the select list.
				field.setSortIndex(i);
				fields.add(field);
			}
			fieldNames.clear();
			currentDataView.setFields(fields);
		} catch (SQLException e) {
			throw new RuntimeException("SQL执行异常，请检查!!详情：" + e.getMessage());
		}
		currentDataView.setSourceSql(sourceSql);
		return currentDataView;
	}

	/**
	 * 对系统参数占位符替换，拿到完整字段集
	 * 
	 * @param dataView
	 * @return
	 */
	private DataViewEntity replaceSysParam(DataViewEntity dataView) {
		Validate.notNull(dataView, "数据视图不能为空！");
		Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");
		String sql = dataView.getSourceSql();
		Set<DataViewSystemEntity> systemEntities = new LinkedHashSet<>();
		// The names come back in order of first appearance, with repeats merged. Each name is
		// therefore handled once, and String.replace swaps every occurrence of it.
		Set<String> sysParams = extractMessageByRegular(sql);
		if (!CollectionUtils.isEmpty(sysParams)) {
			for (String param : sysParams) {
				DataViewSystemEntity dataViewSystem = new DataViewSystemEntity();
				dataViewSystem.setParamName(param);
				systemEntities.add(dataViewSystem);
				String replaceStr = "{:" + param + "}";
				// The empty string literal keeps the SQL runnable, so its column metadata can be
				// read without real parameter values.
				sql = sql.replace(replaceStr, "''");
			}
		}
		dataView.setSystemFilters(systemEntities);
		dataView.setSourceSql(sql);
		return dataView;
	}

	/**
	 * 解析sql中所有的系统变量名
	 * 
	 * @param msg
	 * @return
	 */
	private Set<String> extractMessageByRegular(String msg) {
		Set<String> list = new LinkedHashSet<>();
		Pattern p = Pattern.compile(SYSTEM_PARAMS_PATTERN);
		Matcher m = p.matcher(msg);
		while (m.find()) {
			// Matches have the form "{:" + a letter + word characters + "}". The substring drops
			// the two leading and one trailing characters, so "{:orgId}" yields "orgId".
			list.add(m.group().substring(2, m.group().length() - 1));
		}
		return list;
	}

	@Override
	public org.springframework.data.domain.Page<JSONObject> executeSQLPageAble(String dataSourceCode, String sql,
			Pageable pageable) {
		SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
		org.springframework.data.domain.Page<JSONObject> page = null;
		List<JSONObject> list = new ArrayList<JSONObject>();
		try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();
				Statement st = conn.createStatement();
				ResultSet results = st.executeQuery(sql)) {
			ResultSetMetaData meta = null;
			// Paging is done in memory: every row is walked, and only rows whose index falls in
			// [offset, offset + pageSize) are kept. With offset 20 and size 10, rows 20 to 29 are
			// kept.
			long offset = pageable.getOffset();
			long end = offset + pageable.getPageSize();
			long index = 0;
			while (results.next()) {
				if (index >= offset && index < end) {
					meta = results.getMetaData();
					JSONObject jsonObj = new JSONObject();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						jsonObj.put(meta.getColumnLabel(i), results.getObject(i));
					}
					list.add(jsonObj);
				}
				index++;
			}
			// After the loop, index equals the total row count, and it is passed as the page
			// total.
			page = new PageImpl<JSONObject>(list, pageable, index);
			LOGGER.debug("sql执行结果page = " + JSONObject.toJSONString(page));
			return page;
		} catch (Exception e) {
			throw new RuntimeException("SQL执行异常，请检查!!详情：" + e.getMessage());
		}
	}

	@Override
	public void checkTable(String dataSourceCode, String tableName) {
		Validate.notBlank(tableName, "输入数据表名不能为空，请检查！");
		Validate.notBlank(dataSourceCode, "输入第三方数据源编码不能为空，请检查！");
		SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		try (Connection connection = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();) {
			DatabaseMetaData md = connection.getMetaData();
			// Catalog and schema are null, so every schema is searched. The table name is passed
			// as a JDBC pattern, where '_' and '%' act as wildcards, and any match counts as
			// existing.
			try (ResultSet rs = md.getTables(null, null, tableName, null);) {
				Validate.isTrue(rs.next(), "所设置第三方数据源中基础表不存在，请检查！");
			}
		} catch (Exception e) {
			// The IllegalArgumentException from the Validate check inside the try is caught here
			// too, and is rethrown with the prefixed message.
			throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
		}
	}

}
