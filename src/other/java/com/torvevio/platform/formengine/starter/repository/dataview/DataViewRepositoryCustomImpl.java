/*
 * Runs data-view SQL and turns the rows into fastjson objects, either through the main JPA
 * EntityManager or through plain JDBC connections from a SessionFactory that
 * DynamicDataSourceManager looks up by data-source code. The query methods first call
 * SQLAnalysis.analysis(), take the finished SQL from its result map, and let the analyser bind its
 * parameter models to the Query or PreparedStatement. Each row then becomes a JSON object keyed by
 * column label or alias. The resource methods swap {:name} system placeholders for empty string
 * literals, run the SQL only to read column metadata into field entities, then put the original
 * SQL back. The echo methods build their own parameter list and wrap the view SQL in an IN filter
 * on a primary key.
 */
package com.torvevio.platform.formengine.starter.repository.dataview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.torvevio.platform.formengine.entity.DataSourceEntity;
import com.torvevio.platform.formengine.entity.DataViewEntity;
import com.torvevio.platform.formengine.entity.DataViewFieldEntity;
import com.torvevio.platform.formengine.entity.DataViewSystemEntity;
import com.torvevio.platform.formengine.starter.common.enums.SQLCorrelationEnum;
import com.torvevio.platform.formengine.starter.repository.dataview.analysis.SQLAnalysis;
import com.torvevio.platform.formengine.starter.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.formengine.starter.service.dataview.model.SQLParamModel;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParamsModel;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.orm.hibernate5.SessionFactoryUtils;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean registered under an explicit name; besides injected collaborators and a constant it
 * holds no fields, so each call works only on its arguments and on connections opened or borrowed
 * for that call.
 */
@Repository("DataViewRepositoryCustomImpl")
public class DataViewRepositoryCustomImpl implements DataViewRepositoryCustom {
    /**
     * Supplies a SessionFactory per data-source code; the JDBC-mode methods take the DataSource
     * behind it and open a fresh Connection per query, closed by try-with-resources.
     */
    @Autowired
    private DynamicDataSourceManager dynamicDataSourceManager;

    /**
     * Main persistence context: the JPA-mode methods create native queries on it, and the resource
     * and table checks borrow its Hibernate Session connection through doWork.
     */
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Matches a placeholder written as {:name}, where name starts with one letter followed by
     * letters, digits or underscores, so {:orgId} matches and {:1a} does not.
     */
    private static final String SYSTEM_PARAMS_PATTERN = "\\{\\:[a-zA-Z]{1}\\w*\\}";

    // -------------------将资源SQL执行转换成JPA模式下执行行为分割线---------------------------
    /**
     * @param sqlAnalysis SQL分析器
     * @return json数据
     * @description 执行SQL语句并查询唯一数据返回JSONArray
     */
    @Override
    public JSONArray executeSQLTop1(SQLAnalysis sqlAnalysis) {
        // analysis() must run before getResult is read, because it fills RESULT_SQL and the
        // parameter sets that processSQLParams later binds.
        sqlAnalysis.analysis();
        Map<SQLCorrelationEnum, Object> result = sqlAnalysis.getResult();
        EntityManagerFactory emf = entityManager.getEntityManagerFactory();
        Map<String, Object> emfProperties = emf.getProperties();
        // If the dialect property is absent, toString throws a NullPointerException before the
        // blank check is reached.
        String driverType = emfProperties.get("hibernate.dialect").toString();
        Validate.notBlank(driverType, "未能获取到数据库类型元数据信息，请检查!!");
        String sql = result.get(SQLCorrelationEnum.RESULT_SQL).toString();
        Query query = entityManager.createNativeQuery(sql);
        sqlAnalysis.processSQLParams(query);
        // ALIAS_TO_ENTITY_MAP makes each row a Map from column alias to value instead of an Object
        // array, which lets the list serialise as an array of JSON objects.
        query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<?> list = query.getResultList();
        // The list is serialised and parsed back to get a JSONArray; WriteMapNullValue keeps keys
        // whose value is null, so every row object carries every column.
        return JSONArray.parseArray(JSON.toJSONString(list, SerializerFeature.WriteMapNullValue));
    }

