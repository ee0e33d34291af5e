/*
 * Runs user-defined data-view SQL and returns rows as fastjson objects, either through the primary
 * JPA EntityManager or through a JDBC connection from the session factory that
 * DynamicDataSourceManager returns for a data source code. Most query methods first wrap the
 * source SQL as a subquery with the caller's filter conditions and ORDER BY (buildSqlByFilters),
 * then replace {:name} system placeholders with literals (buildSqlBySystemFilters), and only then
 * add a top-one, paging or count wrapper for the database type. The executeResource methods
 * instead blank out the placeholders, run the SQL once to read column metadata into field
 * entities, and then put the original SQL back. The checkTable methods use JDBC metadata to
 * confirm that a table exists.
 */
package com.torvevio.platform.core.repository.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.common.utils.ParamsAnalysisUtil;
import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.DataViewFilterEntity;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.core.service.invoke.model.InvokeOperations;
import com.torvevio.platform.core.service.invoke.model.InvokeParams;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.internal.NativeQueryImpl;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.orm.hibernate5.SessionFactoryUtils;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * 数据视图仓储接口自定义实现类
 * 
 */
@Repository("DataViewRepositoryCustomImpl")
public class DataViewRepositoryCustomImpl implements DataViewRepositoryCustom {

	/**
	 * Resolves a data source code to its session factory for the overloads that take a code; each
	 * of those opens its own JDBC connection from that factory's DataSource and closes it through
	 * try-with-resources.
	 */
	@Autowired
	private DynamicDataSourceManager dynamicDataSourceManager;

	/**
	 * Serves the primary data source: native queries in the overloads without a code, and its
	 * Hibernate Session for metadata work.
	 */
	@Autowired
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * 用于匹配系统参数字符串
	 */
	private static final String SYSTEM_PARAMS_PATTERN = "\\{\\:[a-zA-Z]{1}\\w*\\}";