    /**
     * @param sqlAnalysis SQL分析器
     * @return json列表
     * @description 执行SQL语句并查询数据返回JSONArray
     */
    @Override
    public JSONArray executeSQL(SQLAnalysis sqlAnalysis) {
        sqlAnalysis.analysis();
        Map<SQLCorrelationEnum, Object> result = sqlAnalysis.getResult();
        EntityManagerFactory emf = entityManager.getEntityManagerFactory();
        Map<String, Object> emfProperties = emf.getProperties();
        String driverType = emfProperties.get("hibernate.dialect").toString();
        Validate.notBlank(driverType, "未能获取到数据库类型元数据信息，请检查!!");
        String sql = result.get(SQLCorrelationEnum.RESULT_SQL).toString();
        Query query = entityManager.createNativeQuery(sql);
        // Binding has to happen after createNativeQuery and before getResultList, the same order
        // as in the other JPA methods.
        sqlAnalysis.processSQLParams(query);
        query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<?> list = query.getResultList();
        return JSONArray.parseArray(JSONObject.toJSONString(list, SerializerFeature.WriteMapNullValue));
    }

    /**
     * @param sqlAnalysis SQL分析器
     * @return 分页列表
     * @description 执行SQL语句并查询数据返回Page<JSONObject>
     */
    @Override
    public Page<JSONObject> executeSQLPageAble(SQLAnalysis sqlAnalysis) {
        sqlAnalysis.analysis();
        Map<SQLCorrelationEnum, Object> result = sqlAnalysis.getResult();
        EntityManagerFactory emf = entityManager.getEntityManagerFactory();
        Map<String, Object> emfProperties = emf.getProperties();
        String driverType = emfProperties.get("hibernate.dialect").toString();
        Validate.notBlank(driverType, "未能获取到数据库类型元数据信息，请检查!!");
        String sql = result.get(SQLCorrelationEnum.RESULT_SQL).toString();
        // When the analyser produced no separate count query, the main SQL is used as the count
        // query too.
        String countSql = result.getOrDefault(SQLCorrelationEnum.PRE_ORDER_PAGE_SQL, sql).toString();
        Query query = entityManager.createNativeQuery(sql);
        sqlAnalysis.processSQLParams(query);
        Query countQuery = entityManager.createNativeQuery(countSql);
        // The same parameter models are bound to both queries, so the count SQL has to use the
        // same placeholder positions as the main SQL.
        sqlAnalysis.processSQLParams(countQuery);
        query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<?> list = query.getResultList();
        List<JSONObject> jsonList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(list)) {
            JSONObject json;
            for (Object o : list) {
                // Each row map is round-tripped through a JSON string so the page holds
                // JSONObjects with null-valued keys kept.
                json = JSONObject.parseObject(JSONObject.toJSONString(o, SerializerFeature.WriteMapNullValue));
                jsonList.add(json);
            }
        }
        // The first result of the count query must be a single BigInteger; another type fails the
        // cast with ClassCastException, and an empty result list fails get(0).
        long count = ((BigInteger) countQuery.getResultList().get(0)).longValue();
        // This Pageable is the analyser's own, the same one pageAnalysis used to build the paged
        // SQL.
        return new PageImpl<>(jsonList, sqlAnalysis.getPageable(), count);
    }

    @Override
    @SuppressWarnings("all")
    public DataViewEntity executeResource(DataViewEntity dataView) {
        Validate.notNull(dataView, "数据视图不能为空！");
        Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");
        Session session = (Session) entityManager.getDelegate();
        String sourceSql = dataView.getSourceSql();
        // replaceSysParam rewrites dataView in place, so the statement below runs without
        // parameters; for example where org = {:orgId} becomes where org = '' with one system
        // filter named orgId.
        replaceSysParam(dataView);
        // doWork lends the JDBC Connection of the current Hibernate Session; only the Statement
        // and ResultSet opened here are closed by this callback.
        session.doWork(connection -> {
            Set<DataViewFieldEntity> fields = new LinkedHashSet<>();
            try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(dataView.getSourceSql())) {
                ResultSetMetaData metaData = result.getMetaData();
                Set<String> fieldNames = new HashSet<>();
                // Seeding the set with the system parameter names makes a column label that equals
                // a parameter name, or a label that repeats, fail the isTrue check below.
                Set<String> sysParamsStrs = dataView.getSystemFilters().stream().map(DataViewSystemEntity::getParamName).collect(Collectors.toSet());
                fieldNames.addAll(sysParamsStrs);
                // JDBC column indexes are 1-based, and the same index becomes sortIndex, so the
                // LinkedHashSet keeps fields in result-set column order.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    DataViewFieldEntity field = new DataViewFieldEntity();
                    field.setFieldName(metaData.getColumnLabel(i));
                    Validate.isTrue(fieldNames.add(metaData.getColumnLabel(i)), "返回字段集或与系统参数中含有相同字段名：%s,请为其取别名，或做其他调整。", metaData.getColumnLabel(i));
                    field.setFieldType(metaData.getColumnClassName(i));
                    // A column is marked physical only when the driver reports a non-empty table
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
        // The original SQL with its {:name} placeholders is restored, so only fields and
        // systemFilters keep the effects of the run.
        dataView.setSourceSql(sourceSql);
        return dataView;
    }

    @Override
    public void checkTable(String tableName) {
        Validate.notBlank(tableName, "输入数据表名不能为空，请检查！");
        Session session = (Session) entityManager.getDelegate();
        session.doWork(connection -> {
            DatabaseMetaData md = connection.getMetaData();
            // getTables treats tableName as a pattern with no catalog or schema limit, so a match
            // in any schema passes the check.
            ResultSet rs = md.getTables(null, null, tableName, null);
            try {
                Validate.isTrue(rs.next(), "所设置基础表在主数据源不存在，请检查！");
            } finally {
                if (null != rs) {
                    rs.close();
                }
            }
        });
    }

    /**
     * Wraps any failure while closing a result set in an IllegalArgumentException, without the
     * original exception as cause.
     */
    private void closeResultSet(ResultSet results) {
        try {
            results.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("SQL查询结果集资源关闭异常！！");
        }
    }

    // --------------------------将JPA执行SQL模式变换到JDBC执行模式分割线------------------------------
    /**
     * 执行SQL语句并查询唯一数据返回JSONArray
     *
     * @param sqlAnalysis
     * @return
     */
    @Override
    public JSONArray executeSQLTop1(String dataSourceCode, SQLAnalysis sqlAnalysis) {
        sqlAnalysis.analysis();
        Map<SQLCorrelationEnum, Object> result = sqlAnalysis.getResult();
        // Each call looks up the SessionFactory for the code and opens its own Connection from the
        // underlying DataSource.
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		// This check sits outside the try, so a missing factory surfaces as Validate's own
		// NullPointerException rather than the wrapped error below.
		Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
		try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection()) {
			try (PreparedStatement st = conn.prepareStatement(result.get(SQLCorrelationEnum.RESULT_SQL).toString())) {
                sqlAnalysis.processSQLParams(st);
                // Type 1 keeps only the first row, giving an array of zero or one object.
                return processResultSet(st, 1);
            }
        } catch(Exception e) {
            // Every failure inside, including Validate errors raised while binding, is rethrown as
            // IllegalArgumentException carrying only the cause's message.
            throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
        }
    }

    /**
     * 执行SQL语句并查询数据返回JSONArray
     *
     * @param sqlAnalysis
     * @return
     */
    @Override
    public JSONArray executeSQL(String dataSourceCode, SQLAnalysis sqlAnalysis, DataViewEntity dataView) {
        sqlAnalysis.analysis();
        Map<SQLCorrelationEnum, Object> result = sqlAnalysis.getResult();
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
        Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
		try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection()) {
			try (PreparedStatement st = conn.prepareStatement(result.get(SQLCorrelationEnum.RESULT_SQL).toString())) {
                sqlAnalysis.processSQLParams(st);
                return processResultSet(st, 2);
            }
        } catch(Exception e) {
            throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
        }
    }

    /**
     * 执行SQL语句并查询数据返回Page<JSONObject>
     *
     * @param sqlAnalysis
     * @return
     */
    @Override
    public Page<JSONObject> executeSQLPageAble(String dataSourceCode, SQLAnalysis sqlAnalysis, Pageable pageable) {
        sqlAnalysis.analysis();
        Map<SQLCorrelationEnum, Object> result = sqlAnalysis.getResult();
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
        Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
        // The count and the page rows run on two separate connections; the count runs first so its
        // value can be handed to the page.
        int count = 0;
        try(Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection()) {
            // Unlike the JPA variant there is no fallback: if the analyser set no
            // PRE_ORDER_PAGE_SQL, toString on the null throws and the failure is wrapped below.
            try(PreparedStatement countStatement = conn.prepareStatement(result.get(SQLCorrelationEnum.PRE_ORDER_PAGE_SQL).toString())) {
                sqlAnalysis.processSQLParams(countStatement);
                count = processCountResultSet(countStatement);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
        }
		try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection()) {
			try (PreparedStatement st = conn.prepareStatement(result.get(SQLCorrelationEnum.RESULT_SQL).toString())) {
                sqlAnalysis.processSQLParams(st);
                // The page metadata comes from the caller's pageable argument, while the SQL
                // itself was paged from the analyser's Pageable.
                return processResultSet(st, pageable, count);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
        }
    }

    @Override
    @SuppressWarnings("all")
    public DataViewEntity executeResource(String dataSourceCode, DataViewEntity dataView) {
        Validate.notNull(dataView, "数据视图不能为空！");
        Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
        Validate.notNull(sessionFactory, "未找到该数据源！");
        String sourceSql = dataView.getSourceSql();
        Set<DataViewFieldEntity> fields = new LinkedHashSet<>();
        DataSource dataSource = SessionFactoryUtils.getDataSource(sessionFactory);
        // replaceSysParam returns the object it was given, so currentDataView and dataView are one
        // instance changed in place.
        DataViewEntity currentDataView = this.replaceSysParam(dataView);
        // The three resources close in reverse order when the block ends; the query runs only to
        // expose result-set metadata.
        try (Connection connection = dataSource.getConnection();  Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(currentDataView.getSourceSql())) {
            ResultSetMetaData metaData = result.getMetaData();
            Set<String> fieldNames = new HashSet<>();
            Set<String> sysParamsStrs = currentDataView.getSystemFilters().stream().map(DataViewSystemEntity::getParamName).collect(Collectors.toSet());
            fieldNames.addAll(sysParamsStrs);
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                DataViewFieldEntity field = new DataViewFieldEntity();
                field.setFieldName(metaData.getColumnLabel(i));
                // A failed check here throws IllegalArgumentException, not SQLException, so it
                // leaves the method unwrapped while driver errors are rewrapped below.
                Validate.isTrue(fieldNames.add(metaData.getColumnLabel(i)), "返回字段集或与系统参数中含有相同字段名：%s,请为其取别名，或做其他调整。", metaData.getColumnLabel(i));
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
            throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
        }
        currentDataView.setSourceSql(sourceSql);
        return currentDataView;
    }

    @Override
    public void checkTable(String dataSourceCode, String tableName) {
        Validate.notBlank(tableName, "输入数据表名不能为空，请检查！");
        Validate.notBlank(dataSourceCode, "输入第三方数据源编码不能为空，请检查！");
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
		// Any failure while connecting or checking is rethrown as IllegalArgumentException, so a
		// missing table reports its message nested after the 详情 prefix.
		try (Connection connection = SessionFactoryUtils.getDataSource(sessionFactory).getConnection()) {
			DatabaseMetaData md = connection.getMetaData();
			try (ResultSet rs = md.getTables(null, null, tableName, null)) {
				Validate.isTrue(rs.next(), "所设置第三方数据源中基础表不存在，请检查！");
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
		}
    }

    /**
     * Turns each {:name} in the source SQL into an empty string literal and records one
     * DataViewSystemEntity per distinct name, carrying only that name. Example: where a={:x} and
     * b={:x} becomes where a='' and b='' with a single filter x. Any previous systemFilters set is
     * replaced, and the same view is returned.
     */
    private DataViewEntity replaceSysParam(DataViewEntity dataView) {
        Validate.notNull(dataView, "数据视图不能为空！");
        Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");
        String sql = dataView.getSourceSql();
        Set<DataViewSystemEntity> systemEntities = new LinkedHashSet<>();
        Set<String> sysParams = extractMessageByRegular(sql);
        if(!CollectionUtils.isEmpty(sysParams)) {
            for (String param: sysParams) {
                DataViewSystemEntity dataViewSystem = new DataViewSystemEntity();
                dataViewSystem.setParamName(param);
                systemEntities.add(dataViewSystem);
                String replaceStr = "{:" + param + "}";
                // String.replace swaps every occurrence, so a name used several times is handled
                // in one pass.
                sql = sql.replace(replaceStr, "''");
            }
        }
        // With no placeholders the filter set is empty rather than null, so the stream over
        // getSystemFilters in executeResource always gets a set.
        dataView.setSystemFilters(systemEntities);
        dataView.setSourceSql(sql);
        return dataView;
    }

    /**
     * Returns placeholder names in order of first appearance without duplicates; substring(2,
     * length - 1) strips the {: and }, so {:orgId} yields orgId.
     */
    private Set<String> extractMessageByRegular(String msg){

        Set<String> list = new LinkedHashSet<>();
        Pattern p = Pattern.compile(SYSTEM_PARAMS_PATTERN);
        Matcher m = p.matcher(msg);
        while(m.find()) {
            list.add(m.group().substring(2, m.group().length() - 1));
        }
        return list;
    }

    /**
     * Reads the first column of the first row as an int, or 0 when the query returns no rows.
     */
    private int processCountResultSet(PreparedStatement st) {
        int count = 0;
		try (ResultSet results = st.executeQuery()) {
			if (results.next()) {
				count = results.getInt(1);
			}
            // try-with-resources closes the set again on exit; JDBC defines close on an already
            // closed result set as a no-op.
            this.closeResultSet(results);
        } catch(Exception e) {
            throw new IllegalArgumentException("CountResultSet资源异常:" + e.getMessage());
        }
        return count;
    }

    /**
     * 处理Jdbc执行SQL返回结果的结果集，其中包含多条数据返回
     *
     * @param st
     * @return
     */
    private Page<JSONObject> processResultSet(PreparedStatement st, Pageable pageable, int count) {
        // Every row the statement returns goes into the content, so the SQL must already be
        // limited to the page; count is only the reported total.
        List<JSONObject> list = new ArrayList<>();
		try (ResultSet results = st.executeQuery()) {
			while (results.next()) {
				// Column labels, so SQL aliases, become the JSON keys; a repeated label overwrites
				// the earlier value in the same object.
				ResultSetMetaData meta = results.getMetaData();
				JSONObject jsonObj = new JSONObject();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					jsonObj.put(meta.getColumnLabel(i), results.getObject(i));
				}
                list.add(jsonObj);
            }
            Page<JSONObject> page = new PageImpl<>(list, pageable, count);
            this.closeResultSet(results);
            return page;
        } catch(Exception e) {
            throw new IllegalArgumentException("ResultSet资源异常:" + e.getMessage());
        }
    }

    /**
     * Type 1 reads at most one row and type 2 reads all rows; any other value returns an empty
     * array without executing the statement, and a null type fails unboxing in the switch.
     */
    private JSONArray processResultSet(PreparedStatement st, Integer type) {
        JSONArray jsonArr = new JSONArray();
        switch (type) {
            case 1:
				try (ResultSet results = st.executeQuery()) {
					if (results.next()) {
						ResultSetMetaData meta = results.getMetaData();
						JSONObject jsonObj = new JSONObject();
						for (int i = 1; i <= meta.getColumnCount(); i++) {
							jsonObj.put(meta.getColumnLabel(i), results.getObject(i));
						}
						jsonArr.add(jsonObj);
                    }
                } catch(Exception e) {
                    throw new IllegalArgumentException("ResultSet资源异常:" + e.getMessage());
                }
                break;
            case 2:
				try (ResultSet results = st.executeQuery()) {
					while (results.next()) {
						ResultSetMetaData meta = results.getMetaData();
						JSONObject jsonObj = new JSONObject();
						for (int i = 1; i <= meta.getColumnCount(); i++) {
							jsonObj.put(meta.getColumnLabel(i), results.getObject(i));
						}
						jsonArr.add(jsonObj);
                    }
                } catch(Exception e) {
                    throw new IllegalArgumentException("ResultSet资源异常:" + e.getMessage());
                }
                break;
            default:
                break;
        }
        return jsonArr;
    }

    // ---------------------------专门处理视图树SQL查询分割线-------------------------------------
    /**
     * 执行SQL语句并查询数据返回JSONArray
     *
     * @param dataView
     * @param invokeParams
     * @param presets
     * @return
     */
    @Override
    public JSONArray executeSQLEcho(DataViewEntity dataView, KuiperInvokeParams invokeParams, Map<String, Object> presets, String primaryKey, JSONArray primaryValue) {
        // Fetches the view rows whose primaryKey column is in primaryValue: the {:name}
        // placeholders become positional parameters, then the SQL is wrapped and filtered with IN.
        // A view without a data source runs through the main EntityManager, otherwise through JDBC
        // on that source's code.
        String sql = dataView.getSourceSql();
        Validate.notBlank(sql, "未能获取到视图SQL信息，请检查!!");
        Validate.notBlank(primaryKey, "传入的primaryKey信息不能为空");
        Validate.notNull(primaryValue, "传入的primaryValue信息不能为空");
        // An empty value list returns at once without a query, which also keeps the IN list below
        // from being empty.
        if(primaryValue.size() == 0) {
            return new JSONArray();
        }
        DataSourceEntity dataSource = dataView.getDataSource();
        Set<DataViewFieldEntity> fields = dataView.getFields();
        Validate.isTrue(!CollectionUtils.isEmpty(fields), "视图信息中，未能获取到视图的字段信息，请检查!!");
        // primaryKey is appended to the SQL text as is, so this check limits it to a name among
        // the view's fields, ignoring case.
        Validate.isTrue(fields.stream().anyMatch(f -> StringUtils.equalsIgnoreCase(f.getFieldName(), primaryKey)), "传入的primaryKey不是视图中的字段，请检查!!");
        String sourceSQL = dataView.getSourceSql();
        Set<DataViewSystemEntity> systemFilters = dataView.getSystemFilters();
        Pattern pattern = Pattern.compile(SYSTEM_PARAMS_PATTERN);
        // count is the next parameter position, shared by the system parameters and the IN values,
        // so positions run 1, 2, 3 across both.
        Integer count = 1;
        List<SQLParamModel> values = new ArrayList<>();
        // ---------------------将系统参数填充条件部分分割线--------------------------
        if(!CollectionUtils.isEmpty(systemFilters)) {
            // One placeholder is consumed per filter: each pass finds the leftmost one still in
            // the SQL, so the SQL needs at least as many placeholders as filters or notBlank
            // fails.
            for(int i = 0; i< systemFilters.size(); i++) {
                Matcher m = pattern.matcher(sourceSQL);
                String re = null;
                if (m.find()) {
                    re = m.group().substring(2, m.group().length() - 1);
                }
                Validate.notBlank(re, "根据正则表达式，没有获取到系统参数信息");
                String systemParamName = re;
                // The filter is found by name, so parameters follow their order in the SQL
                // whatever the order of the filter set.
                Optional<DataViewSystemEntity> op = systemFilters.stream()
                        .filter(e -> StringUtils.equals(e.getParamName(), systemParamName))
                        .findFirst();
                DataViewSystemEntity systemEntity = op.orElse(null);
                Validate.notNull(systemEntity, "做系统参数分析时，未能查询到系统参数信息，请检查！！");
                Validate.isTrue(systemEntity.getParamSourceType() != null, "做系统参数分析时，未能获取到参数来源信息，请检查！！");
                String replacement = "?";
                // The JPA path uses numbered ?N parameters and the JDBC path plain ?, so the
                // suffix is added only when the view has no data source.
                if(dataSource == null) {
                    replacement = replacement + count;
                }
                SQLParamModel paramModel;
                switch (systemEntity.getParamSourceType()) {
                    // Source type 1 takes the compare value the caller passed under the
                    // parameter's name.
                    case 1:
                        KuiperInvokeParamsModel model = invokeParams.get(systemParamName);
                        Validate.notNull(model, "外部传入的参数不能为空，请检查!!");
                        Object compareValue = model.getCompareValue();
                        Validate.notNull(compareValue, "外部传入的参数值不能为空，请检查!!");
                        // replaceFirst treats the pattern string as a regex and swaps only the
                        // leftmost placeholder, the same one matched above.
                        sourceSQL = StringUtils.replaceFirst(sourceSQL, pattern.toString(), replacement);
                        paramModel = new SQLParamModel();
                        paramModel.setValue(compareValue);
                        paramModel.setParamName(systemEntity.getParamName());
                        paramModel.setParamType(systemEntity.getParamType());
                        paramModel.setTransferType(1);
                        paramModel.setMappingType(model.getMappingType());
                        paramModel.setIndex(count);
                        values.add(paramModel);
                        break;
                    // Source type 2 uses the value stored on the filter entity, with its paramType
                    // serving as mapping type too.
                    case 2:
                        sourceSQL = StringUtils.replaceFirst(sourceSQL, pattern.toString(), replacement);
                        paramModel = new SQLParamModel();
                        paramModel.setValue(systemEntity.getParamValue());
                        paramModel.setParamName(systemEntity.getParamName());
                        paramModel.setParamType(systemEntity.getParamType());
                        paramModel.setTransferType(2);
                        paramModel.setMappingType(systemEntity.getParamType());
                        paramModel.setIndex(count);
                        values.add(paramModel);
                        break;
                    case 3:
                        sourceSQL = StringUtils.replaceFirst(sourceSQL, pattern.toString(), replacement);
                        paramModel = new SQLParamModel();
                        // Source type 3 reads a preset keyed by name plus |DataViewSystemEntity,
                        // e.g. orgId|DataViewSystemEntity; a missing key leaves a null value that
                        // binding rejects.
                        paramModel.setValue(presets.get(systemEntity.getParamName() + "|DataViewSystemEntity"));
                        paramModel.setParamName(systemEntity.getParamName());
                        paramModel.setParamKey(systemEntity.getParamKey());
                        paramModel.setTransferType(3);
                        paramModel.setSource(DataViewSystemEntity.class);
                        paramModel.setIndex(count);
                        values.add(paramModel);
                        break;
                    default:
                        break;
                }
                count++;
            }
        }
        // ---------------------将系统参数填充条件部分结束分割线--------------------------

        StringBuilder executeSQL = new StringBuilder("select * from (" + sourceSQL +  ") tb where 1=1 ");
        executeSQL.append(" and ").append(primaryKey).append(" in (");
        String o1;
        for(int index=0; index<primaryValue.size(); index++) {
            // Each key is read as a String and bound as one, whatever its JSON type.
            o1 = primaryValue.getString(index);
            executeSQL.append("?");
            if(dataSource == null) {
                executeSQL.append(count);
            }
            executeSQL.append(",");
            SQLParamModel model = new SQLParamModel();
            model.setValue(o1);
            model.setParamName(primaryKey);
            model.setTransferType(2);
            model.setSource(DataViewSystemEntity.class);
            model.setIndex(count++);
            values.add(model);
        }
        // Drops the comma after the last placeholder; there is always one because the list is not
        // empty.
        executeSQL.replace(executeSQL.toString().length()-1, executeSQL.toString().length(), "");
        executeSQL.append(") ");
        JSONArray jsonArr;
        if(dataSource == null) {
            jsonArr = executeSQLEcho(executeSQL.toString(), values);
        } else {
            jsonArr = executeSQLEcho(dataSource.getCode(), executeSQL.toString(), values);
        }
        return jsonArr;
    }

    @Override
    public JSONArray executeSQLEcho(String sql, List<SQLParamModel> models) {
        EntityManagerFactory emf = entityManager.getEntityManagerFactory();
        Map<String, Object> emfProperties = emf.getProperties();
        String driverType = emfProperties.get("hibernate.dialect").toString();
        Validate.notBlank(driverType, "未能获取到数据库类型元数据信息，请检查!!");
        Query query = entityManager.createNativeQuery(sql);
        // Values are bound as given, with no conversion by mapping type, so each must already be a
        // non-null instance of a class matchJPAParamType accepts.
        for (SQLParamModel model: models) {
            SQLAnalysis.matchJPAParamType(query, model.getValue(), model);
        }
        query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<?> list = query.getResultList();
        return JSONArray.parseArray(JSONObject.toJSONString(list, SerializerFeature.WriteMapNullValue));

    }

    /**
     * 执行SQL语句并查询数据返回JSONArray
     *
     * @param sql
     * @param models
     * @return
     */
    @Override
    public JSONArray executeSQLEcho(String dataSourceCode, String sql, List<SQLParamModel> models) {
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
        Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
		try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection()) {
			try (PreparedStatement st = conn.prepareStatement(sql)) {
                for (SQLParamModel model: models) {
                    // Each model binds at its own index, so the SQL must use plain ? placeholders
                    // in matching positions; processResultSet then returns every row.
                    SQLAnalysis.matchPreparedStatementParamType(st, model.getValue(), model);
                }
                return processResultSet(st, 2);
            }
        } catch(Exception e) {
            throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
        }
    }
}