	@Override
	public JSONArray executeSQLTop1(DataViewEntity dataView, InvokeParams invokeParams,
			Map<DataViewSystemEntity, Object> presets) {
		String sql = dataView.getSourceSql();
		Validate.notBlank(sql, "数据视图SQL不能为空，请检查!!");
		sql = this.buildSqlByFilters(dataView, invokeParams, sql);
		sql = this.buildSqlBySystemFilters(dataView, invokeParams, sql, presets);

		EntityManagerFactory emf = entityManager.getEntityManagerFactory();
		Map<String, Object> emfProperties = emf.getProperties();
		// The dialect class name from the EntityManagerFactory properties selects the paging
		// syntax for the primary database.
		String driverType = emfProperties.get("hibernate.dialect").toString();

		Validate.notBlank(driverType, "未能获取到数据库类型元数据信息，请检查!!");

		// The dialect name only has to contain MYSQL, ORACLE or SQLSERVER; page 0 of size 1 gives
		// ' limit 0,1' for MySQL.
		sql = this.resolveDbDriverTypeAndPage(driverType, sql, PageRequest.of(0, 1));

		Query query = entityManager.createNativeQuery(sql);
		// ALIAS_TO_ENTITY_MAP turns each row into a column-alias-to-value map, which fastjson then
		// serialises and re-parses into a JSONArray.
		query.unwrap(NativeQueryImpl.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		List<?> list = query.getResultList();
		JSONArray jsonArr = JSONArray.parseArray(JSONObject.toJSONString(list));
		return jsonArr;
	}

	@Override
	public JSONArray executeSQL(DataViewEntity dataView, InvokeParams invokeParams,
			Map<DataViewSystemEntity, Object> presets) {
		String sql = dataView.getSourceSql();
		Validate.notBlank(sql, "数据视图SQL不能为空，请检查!!");
		sql = this.buildSqlByFilters(dataView, invokeParams, sql);
		sql = this.buildSqlBySystemFilters(dataView, invokeParams, sql, presets);

		// No paging wrapper is added here, so every row of the filtered query is loaded.
		Query query = entityManager.createNativeQuery(sql);
		query.unwrap(NativeQueryImpl.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		List<?> list = query.getResultList();
		JSONArray jsonArr = JSONArray.parseArray(JSONObject.toJSONString(list));
		return jsonArr;
	}

	@Override
	public Page<JSONObject> executeSQLPageAble(DataViewEntity dataView, InvokeParams invokeParams, Pageable pageable,
			Map<DataViewSystemEntity, Object> presets) {
		String sql = dataView.getSourceSql();
		Validate.notBlank(sql, "数据视图SQL不能为空，请检查!!");
		sql = this.buildSqlByFilters(dataView, invokeParams, sql);
		sql = this.buildSqlBySystemFilters(dataView, invokeParams, sql, presets);

		EntityManagerFactory emf = entityManager.getEntityManagerFactory();
		Map<String, Object> emfProperties = emf.getProperties();
		String driverType = emfProperties.get("hibernate.dialect").toString();
		Validate.notBlank(driverType, "未能获取到数据库类型元数据信息，请检查!!");
		// The count SQL is built before paging is added, so it counts all filtered rows and not
		// only the page; it runs as a separate native query with no transformer.
		String countSql = this.resolveCountSql(sql);
		sql = this.resolveDbDriverTypeAndPage(driverType, sql, pageable);
		Query query = entityManager.createNativeQuery(sql);
		Query countQuery = entityManager.createNativeQuery(countSql);

		query.unwrap(NativeQueryImpl.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		List<?> list = query.getResultList();
		List<JSONObject> jsonList = new ArrayList<JSONObject>();
		if (!CollectionUtils.isEmpty(list)) {
			for (Object o : list) {
				JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(o));
				jsonList.add(json);
			}
		}
		// count(*) comes back as a driver-specific numeric type, which is why it is cast to
		// Number.
		long count = ((Number) countQuery.getResultList().get(0)).longValue();
		Page<JSONObject> result = new PageImpl<JSONObject>(jsonList, pageable, count);

		return result;
	}

	@Override
	public DataViewEntity executeResource(DataViewEntity dataView) {
		Validate.notNull(dataView, "数据视图不能为空！");
		Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");
		Session session = (Session) entityManager.getDelegate();

		String sourceSql = dataView.getSourceSql();
		// replaceSysParam overwrites sourceSql and systemFilters on the passed entity, so the
		// original SQL is kept aside and written back after the metadata is read; systemFilters
		// stays replaced by the newly extracted names.
		this.replaceSysParam(dataView);

		// doWork runs the callback on the Session's own JDBC connection, so the statement runs
		// against the primary database.
		session.doWork(connection -> {
			Set<DataViewFieldEntity> fields = new LinkedHashSet<>();

			try (Statement statement = connection.createStatement()) {
				try (ResultSet result = statement.executeQuery(dataView.getSourceSql())) {
					// 拿到数据集ResultSet的metaData
					ResultSetMetaData metaData = result.getMetaData();

					Set<String> fieldNames = new HashSet<>();
					Set<String> sysParamsStrs = dataView.getSystemFilters().stream()
							.map(systemFilter -> systemFilter.getParamName()).collect(Collectors.toSet());
					// Seeding the set with the system parameter names makes the check below reject
					// a column label that equals a placeholder name, as well as any label that
					// repeats in the result; e.g. with columns id, name, id the third fails.
					fieldNames.addAll(sysParamsStrs);
					for (int i = 1; i <= metaData.getColumnCount(); i++) {
						DataViewFieldEntity field = new DataViewFieldEntity();
						field.setFieldName(metaData.getColumnLabel(i));
						Validate.isTrue(fieldNames.add(metaData.getColumnLabel(i)),
								"返回字段集或与系统参数中含有相同字段名：%s,请为其取别名，或做其他调整。", metaData.getColumnLabel(i));

						field.setFieldType(metaData.getColumnClassName(i));
						// A column counts as physical when the driver reports a source table for
						// it; an expression column with no reported table does not.
						field.setPhysical(!StringUtils.isEmpty(metaData.getTableName(i)));

						field.setSchemaName(metaData.getSchemaName(i));

						field.setTargetTable(metaData.getTableName(i));
						field.setTargetField(metaData.getColumnName(i));
						// sortIndex is the 1-based JDBC column position, and the LinkedHashSet
						// keeps the fields in that order.
						field.setSortIndex(i);

						fields.add(field);
					}
					fieldNames.clear();
				}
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
			// The name is passed as a JDBC table-name pattern across all catalogs and schemas, so
			// '_' and '%' act as wildcards and any single match passes.
			try (ResultSet rs = md.getTables(null, null, tableName, null);) {
				Validate.isTrue(rs.next(), "所设置基础表在主数据源不存在，请检查！");

			}
		});
	}

	@Override
	public JSONArray executeSQLTop1(String dataSourceCode, DataViewEntity dataView, InvokeParams invokeParams,
			Map<DataViewSystemEntity, Object> presets) {
		String sql = dataView.getSourceSql();
		Validate.notBlank(sql, "数据视图SQL不能为空，请检查!!");
		sql = this.buildSqlByFilters(dataView, invokeParams, sql);
		sql = this.buildSqlBySystemFilters(dataView, invokeParams, sql, presets);

		// Unlike the primary overload, the top-one form comes from the data source entity's type
		// string rather than from the dialect; createTopSql holds each form.
		sql = this.createTopSql(dataView.getDataSource().getType(), sql);

		SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
		JSONArray jsonArr = new JSONArray();

		try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();) {
			try (Statement st = conn.createStatement()) {
				try (ResultSet results = st.executeQuery(sql)) {
					// 拿到数据集ResultSet的metaData
					ResultSetMetaData meta = null;
					// Only the first row, if any, is read; an empty result gives an empty array.
					if (results.next()) {
						meta = results.getMetaData();
						JSONObject jsonObj = new JSONObject();
						for (int i = 1; i <= meta.getColumnCount(); i++) {
							jsonObj.put(meta.getColumnLabel(i), results.getObject(i));
						}
						jsonArr.add(jsonObj);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including one from opening the connection, is rethrown as a
			// RuntimeException that keeps only the cause's message text.
			throw new RuntimeException("SQL执行异常，请检查!!" + "详情：" + e.getMessage());
		}
		return jsonArr;
	}

	@Override
	public JSONArray executeSQL(String dataSourceCode, DataViewEntity dataView, InvokeParams invokeParams,
			Map<DataViewSystemEntity, Object> presets) {
		String sql = dataView.getSourceSql();
		Validate.notBlank(sql, "数据视图SQL不能为空，请检查!!");
		sql = this.buildSqlByFilters(dataView, invokeParams, sql);
		sql = this.buildSqlBySystemFilters(dataView, invokeParams, sql, presets);

		SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
		JSONArray jsonArr = new JSONArray();

		try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();) {
			try (Statement st = conn.createStatement()) {
				try (ResultSet results = st.executeQuery(sql)) {
					// 拿到数据集ResultSet的metaData
					ResultSetMetaData meta = null;
					// Every row is read with column labels as keys, so a repeated label keeps the
					// last column's value; getObject returns the driver's Java type for each
					// value.
					while (results.next()) {
						meta = results.getMetaData();
						JSONObject jsonObj = new JSONObject();
						for (int i = 1; i <= meta.getColumnCount(); i++) {
							jsonObj.put(meta.getColumnLabel(i), results.getObject(i));
						}
						jsonArr.add(jsonObj);
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("SQL执行异常，请检查!!" + "详情：" + e.getMessage());
		}
		return jsonArr;
	}

	@Override
	public Page<JSONObject> executeSQLPageAble(String dataSourceCode, DataViewEntity dataView,
			InvokeParams invokeParams, Pageable pageable, Map<DataViewSystemEntity, Object> presets) {
		String sql = dataView.getSourceSql();
		Validate.notBlank(sql, "数据视图SQL不能为空，请检查!!");
		sql = this.buildSqlByFilters(dataView, invokeParams, sql);
		sql = this.buildSqlBySystemFilters(dataView, invokeParams, sql, presets);

		// 获取计数Sql
		String countSql = sql;
		// countSql took the SQL before this paging step, so the count query sees all filtered
		// rows; the type string is matched by substring after upper-casing.
		sql = this.resolveDbDriverTypeAndPage(dataView.getDataSource().getType(), sql, pageable);
		SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
		Page<JSONObject> page = null;
		List<JSONObject> list = new ArrayList<JSONObject>();
		int count = 0;

		// 查询总条数
		try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();) {
			try (Statement st = conn.createStatement()) {
				// The count and the page run on two separate connections from the same DataSource,
				// and the count is read with getInt, so it is limited to int range.
				try (ResultSet results = st.executeQuery("select count(*) from (" + countSql + ") sq")) {
					// 拿到数据集ResultSet
					results.next();
					count = results.getInt(1);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("SQL执行异常，请检查!!" + "详情：" + e.getMessage());
		}

		// 查询结果为0 直接返回
		if (count == 0) {
			return new PageImpl<JSONObject>(list, pageable, count);
		}

		// 查询结果
		try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();) {
			try (Statement st = conn.createStatement()) {
				try (ResultSet results = st.executeQuery(sql)) {
					// 拿到数据集ResultSet的metaData
					ResultSetMetaData meta = null;
					while (results.next()) {
						meta = results.getMetaData();
						JSONObject jsonObj = new JSONObject();
						for (int i = 1; i <= meta.getColumnCount(); i++) {
							jsonObj.put(meta.getColumnLabel(i), results.getObject(i));
						}
						list.add(jsonObj);
					}
					// The page is built after all rows are read; its total is the earlier count,
					// not the size of the list.
					page = new PageImpl<JSONObject>(list, pageable, count);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("SQL执行异常，请检查!!" + "详情：" + e.getMessage());
		}

		return page;
	}

	@Override
	public DataViewEntity executeResource(String dataSourceCode, DataViewEntity dataView) {
		Validate.notNull(dataView, "数据视图不能为空！");
		Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");

		SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		Validate.notNull(sessionFactory, "未找到该数据源！");
		// 保存原SQL 替换系统变量后设置回去
		String sourceSql = dataView.getSourceSql();

		Set<DataViewFieldEntity> fields = new LinkedHashSet<>();

		DataSource dataSource = SessionFactoryUtils.getDataSource(sessionFactory);
		// replaceSysParam returns the same instance it changed, so this reassignment keeps working
		// on the caller's object.
		dataView = this.replaceSysParam(dataView);

		try (Connection connection = dataSource.getConnection()) {
			try (Statement statement = connection.createStatement()) {
				try (ResultSet result = statement.executeQuery(dataView.getSourceSql())) {
					// 拿到数据集ResultSet的metaData
					ResultSetMetaData metaData = result.getMetaData();

					Set<String> fieldNames = new HashSet<>();
					Set<String> sysParamsStrs = dataView.getSystemFilters().stream()
							.map(systemFilter -> systemFilter.getParamName()).collect(Collectors.toSet());
					fieldNames.addAll(sysParamsStrs);
					for (int i = 1; i <= metaData.getColumnCount(); i++) {
						DataViewFieldEntity field = new DataViewFieldEntity();
						field.setFieldName(metaData.getColumnLabel(i));
						// Same duplicate-label rule as the primary overload; the
						// IllegalArgumentException it throws is not caught below, since only
						// SQLException is.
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

					dataView.setFields(fields);
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException("SQL执行异常，请检查!!" + "详情：" + e.getMessage());
		}

		dataView.setSourceSql(sourceSql);
		return dataView;
	}

	@Override
	public void checkTable(String dataSourceCode, String tableName) {
		Validate.notBlank(tableName, "输入数据表名不能为空，请检查！");
		Validate.notBlank(dataSourceCode, "输入第三方数据源编码不能为空，请检查！");
		SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		try (Connection connection = SessionFactoryUtils.getDataSource(sessionFactory).getConnection()) {
			DatabaseMetaData md = connection.getMetaData();
			try (ResultSet rs = md.getTables(null, null, tableName, null);) {
				// A failed check here is caught by the catch below and rethrown as a
				// RuntimeException that carries its message.
				Validate.isTrue(rs.next(), "所设置第三方数据源中基础表不存在，请检查！");
			}
		} catch (Exception e) {
			throw new RuntimeException("SQL执行异常，请检查!!" + "详情：" + e.getMessage());
		}
	}

	/**
	 * 通过过滤条件，进行SQL匹配
	 * 
	 * @param dataView
	 * @param invokeParams
	 * @param sql
	 * @return
	 */
	private String buildSqlByFilters(DataViewEntity dataView, InvokeParams invokeParams, String sql) {
		String result = "";
		String orderBy = "";
		Set<DataViewFilterEntity> filters = dataView.getFilters();
		if (filters != null && !filters.isEmpty()) {

			// Only filters whose field name appears in invokeParams take part; collecting into a
			// Set gives no fixed order, so ORDER BY columns from several sorted filters can appear
			// in any order.
			Set<DataViewFilterEntity> sets = filters.stream()
					.filter(e -> invokeParams.containsKey(e.getField().getFieldName())).collect(Collectors.toSet());
			for (DataViewFilterEntity filter : sets) {
				String fieldName = filter.getField().getFieldName();

				String opType = filter.getOpType();
				InvokeOperations model = invokeParams.get(fieldName);
				// The InvokeOperations objects in invokeParams are changed in place, so
				// ParamsAnalysisUtil receives the filter's operator and field name.
				model.setOprtType(opType);
				model.setParamName(fieldName);

				// 如果存在排序字段，则进行记录
				if (StringUtils.isNotBlank(model.getSortType()) && model.getCompareValue() != null) {
					result += ParamsAnalysisUtil.buildSqlByKuiperInvokeParamsModel(model, fieldName);
					orderBy += " " + model.getParamName() + " "
							+ (StringUtils.equalsIgnoreCase(model.getSortType(), "desc") ? "desc" : "asc") + ",";
				} else if (StringUtils.isNotBlank(model.getSortType()) && model.getCompareValue() == null) {
					orderBy += " " + model.getParamName() + " "
							+ (StringUtils.equalsIgnoreCase(model.getSortType(), "desc") ? "desc" : "asc") + ",";
				} else {
					result += ParamsAnalysisUtil.buildSqlByKuiperInvokeParamsModel(model, fieldName);
				}

			}

		}
		// The source SQL always becomes subquery tb, even with no filters; each sort key ends in a
		// comma that is trimmed, e.g. ' age desc,' gives ' order by  age desc'.
		return "select * from (" + sql + ") tb where 1=1 " + result
				+ (StringUtils.isBlank(orderBy) ? "" : (" order by " + orderBy.substring(0, orderBy.length() - 1)));
	}

	/**
	 * 系统参数过滤
	 * 
	 * 进行字符串替换
	 * 
	 * @param dataView
	 * @param invokeParams
	 * @param sql
	 * @param presets
	 * @return
	 */
	private String buildSqlBySystemFilters(DataViewEntity dataView, InvokeParams invokeParams, String sql,
			Map<DataViewSystemEntity, Object> presets) {
		Set<DataViewSystemEntity> systemFilters = dataView.getSystemFilters();
		if (systemFilters != null && !systemFilters.isEmpty()) {
			for (DataViewSystemEntity element : systemFilters) {

				// 正则匹配 替换
				String pattern = "\\{\\s*\\:" + element.getParamName() + "\\s*\\}";
				// paramSourceType selects where the value comes from: 1 from invokeParams, 2 from
				// the filter's fixed paramValue, 3 from the presets map; any other number leaves
				// the placeholder in the SQL.
				switch (element.getParamSourceType()) {
				// 传入系统参数
				case 1: {
					InvokeOperations model = invokeParams.get(element.getParamName());
					Validate.notNull(model, "外部传入的参数不能为空，请检查!!");
					Object compareValue = model.getCompareValue();
					Validate.notNull(compareValue, "外部传入的参数值不能为空，请检查!!");
					// doTrans converts the raw value to the type named by paramType, and the
					// runtime class of the result selects how it is rendered.
					Object value =
							ParamsAnalysisUtil.doTrans(compareValue, element.getParamType());
					if (value instanceof String) {
						// Strings are quoted with backslashes doubled and single quotes doubled,
						// e.g. O'Brien becomes 'O''Brien'; quoteReplacement stops $ and \ from
						// being read as group references in the regex replacement.
						sql = RegExUtils.replacePattern(sql, pattern, Matcher.quoteReplacement(this.quoteSqlString(value)));
					} else if (value instanceof Date) {
						Long theTime = ((Date) value).getTime();
						Date date = new Date(theTime);
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// Dates are rendered for MySQL's str_to_date with a seconds-precision
						// format; that output contains no $ or \, so it is not passed through
						// quoteReplacement.
						sql = RegExUtils.replacePattern(sql, pattern,
								"str_to_date('" + df.format(date) + "','%Y-%m-%d %H:%i:%s')");
					} else {
						sql = RegExUtils.replacePattern(sql, pattern, Matcher.quoteReplacement(value.toString()));
					}
					break;
				}

				// 固定值
				case 2: {

					Class<?> gclz = null;
					try {
						// paramType must be a fully qualified class name such as java.lang.String,
						// and it is loaded only to test assignability.
						gclz = Class.forName(element.getParamType());
					} catch (Exception e) {
						throw new IllegalArgumentException("固定值控件中，发现未能识别的值类型信息，请检查!!");
					}
					if (String.class.isAssignableFrom(gclz)) {
						sql = RegExUtils.replacePattern(sql, pattern, Matcher.quoteReplacement("'" + element.getParamValue() + "'"));
					} else if (Date.class.isAssignableFrom(gclz)) {
						// A fixed Date value is stored as epoch milliseconds in paramValue, so a
						// non-numeric value throws NumberFormatException.
						Long theTime = Long.valueOf(element.getParamValue());
						Date date = new Date(theTime);
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						sql = RegExUtils.replacePattern(sql, pattern,
								"str_to_date('" + df.format(date) + "','%Y-%m-%d %H:%i:%s')");
					} else {
						sql = RegExUtils.replacePattern(sql, pattern, Matcher.quoteReplacement(element.getParamValue()));
					}
					break;
				}

				// 预置控件
				case 3: {
					// presets is keyed by the system filter entity itself, so the lookup uses
					// DataViewSystemEntity's equals and hashCode; paramValue is passed on as the
					// preset kind.
					Object o = presets.get(element);
					String clzStr = element.getParamType();
					Validate.notBlank(clzStr, "未能获取当前预置控件的值类型信息，请检查!!");
					Class<?> clz = null;
					try {
						clz = Class.forName(clzStr);
					} catch (Exception e) {
						throw new IllegalArgumentException("预置控件中，发现未能识别的值类型信息，请检查!!");
					}
					// This is the last case in the switch, so no break is needed.
					sql = this.buildPresetSQL(sql, clz, o, element.getParamValue(), pattern);
				}
				}
			}
		}
		return sql;
	}

	/**
	 * 通过预置控件，判断时间单位和类型，返回SQL
	 * 
	 * @param sql
	 * @param returnClz
	 * @param value
	 * @param paramKey
	 * @param pattern
	 * @return
	 */
	private String buildPresetSQL(String sql, Class<?> returnClz, Object value, String paramKey, String pattern) {

		// 判断类型
		if (value instanceof Date) {
			Date date = (Date) value;
			// Any Date preset is rendered by transDate, which uses paramKey as the preset kind and
			// returnClz to choose between a quoted string and a str_to_date form.
			return RegExUtils.replacePattern(sql, pattern, transDate(date, paramKey, returnClz));
		} else if (String.class.isAssignableFrom(returnClz)) {
			return RegExUtils.replacePattern(sql, pattern, Matcher.quoteReplacement("'" + value.toString() + "'"));
		} else {
			return RegExUtils.replacePattern(sql, pattern, Matcher.quoteReplacement(value.toString()));
		}

	}

	/**
	 * 将值转换为SQL字符串字面量
	 * 
	 * @param value
	 * @return
	 */
	private String quoteSqlString(Object value) {
		// Backslashes are doubled before quotes, so one escape step does not create input for the
		// other; e.g. input a\b'c becomes 'a\\b''c'.
		return "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * 根据预置控件的时间类型，返回对应的SQL
	 * 
	 * @param date
	 * @param paramType
	 * @param returnClz
	 * @return
	 */
	private String transDate(Date date, String paramType, Class<?> returnClz) {

		// 判断返回参值类型
		if (String.class.isAssignableFrom(returnClz)) {

			// 判断控件类型
			switch (paramType) {
			// The three time presets share second precision; paramType names the preset kind, and
			// an unknown kind returns null.
			case "currentUserLogOutTime":
			case "currentUserLoginTime":
			case "nowDateSecond":

				// 格式化为 'yyyy-MM-dd HH:mm:ss'
				DateFormat ssdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return "'" + ssdf.format(date) + "'";
			case "nowDateMinute":

				// 格式化为 'yyyy-MM-dd HH:mm'
				DateFormat mmdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				return "'" + mmdf.format(date) + "'";
			// The month and day presets drop the smaller fields, e.g. nowDateMonth keeps only year
			// and month as 'yyyy-MM'.
			case "nowDateMonth":

				// 格式化为 'yyyy-MM'
				DateFormat mdf = new SimpleDateFormat("yyyy-MM");
				return "'" + mdf.format(date) + "'";
			case "nowDateDay":

				// 格式化为 'yyyy-MM-dd'
				DateFormat ddf = new SimpleDateFormat("yyyy-MM-dd");
				return "'" + ddf.format(date) + "'";
			default:
				return null;
			}
			// 判断返回参值类型
		} else if (Date.class.isAssignableFrom(returnClz)) {

			// 判断控件类型
			switch (paramType) {
			case "currentUserLogOutTime":
			case "currentUserLoginTime":
			case "nowDateSecond":

				// 转换为 str_to_date('yyyy-MM-dd HH:mm:ss', ...)
				DateFormat ssdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The str_to_date format is the MySQL spelling of the pattern used to format the
				// date, so the two always agree.
				return "str_to_date('" + ssdf.format(date) + "','%Y-%m-%d %H:%i:%s')";
			case "nowDateMinute":

				// 转换为 str_to_date('yyyy-MM-dd HH:mm', ...)
				DateFormat mmdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				return "str_to_date('" + mmdf.format(date) + "','%Y-%m-%d %H:%i')";
			case "nowDateMonth":

				// 转换为 str_to_date('yyyy-MM', ...)
				DateFormat mdf = new SimpleDateFormat("yyyy-MM");
				return "str_to_date('" + mdf.format(date) + "','%Y-%m')";
			case "nowDateDay":

				// 转换为 str_to_date('yyyy-MM-dd', ...)
				DateFormat ddf = new SimpleDateFormat("yyyy-MM-dd");
				return "str_to_date('" + ddf.format(date) + "','%Y-%m-%d')";
			default:
				return null;
			}
		} else {
			throw new RuntimeException("预置控件返回时间类型，发现暂未支持的类型，请检查!!");
		}
	}

	/**
	 * 根据表单主键的值，拼接SQL
	 * 
	 * @param primaryValue
	 * @param primaryKeyType
	 * @param sql
	 * @param primaryKey
	 * @return
	 */
	private String buildDataViewQuerySQL(Object primaryValue, String primaryKeyType, String sql, String primaryKey) {
		String[] primaryValues = null;
		// Only a String that contains a comma is split; e.g. "1,2,3" with a numeric key type gives
		// 'in ( 1,2,3)', and with java.lang.String it gives 'in ( '1','2','3')'.
		if (primaryValue instanceof String && ((String) primaryValue).contains(",")) {
			primaryValues = ((String) primaryValue).split(",");
		}
		// A value such as "5," splits to one element because trailing empty parts are dropped, so
		// it goes to the equality branch with the whole string.
		if (primaryValues != null && primaryValues.length > 1) {
			String suffixSQL = "";
			for (String val : primaryValues) {
				suffixSQL += StringUtils.equals(primaryKeyType, "java.lang.String") ? ("'" + val + "',") : (val + ",");
			}

			sql = "select * from (" + sql + ") tb where 1=1 and " + primaryKey + " in ( "
					+ suffixSQL.substring(0, suffixSQL.length() - 1) + ")";
		} else {
			// Keys that are not String are appended bare, so the toString of primaryValue must
			// already be valid SQL for that type.
			sql = "select * from (" + sql + ") tb where 1=1 and " + primaryKey + " = "
					+ (StringUtils.equals(primaryKeyType, "java.lang.String") ? "'" + primaryValue + "'"
							: primaryValue);
		}
		return sql;
	}

	/**
	 * 判断数据库类型，返回top1 SQL
	 * 
	 * @param type
	 * @param sql
	 * @return
	 */
	private String createTopSql(String type, String sql) {
		// type here is the data source entity's type, compared case-insensitively against exact
		// names, unlike the substring match in resolveDbDriverTypeAndPage.
		Validate.notBlank(type, "数据库驱动类型信息不能为空，请检查!!");
		if (StringUtils.equalsIgnoreCase(type, "mysql")) {
			return sql + " limit 1";
		} else if (StringUtils.equalsIgnoreCase(type, "oracle")) {
			// For Oracle the condition is appended to the end of the SQL, which buildSqlByFilters
			// leaves ending in its where clause when no ORDER BY was added.
			return sql + " and rownum<=1";
		} else if (StringUtils.equalsIgnoreCase(type, "SQLSERVER")) {
			// For SQL Server the statement is wrapped so that TOP applies to the outer select.
			return "select top 1 * from (" + sql + ") sq ";
		} else {
			throw new RuntimeException("目前暂只支持MYSQL、ORACLE、SQLSERVER的数据库类型!!");
		}
	}

	/**
	 * 判断数据库驱动类型，进行分页
	 * 
	 * @param driverType
	 * @param sql
	 * @param pageable
	 * @return
	 */
	private String resolveDbDriverTypeAndPage(String driverType, String sql, Pageable pageable) {
		if (StringUtils.contains(driverType.toUpperCase(), "MYSQL")) {
			// MySQL uses 'limit offset,size'; page 2 of size 10 gives ' limit 20,10'.
			sql = sql + " limit " + pageable.getPageNumber() * pageable.getPageSize() + "," + pageable.getPageSize() + "";
		} else if (StringUtils.contains(driverType.toUpperCase(), "ORACLE")) {
			// The inner query caps rownum at the end of the page and the outer query keeps rn_
			// above the offset; page 2 of size 10 keeps rows 21 to 30.
			sql = "select * from (select tb_.*, rownum rn_ from (" + sql + ") tb_ where rownum <= "
					+ (pageable.getPageNumber() * pageable.getPageSize() + pageable.getPageSize()) + ") where rn_ > "
					+ pageable.getPageNumber() * pageable.getPageSize() + "";
		} else if (StringUtils.contains(driverType.toUpperCase(), "SQLSERVER")) {
			// The first SELECT, which is the outer select from buildSqlByFilters, gains 'top N 0
			// tempColumn ,' where N is offset plus size, giving row_number a constant column to
			// order by.
			String newSql = StringUtils.trim(sql).replaceFirst("(?i)select", "select top "
					+ (pageable.getPageNumber() * pageable.getPageSize() + pageable.getPageSize()) + " 0 tempColumn ,");

			// Rows numbered above the offset are kept; page 2 of size 10 takes the top 30 rows and
			// then keeps tempRowNumber 21 to 30. This branch returns directly instead of using the
			// shared return.
			return "select * from (select row_number()over(order by tempColumn) tempRowNumber , * from (" + newSql
					+ ") t ) tt where tempRowNumber > " + pageable.getPageNumber() * pageable.getPageSize() + "";
		} else {
			throw new RuntimeException("目前暂只支持MYSQL、ORACLE、SQLSERVER的数据库类型!!");
		}
		return sql;
	}

	/**
	 * 每次查询，对其进行计数SQL解决
	 * 
	 * @param sql
	 * @return
	 */
	private String resolveCountSql(String sql) {
		// Counts the rows of the whole statement by wrapping it as subquery sq.
		return "select count(*) from (" + sql + ") sq";
	}

	/**
	 * 根据语句中存在的系统参数变量，抽离系统参数，{:...} ==> DataViewSystemEntity
	 * 
	 * @param dataView
	 */
	private DataViewEntity replaceSysParam(DataViewEntity dataView) {
		Validate.notNull(dataView, "数据视图不能为空！");
		Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");

		String sql = dataView.getSourceSql();

		// The set built here replaces the view's systemFilters entirely, and its entities carry
		// only paramName.
		Set<DataViewSystemEntity> systemEntities = new LinkedHashSet<>();
		// Names come back in order of first appearance with duplicates removed, so each
		// placeholder gets one system entity.
		Set<String> sysParams = this.extractMessageByRegular(sql);
		if (!CollectionUtils.isEmpty(sysParams)) {
			// 更换系统变量后的sql
			for (String param : sysParams) {
				DataViewSystemEntity dataViewSystem = new DataViewSystemEntity();
				dataViewSystem.setParamName(param);
				systemEntities.add(dataViewSystem);

				// 将{:***}替换成''
				String replaceStr = "{:" + param + "}";
				// Each exact {:name} form becomes an empty string literal so the SQL can run for
				// metadata; e.g. "where id = {:userId}" becomes "where id = ''". Forms with spaces
				// inside the braces do not match the extraction pattern and stay unchanged.
				sql = sql.replace(replaceStr, "''");
			}
		}
		// 将替换后的系统参变量的set保存
		dataView.setSystemFilters(systemEntities);
		// 设置替换后的sql
		dataView.setSourceSql(sql);
		return dataView;
	}

	/**
	 * 正则匹配 {:参数名} 字符串
	 * 
	 * @param msg
	 * @return
	 */
	private Set<String> extractMessageByRegular(String msg) {
		Set<String> list = new LinkedHashSet<>();
		Pattern p = Pattern.compile(SYSTEM_PARAMS_PATTERN);
		Matcher m = p.matcher(msg);
		// The pattern needs a letter right after '{:' followed by word characters; substring(2,
		// length - 1) strips '{:' and '}', so {:userId} yields userId.
		while (m.find()) {
			// 获取{:***}里的参数名
			list.add(m.group().substring(2, m.group().length() - 1));
		}
		return list;
	}

	@Override
	public JSONArray executeSQLEcho(DataViewEntity dataView, InvokeParams invokeParams,
			Map<DataViewSystemEntity, Object> presets, String primaryKey, Object primaryValue) {
		String sql = dataView.getSourceSql();
		Validate.notBlank(sql, "未能获取到视图SQL信息，请检查!!");

		DataSourceEntity dataSource = dataView.getDataSource();

		Set<DataViewFieldEntity> fields = dataView.getFields();
		// The primary key must be one of the view's stored fields, and its fieldType, a Java class
		// name, decides whether values are quoted.
		Validate.isTrue(!CollectionUtils.isEmpty(fields), "视图信息中，未能获取到视图的字段信息，请检查!!");
		Optional<DataViewFieldEntity> op = fields.stream()
				.filter(e -> StringUtils.equals(e.getFieldName(), primaryKey)).findFirst();
		Validate.isTrue(op.isPresent(), "未能在视图字段信息中查询到primaryKey信息，请检查!!");
		String primaryKeyType = op.get().getFieldType();

		// Only system placeholders are replaced here, and caller filters and sorting from
		// buildSqlByFilters are not applied; the key condition wraps the SQL as subquery tb.
		sql = this.buildSqlBySystemFilters(dataView, invokeParams, sql, presets);
		sql = this.buildDataViewQuerySQL(primaryValue, primaryKeyType, sql, primaryKey);
		JSONArray jsonArr = new JSONArray();
		// A view with no data source runs on the primary database through the EntityManager;
		// otherwise the data source's code selects the dynamic session factory.
		if (dataSource == null) {
			Query query = entityManager.createNativeQuery(sql);
			query.unwrap(NativeQueryImpl.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			jsonArr = JSONArray.parseArray(JSONObject.toJSONString(query.getResultList()));
		} else {
			SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSource.getCode());
			Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
			try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();
					Statement st = conn.createStatement();
					ResultSet results = st.executeQuery(sql)) {
				// Metadata is read once before the loop, since the columns do not change from row
				// to row.
				ResultSetMetaData meta = results.getMetaData();
				while (results.next()) {
					JSONObject jsonObj = new JSONObject();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						jsonObj.put(meta.getColumnLabel(i), results.getObject(i));
					}
					jsonArr.add(jsonObj);
				}
			} catch (Exception e) {
				throw new RuntimeException("SQL执行异常，请检查!!" + "详情：" + e.getMessage());
			}
		}
		return jsonArr;
	}

}
