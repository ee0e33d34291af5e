/*
 * Runs data view SQL and reads its result metadata, either on the main data source through the JPA
 * EntityManager and its Hibernate Session, or on a third-party database through a SessionFactory
 * that DynamicDataSourceManager returns for a data source code. The execute methods other than
 * executeSQLEcho wrap the view's sourceSql with filter conditions in buildSqlByFilters, substitute
 * {:name} system placeholders in buildSqlBySystemFilters, then add paging or a one-row limit
 * chosen by database type. executeResource derives a view's fields from the columns its SQL
 * returns, after replaceSysParam rewrites the placeholders and rebuilds systemFilters. Rows come
 * back as JSON objects in a JSONArray or a Page.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.torvevio.platform.formengine.entity.DataSourceEntity;
import com.torvevio.platform.formengine.entity.DataViewEntity;
import com.torvevio.platform.formengine.entity.DataViewFieldEntity;
import com.torvevio.platform.formengine.entity.DataViewFilterEntity;
import com.torvevio.platform.formengine.entity.DataViewSystemEntity;
import com.torvevio.platform.formengine.starter.common.utils.ParamsAnalysisUtil;
import com.torvevio.platform.formengine.starter.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParamsModel;

import java.math.BigInteger;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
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
 * 数据视图/数据源自定义dao实现类<br/>
 *
 */
@Repository("DataViewRepositoryCustomImpl")
public class DataViewRepositoryCustomImpl implements DataViewRepositoryCustom {

    /**
     * Supplies the Hibernate SessionFactory for a third-party data source by its code. Every
     * method that targets a third-party database goes through it.
     */
    @Autowired
    private DynamicDataSourceManager dynamicDataSourceManager;

    /**
     * This is the main data source: it runs native queries for execution and exposes the Hibernate
     * Session used for JDBC metadata work.
     */
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Matches placeholders like {:userId}, meaning a letter followed by word characters between {:
     * and }. Unlike the replacement pattern in buildSqlBySystemFilters, it allows no spaces inside
     * the braces.
     */
    private static final String SYSTEM_PARAMS_PATTERN = "\\{\\:[a-zA-Z]{1}\\w*\\}";

    @Override
    public JSONArray executeSQLTop1(DataViewEntity dataView, KuiperInvokeParams inputParams,
            Map<DataViewSystemEntity, Object> presets) {
        // The steps are: wrap with filters, substitute system placeholders, then limit to one row
        // by paging as page 0 of size 1.
        String sql = dataView.getSourceSql();
        Validate.notBlank(sql, "数据视图SQL不能为空，请检查!!");
        sql = this.buildSqlByFilters(dataView, inputParams, sql);
        sql = this.buildSqlBySystemFilters(dataView, inputParams, sql, presets);
        EntityManagerFactory emf = this.entityManager.getEntityManagerFactory();
        Map<String, Object> emfProperties = emf.getProperties();
        // The dialect setting decides the paging syntax. resolveDbDriverTypeAndPage only checks
        // whether it contains MYSQL, ORACLE or SQLSERVER, so org.hibernate.dialect.MySQL5Dialect
        // takes the limit form.
        String driverType = emfProperties.get("hibernate.dialect").toString();// 获数据库驱动动类型

        Validate.notBlank(driverType, "未能获取到数据库类型元数据信息，请检查!!");

        sql = this.resolveDbDriverTypeAndPage(driverType, sql, new PageRequest(0, 1));// 系统自行去分页

        Query query = this.entityManager.createNativeQuery(sql);
        // ALIAS_TO_ENTITY_MAP turns each row into a map keyed by column alias. WriteMapNullValue
        // keeps null columns as keys when the list is round-tripped through JSON text into a
        // JSONArray.
        query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<?> list = query.getResultList();
        JSONArray jsonArr = JSONArray.parseArray(
                JSONObject.toJSONString(list, SerializerFeature.WriteMapNullValue));

        return jsonArr;
    }

    @Override
    public JSONArray executeSQL(DataViewEntity dataView, KuiperInvokeParams inputParams,
            Map<DataViewSystemEntity, Object> presets) {
        String sql = dataView.getSourceSql();
        Validate.notBlank(sql, "数据视图SQL不能为空，请检查!!");
        // Nothing is paged or limited here, so every row the built SQL selects is returned.
        sql = this.buildSqlByFilters(dataView, inputParams, sql);// 参数构建sql
        sql = this.buildSqlBySystemFilters(dataView, inputParams, sql, presets);// 系统构建sql

        Query query = this.entityManager.createNativeQuery(sql);
        query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<?> list = query.getResultList();
        JSONArray jsonArr = JSONArray.parseArray(
                JSONObject.toJSONString(list, SerializerFeature.WriteMapNullValue));
        return jsonArr;
    }

    @Override
    public Page<JSONObject> executeSQLPageAble(DataViewEntity dataView, KuiperInvokeParams inputParams,
            Pageable pageable, Map<DataViewSystemEntity, Object> presets) {
        String sql = dataView.getSourceSql();
        Validate.notBlank(sql, "数据视图SQL不能为空，请检查!!");
        sql = this.buildSqlByFilters(dataView, inputParams, sql);
        sql = this.buildSqlBySystemFilters(dataView, inputParams, sql, presets);// 系统构建sql

        EntityManagerFactory emf = this.entityManager.getEntityManagerFactory();
        Map<String, Object> emfProperties = emf.getProperties();
        String driverType = emfProperties.get("hibernate.dialect").toString();// 获数据库驱动动类型

        Validate.notBlank(driverType, "未能获取到数据库类型元数据信息，请检查!!");

        // The count query wraps the filtered SQL before paging is appended, so the total covers
        // all matching rows rather than only the requested page.
        String countSql = this.resolveCountSql(sql);
        sql = this.resolveDbDriverTypeAndPage(driverType, sql, pageable);// 系统自行去分页

        Query query = this.entityManager.createNativeQuery(sql);
        Query countQuery = this.entityManager.createNativeQuery(countSql);
        query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        List<?> list = query.getResultList();

        List<JSONObject> jsonList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(list)) {
            // Each row map becomes a JSONObject through a JSON string round trip, keeping null
            // values as keys.
            for (Object o : list) {
                JSONObject json = JSONObject.parseObject(
                        JSONObject.toJSONString(o, SerializerFeature.WriteMapNullValue));
                jsonList.add(json);
            }
        }

        @SuppressWarnings("unchecked")
        long count = ((Number) countQuery.getResultList().get(0)).longValue();

        Page<JSONObject> result = new PageImpl<JSONObject>(jsonList, pageable, count);
        return result;
    }

    @Override
    public DataViewEntity executeResource(DataViewEntity dataView) {
        // Derives the view's output fields on the main data source by running its SQL and reading
        // the ResultSetMetaData.
        Validate.notNull(dataView, "数据视图不能为空！");
        Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");
        Session session = (Session) entityManager.getDelegate();
        String sourceSql = dataView.getSourceSql();

        // Rewrites sourceSql in place with the placeholders replaced, and rebuilds systemFilters
        // from them. The original text saved above is put back at the end.
        replaceSysParam(dataView);
        // doWork hands the block the Session's JDBC connection, so the statement runs on the main
        // data source within the current session.
        session.doWork(connection -> {
            Set<DataViewFieldEntity> fields = new LinkedHashSet<>();

            // SQL解析
            try (Statement statement = connection.createStatement();
                    ResultSet result = statement.executeQuery(dataView.getSourceSql());) {
                // 建立一个字段名称集合
                ResultSetMetaData metaData = result.getMetaData();

                // 将系统参数加入字段集合
                Set<String> fieldNames = new HashSet<>();
                // System parameter names are seeded into the name set first, so a result column
                // sharing a parameter's name fails the check below.
                Set<String> sysParamsStrs = dataView.getSystemFilters().stream()
                        .map(o -> o.getParamName()).collect(Collectors.toSet());

                fieldNames.addAll(sysParamsStrs);

                // JDBC numbers columns from 1, and sortIndex keeps that position, so a view
                // selecting a, b, c gets sort indexes 1, 2 and 3.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    DataViewFieldEntity field = new DataViewFieldEntity();
                    field.setFieldName(metaData.getColumnLabel(i));

                    // Set.add returns false on a repeated name. This rejects duplicate column
                    // labels, such as two columns both labelled name, as well as clashes with
                    // system parameter names.
                    Validate.isTrue(fieldNames.add(metaData.getColumnLabel(i)),
                            "返回字段集或与系统参数中含有相同字段名：%s,请为其取别名，或做其他调整。", metaData.getColumnLabel(i));
                    field.setFieldType(metaData.getColumnClassName(i));
                    // A column counts as physical when the driver reports a non-empty source table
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

            // The derived set replaces whatever fields the view carried before. LinkedHashSet
            // keeps them in column order.
            dataView.setFields(fields);
        });

        dataView.setSourceSql(sourceSql);
        return dataView;
    }

    @Override
    public void checkTable(String tableName) {
        // Only the presence of the table is checked; nothing is returned.
        Validate.notBlank(tableName, "输入数据表名不能为空，请检查！");

        Session session = (Session) entityManager.getDelegate();

        session.doWork((connection) -> {
            DatabaseMetaData md = connection.getMetaData();
            // getTables with null catalog and schema searches all of them, and tableName is a JDBC
            // name pattern in which _ and % act as wildcards. Any matching row passes the check.
            try (ResultSet rs = md.getTables(null, null, tableName, null);) {
                Validate.isTrue(rs.next(), "所设置基础表在主数据源不存在，请检查！");
            }
        });
    }

    @Override
    public JSONArray executeSQLTop1(String dataSourceCode, DataViewEntity dataView, KuiperInvokeParams inputParams,
            Map<DataViewSystemEntity, Object> presets) {
        String sql = dataView.getSourceSql();
        Validate.notBlank(sql, "数据视图SQL不能为空，请检查!!");
        sql = this.buildSqlByFilters(dataView, inputParams, sql);
        sql = this.buildSqlBySystemFilters(dataView, inputParams, sql, presets);
        // 拼top1
        sql = this.createTopSql(dataView.getDataSource().getType(), sql);
        // 第三方数据库查询
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
        Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
        JSONArray jsonArr = new JSONArray();
        // Each call opens its own connection from the SessionFactory's DataSource, and
        // try-with-resources closes it along with the statement and result set.
        try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();
                Statement st = conn.createStatement();
                ResultSet results = st.executeQuery(sql);) {
            ResultSetMetaData meta = null;
            // Only the first row is read, even though the SQL already asks for one.
            if (results.next()) {
                meta = results.getMetaData();
                JSONObject jsonObj = new JSONObject();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Keys are the JDBC column names from getColumnName, and values are whatever
                    // the driver's getObject returns.
                    jsonObj.put(meta.getColumnName(i), results.getObject(i));
                }
                jsonArr.add(jsonObj);
            }
        } catch (Exception e) {
            // Any failure in connecting, executing or reading is rethrown as
            // IllegalArgumentException with the original message appended.
            throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
        }

        return jsonArr;
    }

    @Override
    public JSONArray executeSQL(String dataSourceCode, DataViewEntity dataView, KuiperInvokeParams inputParams,
            Map<DataViewSystemEntity, Object> presets) {
        String sql = dataView.getSourceSql();
        Validate.notBlank(sql, "数据视图SQL不能为空，请检查!!");
        // 参数sql解析
        sql = this.buildSqlByFilters(dataView, inputParams, sql);// 参数构建sql
        sql = this.buildSqlBySystemFilters(dataView, inputParams, sql, presets);// 系统构建sql
        // 第三方数据库查询
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
        Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
        JSONArray jsonArr = new JSONArray();
        try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();
                Statement st = conn.createStatement();
                ResultSet results = st.executeQuery(sql);) {
            ResultSetMetaData meta = null;
            // Unlike the one-row overload, this loop collects every row the built SQL returns.
            while (results.next()) {
                meta = results.getMetaData();
                JSONObject jsonObj = new JSONObject();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    jsonObj.put(meta.getColumnName(i), results.getObject(i));
                }
                jsonArr.add(jsonObj);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
        }
        return jsonArr;
    }

    @Override
    public Page<JSONObject> executeSQLPageAble(String dataSourceCode, DataViewEntity dataView,
            KuiperInvokeParams inputParams, Pageable pageable, Map<DataViewSystemEntity, Object> presets) {
        String sql = dataView.getSourceSql();
        Validate.notBlank(sql, "数据视图SQL不能为空，请检查!!");

        sql = this.buildSqlByFilters(dataView, inputParams, sql);// 参数构建sql
        sql = this.buildSqlBySystemFilters(dataView, inputParams, sql, presets);// 系统构建sql
        // countSql keeps the filtered SQL before paging, so the count covers all matches. It is
        // wrapped as select count(*) from (...) sq below.
        String countSql = sql;
        // As in executeSQLTop1, the paging syntax follows the type on the view's data source
        // entity, not the SessionFactory's dialect.
        sql = this.resolveDbDriverTypeAndPage(dataView.getDataSource().getType(), sql, pageable);// 系统自行去分页
        // 第三方数据库查询
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
        Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
        Page<JSONObject> page = null;
        List<JSONObject> list = new ArrayList<>();
        int count = 0;
        // 查询总数
        try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();
                Statement st = conn.createStatement();
                ResultSet results = st.executeQuery("select count(*) from (" + countSql + ") sq");) {
            results.next();
            // The count and the page rows are read on two separate connections, one per try block.
            count = results.getInt(1);
        } catch (Exception e) {
            throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
        }

        // With no matching rows, the list query is skipped and an empty page with a total of 0 is
        // returned.
        if (count == 0) {
            return new PageImpl<JSONObject>(list, pageable, count);
        }

        // 查询list
        try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();
                Statement st = conn.createStatement();
                ResultSet results = st.executeQuery(sql);) {
            ResultSetMetaData meta = null;
            while (results.next()) {
                meta = results.getMetaData();
                JSONObject jsonObj = new JSONObject();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    jsonObj.put(meta.getColumnName(i), results.getObject(i));
                }
                list.add(jsonObj);
            }
            // 返回对象
            page = new PageImpl<JSONObject>(list, pageable, count);
        } catch (Exception e) {
            throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
        }

        return page;
    }

    @Override
    public DataViewEntity executeResource(String dataSourceCode, DataViewEntity dataView) {
        // This is the third-party version of executeResource: the same field derivation, but on a
        // connection from the data source named by dataSourceCode.
        Validate.notNull(dataView, "数据视图不能为空！");
        Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");
        // 第三方库中查询
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
        Validate.notNull(sessionFactory, "未找到该数据源！");
        String sourceSql = dataView.getSourceSql();
        Set<DataViewFieldEntity> fields = new LinkedHashSet<>();
        DataSource dataSource = SessionFactoryUtils.getDataSource(sessionFactory);
        // replaceSysParam returns the same view after rewriting it in place, so the reassignment
        // keeps the same object.
        dataView = replaceSysParam(dataView);
        try (Connection connection = dataSource.getConnection();
                Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery(dataView.getSourceSql());) {
            ResultSetMetaData metaData = result.getMetaData();
            // 将系统参数加入字段集合
            Set<String> fieldNames = new HashSet<>();
            // Parameter names come from the systemFilters just rebuilt by replaceSysParam, so a
            // column that clashes with a placeholder name fails below.
            Set<String> sysParamsStrs = dataView.getSystemFilters().stream()
                    .map(o -> o.getParamName()).collect(Collectors.toSet());
            fieldNames.addAll(sysParamsStrs);
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                DataViewFieldEntity field = new DataViewFieldEntity();
                field.setFieldName(metaData.getColumnLabel(i));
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
            // The fields are set inside the try, so a failed query leaves the view's previous
            // fields in place.
            dataView.setFields(fields);
        } catch (SQLException e) {
            throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
        }
        // The placeholder-free SQL was needed only to run the query. The caller gets back the text
        // with its {:name} placeholders.
        dataView.setSourceSql(sourceSql);
        return dataView;
    }

    @Override
    public void checkTable(String dataSourceCode, String tableName) {
        Validate.notBlank(tableName, "输入数据表名不能为空，请检查！");
        Validate.notBlank(dataSourceCode, "输入第三方数据源编码不能为空，请检查！");

        // Every failure in the try below, including Validate's not-found check, is caught and
        // rewrapped, so its message arrives after the SQL error prefix.
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
        try (Connection connection = SessionFactoryUtils.getDataSource(sessionFactory).getConnection()) {
            DatabaseMetaData md = connection.getMetaData();
            try (ResultSet rs = md.getTables(null, null, tableName, null);) {
                Validate.isTrue(rs.next(), "所设置第三方数据源中基础表不存在，请检查！");
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
        }

    }

    /**
     * 外部参数构建sql
     *
     * @param dataView
     * @param inputParams
     * @param sql
     * @return
     */
    private String buildSqlByFilters(DataViewEntity dataView, KuiperInvokeParams inputParams, String sql) {
        // Wraps the given SQL as a subquery aliased tb and appends a condition or ordering term
        // for each filter whose field name appears in inputParams. Filters without a matching
        // input are ignored.
        String result = "";
        String orderBy = "";// 排序
        Set<DataViewFilterEntity> filters = dataView.getFilters();
        if (filters != null && !filters.isEmpty()) {
            // Collectors.toSet gives no defined order, so the sequence of conditions and order-by
            // terms does not follow the filters' sortIndex.
            Set<DataViewFilterEntity> sets = filters.stream()
                    .filter(e -> inputParams.containsKey(e.getField().getFieldName())).collect(Collectors.toSet());
            for (DataViewFilterEntity filter : sets) {
                String fieldName = filter.getField().getFieldName();// 字段名称
                String opType = filter.getOpType();// 匹配符号
                KuiperInvokeParamsModel model = inputParams.get(fieldName);
                // The shared input model is modified in place: the operator, parameter name and,
                // when blank, mapping type are copied from the filter before the SQL fragment is
                // built from it.
                model.setOprtType(opType);// 设置查询类型
                model.setParamName(fieldName);
                if (StringUtils.isBlank(model.getMappingType())) {
                    model.setMappingType(filter.getField().getFieldType());// 设置字段类型
                }

                // There are three cases. A sort type with a value adds both a condition and an
                // order term. A sort type without a value adds only an order term. No sort type
                // adds only the condition.
                if (StringUtils.isNotBlank(model.getSortType()) && model.getCompareValue() != null) {
                    // 排序字段出现在查询条件中sql与order by都要拼接
                    result += ParamsAnalysisUtil.buildSqlByKuiperInvokeParamsModel(model, fieldName);// 构建该字段sql
                    // The direction is desc only when the trimmed sort type equals desc ignoring
                    // case; anything else orders ascending. For example, " DESC " on field age
                    // adds " age desc,".
                    orderBy += ( " " + model.getParamName() + " " + ( StringUtils.equalsIgnoreCase(StringUtils.trim(model.getSortType()), "desc") ? "desc" : "asc" ) + "," );
                } else if (StringUtils.isNotBlank(model.getSortType()) && model.getCompareValue() == null) {
                    orderBy += ( " " + model.getParamName() + " " + ( StringUtils.equalsIgnoreCase(StringUtils.trim(model.getSortType()), "desc") ? "desc" : "asc" ) + "," );
                } else {
                    result += ParamsAnalysisUtil.buildSqlByKuiperInvokeParamsModel(model, fieldName);// 构建该字段sql
                }
            }
        }

        // The trailing comma of the last order term is cut off. With no filters the result is
        // "select * from (SQL) tb where 1=1 ", and with one descending sort on age it ends in
        // "order by  age desc".
        return "select * from (" + sql + ") tb "
                + "where 1=1 " + result + ( StringUtils.isBlank(orderBy) ? "" : " order by " + orderBy.substring(0, orderBy.length() - 1) );
    }

    /**
     * 系统参数构建sql
     *
     * @param dataView
     * @param inputParams
     * @param sql
     * @param presets
     * @return
     */
    private String buildSqlBySystemFilters(DataViewEntity dataView, KuiperInvokeParams inputParams, String sql,
            Map<DataViewSystemEntity, Object> presets) {

        // Replaces each system filter's {:name} placeholder in the SQL, choosing the value by
        // paramSourceType: 1 from inputParams, 2 as the stored fixed value, 3 from presets.
        Set<DataViewSystemEntity> systemFilters = dataView.getSystemFilters();
        if (systemFilters != null && !systemFilters.isEmpty()) {
            for (DataViewSystemEntity element : systemFilters) {
                // This pattern tolerates spaces inside the braces, so "{ :userId }" is replaced as
                // well as "{:userId}".
                String pattern = "\\{\\s*\\:" + element.getParamName() + "\\s*\\}";
                switch (element.getParamSourceType()) {
                case 1:
                    // 外部传参映射值
                    KuiperInvokeParamsModel model = inputParams.get(element.getParamName());
                    // An externally mapped parameter must be present in inputParams with a
                    // non-null value, otherwise Validate throws.
                    Validate.notNull(model, "外部传入的参数不能为空，请检查!!");
                    Object compareValue = model.getCompareValue();
                    Validate.notNull(compareValue, "外部传入的参数值不能为空，请检查!!");
                    Object value = ParamsAnalysisUtil.doTrans(compareValue, element.getParamType());
                    if (value instanceof String) {
                        // replacePattern treats $ and backslash in the replacement specially, so
                        // the escaped literal is passed through Matcher.quoteReplacement. For
                        // example, O'Brien is inserted as 'O''Brien'.
                        sql = StringUtils.replacePattern(sql, pattern, Matcher.quoteReplacement(this.toSqlStringLiteral(value)));
                    } else if (value instanceof Date) {
                        Date date = (Date) value;
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Date values are formatted to seconds and inserted as a str_to_date call
                        // using MySQL format specifiers.
                        sql = StringUtils.replacePattern(sql, pattern, "str_to_date('" + df.format(date) + "','%Y-%m-%d %H:%i:%s')");
                    } else {
                        sql = StringUtils.replacePattern(sql, pattern, value.toString());
                    }
                    break;
                case 2:
                    // 固定值
                    Class<?> gclz = null;
                    try {
                        // paramType must be a loadable class name, such as java.lang.String, or
                        // the fixed value is rejected.
                        gclz = Class.forName(element.getParamType());
                    } catch (Exception e) {
                        throw new IllegalArgumentException("固定值控件中，发现未能识别的值类型信息，请检查!!");
                    }
                    if (String.class.isAssignableFrom(gclz)) {
                        // String fixed values are wrapped in single quotes exactly as stored.
                        sql = StringUtils.replacePattern(sql, pattern, "'" + element.getParamValue() + "'");
                    } else if (Date.class.isAssignableFrom(gclz)) {
                        // Date fixed values are stored as epoch milliseconds and formatted to
                        // seconds. A non-numeric value throws NumberFormatException.
                        Long theTime = Long.valueOf(element.getParamValue());
                        Date date = new Date(theTime);
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        sql = StringUtils.replacePattern(sql, pattern, "str_to_date('" + df.format(date) + "','%Y-%m-%d %H:%i:%s')");
                    } else {
                        sql = StringUtils.replacePattern(sql, pattern, element.getParamValue());
                    }
                    break;
                case 3:
                    // 预置控件
                    Object o = presets.get(element);
                    String clzStr = element.getParamType();
                    Validate.notBlank(clzStr, "未能获取当前预置控件的值类型信息，请检查!!");
                    Class<?> clz = null;
                    try {
                        clz = Class.forName(clzStr);
                    } catch (Exception e) {
                        throw new IllegalArgumentException("预置控件中，发现未能识别的值类型信息，请检查!!");
                    }
                    sql = this.buildPresetSQL(sql, clz, o, element.getParamValue(), pattern);
                    break;
                // Any other source type leaves its placeholder in the SQL unchanged.
                default:
                    break;
                }
            }
        }

        return sql;
    }

    /**
     * @param value
     * @param returnClz
     * @return
     */
    private String buildPresetSQL(String sql, Class<?> returnClz, Object value, String paramKey, String pattern) {
        // For Date presets, paramKey selects the precision and returnClz the form, through
        // transDate. Other values become an escaped quoted literal when returnClz is a String
        // type, or their toString form otherwise.
        if (value instanceof Date) {
            Date date = (Date) value;//日期值
            return StringUtils.replacePattern(sql, pattern, this.transDate(date, paramKey, returnClz));
        } else {
            if (String.class.isAssignableFrom(returnClz)) {
                return StringUtils.replacePattern(sql, pattern, Matcher.quoteReplacement(this.toSqlStringLiteral(value)));
            } else {
                return StringUtils.replacePattern(sql, pattern, value.toString());
            }
        }
    }

    /**
     * For a String target the key gives a quoted text. For example, nowDateMinute yields
     * 'yyyy-MM-dd HH:mm' filled in. For a Date target the same key yields a str_to_date call whose
     * format matches that precision. Any other key returns null.
     */
    private String transDate(Date date, String paramType, Class<?> returnClz) {
        if (String.class.isAssignableFrom(returnClz)) {
            switch (paramType) {
            case "currentUserLogOutTime":
            case "currentUserLoginTime":
            case "nowDateSecond":
                // 服务当前时间-秒 "yyyy-MM-dd HH:mm:ss"
                DateFormat ssdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return "'" + ssdf.format(date) + "'";
            case "nowDateMinute":
                // 服务当前时间-分 "yyyy-MM-dd HH:mm"
                DateFormat mmdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                return "'" + mmdf.format(date) + "'";
            case "nowDateMonth":
                // 服务当前时间-月 "yyyy-MM"
                DateFormat mdf = new SimpleDateFormat("yyyy-MM");
                return "'" + mdf.format(date) + "'";
            case "nowDateDay":
                // 服务当前时间-日 "yyyy-MM-dd"
                DateFormat ddf = new SimpleDateFormat("yyyy-MM-dd");
                return "'" + ddf.format(date) + "'";
            default:
                return null;
            }
        } else if (Date.class.isAssignableFrom(returnClz)) {
            switch (paramType) {
            case "currentUserLogOutTime":
            case "currentUserLoginTime":
            case "nowDateSecond":
                // 服务当前时间-秒 "yyyy-MM-dd HH:mm:ss"
                DateFormat ssdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return "str_to_date('" + ssdf.format(date) + "','%Y-%m-%d %H:%i:%s')";
            case "nowDateMinute":
                // 服务当前时间-分 "yyyy-MM-dd HH:mm"
                DateFormat mmdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                return "str_to_date('" + mmdf.format(date) + "','%Y-%m-%d %H:%i')";
            case "nowDateMonth":
                // 服务当前时间-月 "yyyy-MM"
                DateFormat mdf = new SimpleDateFormat("yyyy-MM");

                return "str_to_date('" + mdf.format(date) + "','%Y-%m')";
            case "nowDateDay":
                // 服务当前时间-日 "yyyy-MM-dd"
                DateFormat ddf = new SimpleDateFormat("yyyy-MM-dd");
                return "str_to_date('" + ddf.format(date) + "','%Y-%m-%d')";
            default:
                return null;
            }
        } else {
            // Only String and Date target types are accepted for date presets.
            throw new IllegalArgumentException("预置控件返回时间类型，发现暂未支持的类型，请检查!!");
        }
    }

    /**
     * Doubles backslashes, then doubles single quotes, and wraps the text in single quotes. For
     * example, a\b becomes 'a\\b' and it's becomes 'it''s'.
     */
    private String toSqlStringLiteral(Object value) {
        String text = String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
        return "'" + text + "'";
    }

    /**
     * Adds a primary key condition to the wrapped SQL. Only a String value containing a comma is
     * split. For example, "1,2,3" with a java.lang.String key type gives in ('1','2','3'), and
     * with a numeric type gives in (1,2,3). Any other value is compared with = using its own form,
     * quoted only for String keys.
     */
    private String buildDataViewQuerySQL(Object primaryValue, String primaryKeyType, String sql, String primaryKey) {
        String[] primaryValues = null;
        if (primaryValue instanceof String && ( (String) primaryValue ).contains(",")) {
            primaryValues = ((String) primaryValue).split(",");
        }
        if (primaryValues != null && primaryValues.length > 1) {
            String suffixSQL = "";
            for (String val : primaryValues) {
                // 判断是否字符串类型
                suffixSQL += ( StringUtils.equals(primaryKeyType, "java.lang.String") ? ( this.toSqlStringLiteral(val) + "," ) : ( val + "," ) );
            }
            sql = "select * from (" + sql + ") tb where 1=1 and " + primaryKey + " in ( " + suffixSQL.substring(0, suffixSQL.length() - 1) + ")";
        } else {
            sql = "select * from (" + sql + ") tb where 1=1 and " + primaryKey + " = "
                    + ( StringUtils.equals(primaryKeyType, "java.lang.String") ? this.toSqlStringLiteral(primaryValue) : primaryValue );
        }
        return sql;
    }

    /**
     * 生成Top1SQL
     *
     * @param type
     * @param sql
     * @return
     */
    private String createTopSql(String type, String sql) {
        // 验证并生成topSql
        Validate.notBlank(type, "数据库驱动类型信息不能为空，请检查!!");
        // Builds the one-row form per database type: MySQL appends limit 1, Oracle appends a
        // rownum term joined with and, and SQL Server wraps the query in select top 1. Other types
        // are rejected.
        if (StringUtils.equalsIgnoreCase(type, "mysql")) {
            // mysql
            return sql + " limit 1";
        } else if (StringUtils.equalsIgnoreCase(type, "oracle")) {
            return sql + " and rownum<=1";
        } else if (StringUtils.equalsIgnoreCase(type, "SQLSERVER")) {
            return "select top 1 * from (" + sql + ") sq ";
        } else {
            throw new UnsupportedOperationException("目前暂只支持MYSQL、ORACLE、SQLSERVER的数据库类型!!");
        }
    }

    /**
     * 根据数据库驱动类型使用不同的分页策略，目前支持mysql,oracle,sqlserver<br/>
     * 后面支持多种数据库持时，请与这里进行扩展<br/>
     *
     * @param driverType
     * @param sql
     * @return
     */
    private String resolveDbDriverTypeAndPage(String driverType, String sql, Pageable pageable) {
        // Rows are addressed zero-based as page times size. For page 2 of size 10, MySQL gets
        // limit 20,10, while Oracle keeps rownum up to 30 and then rows numbered above 20.
        if (StringUtils.contains(driverType.toUpperCase(), "MYSQL")) {
            sql += " limit " + pageable.getPageNumber() * pageable.getPageSize() + "," + pageable.getPageSize();
        } else if (StringUtils.contains(driverType.toUpperCase(), "ORACLE")) {
            sql = "select * from (select tbx.*, rownum tempRowNumber from (" + sql + ") tbx where rownum<=" + ( pageable.getPageNumber() + 1 ) * pageable.getPageSize() + ") where tempRowNumber >" + pageable.getPageNumber() * pageable.getPageSize();
        } else if (StringUtils.contains(driverType.toUpperCase(), "SQLSERVER")) {
            // SQL Server gets a top clause and a constant tempColumn inserted after the first
            // select, so row_number() has a column to order by. For page 2 of size 10 this gives
            // top 30, then keeps rows numbered above 20.
            String newSql = StringUtils.trim(sql).replaceFirst("(?i)select", "select top " + ( pageable.getPageNumber() + 1 ) * pageable.getPageSize() + " 0 tempColumn ,");
            return "select * from (select row_number()over(order by tempColumn) tempRowNumber , * from (" + newSql + ") t ) tt where tempRowNumber > " + pageable.getPageNumber() * pageable.getPageSize();
        } else {
            throw new UnsupportedOperationException("目前暂只支持MYSQL、ORACLE、SQLSERVER的数据库类型!!");
        }
        return sql;
    }

    /**
     * 构建count的sql<br/>
     *
     * @param sql
     * @return
     */
    private String resolveCountSql(String sql) {
        // The alias sq is given because a derived table needs a name in the supported databases.
        return "select count(*) from (" + sql + ") sq";
    }

    /**
     * Prepares a view for metadata analysis by rewriting its sourceSql in place and resetting
     * systemFilters to one name-only entity per distinct placeholder, in the order they first
     * appear.
     */
    private DataViewEntity replaceSysParam(DataViewEntity dataView) {
        Validate.notNull(dataView, "数据视图不能为空！");
        Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");
        String sql = dataView.getSourceSql();// 原始SQL
        Set<DataViewSystemEntity> systemEntities = new LinkedHashSet<>();

        Set<String> sysParams = this.extractMessageByRegular(sql);
        if (!CollectionUtils.isEmpty(sysParams)) {
            for (String param : sysParams) {
                DataViewSystemEntity dataViewSystem = new DataViewSystemEntity();
                dataViewSystem.setParamName(param);
                systemEntities.add(dataViewSystem);

                String replaceStr = "{:" + param + "}";
                // Each {:name} placeholder becomes two single quotes, so the statement can be
                // executed without real parameter values.
                sql = sql.replace(replaceStr, "\'\'");
            }
        }
        dataView.setSystemFilters(systemEntities);
        dataView.setSourceSql(sql);
        return dataView;
    }

    /**
     * 使用正则表达式提取字符串中{:参数名}形式的系统参数名
     *
     * @param msg
     * @return
     */
    private Set<String> extractMessageByRegular(String msg) {
        // LinkedHashSet drops repeated names but keeps the order in which each name first appears.
        Set<String> list = new LinkedHashSet<>();

        Pattern p = Pattern.compile(SYSTEM_PARAMS_PATTERN);
        Matcher m = p.matcher(msg);
        while (m.find()) {
            // The substring strips the leading "{:" and the trailing "}", so "{:userId}" yields
            // userId.
            list.add(m.group().substring(2, m.group().length() - 1));
        }
        return list;
    }

    @Override
    public JSONArray executeSQLEcho(DataViewEntity dataView, KuiperInvokeParams inputParams,
            Map<DataViewSystemEntity, Object> presets, String primaryKey, Object primaryValue) {
        // Returns the view's rows matching a primary key value. Only system placeholders are
        // substituted, and the filters from inputParams are not applied.
        String sql = dataView.getSourceSql();
        Validate.notBlank(sql, "未能获取到视图SQL信息，请检查!!");
        DataSourceEntity dataSource = dataView.getDataSource();
        Set<DataViewFieldEntity> fields = dataView.getFields();
        Validate.isTrue(!CollectionUtils.isEmpty(fields), "视图信息中，未能获取到视图的字段信息，请检查!!");
        // The primary key must be one of the view's fields; its fieldType decides whether values
        // are quoted as strings.
        Optional<DataViewFieldEntity> op = fields.stream()
                .filter(e -> StringUtils.equals(e.getFieldName(), primaryKey)).findFirst();

        Validate.isTrue(op.isPresent(), "未能在视图字段信息中查询到primaryKey信息，请检查!!");
        String primaryKeyType = op.get().getFieldType();// 对应主键值类型

        sql = this.buildSqlBySystemFilters(dataView, inputParams, sql, presets);// 系统构建sql
        sql = this.buildDataViewQuerySQL(primaryValue, primaryKeyType, sql, primaryKey);// 根据主键值查询出结果
        JSONArray jsonArr = new JSONArray();
        // 判断是否第三方数据源，第三方数据源使用第三方查询方法，否则，用视图自身查询方法
        if (dataSource == null) {
            Query query = this.entityManager.createNativeQuery(sql);
            query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            jsonArr = JSONArray.parseArray(
                    JSONObject.toJSONString(query.getResultList(), SerializerFeature.WriteMapNullValue));
        } else {
            SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSource.getCode());
            Validate.notNull(sessionFactory, "未能获取到第三方的sessionFactory信息，请检查!!");
            try (Connection conn = SessionFactoryUtils.getDataSource(sessionFactory).getConnection();
                    Statement st = conn.createStatement();
                    ResultSet results = st.executeQuery(sql);) {
                ResultSetMetaData meta = null;
                while (results.next()) {
                    meta = results.getMetaData();
                    JSONObject jsonObj = new JSONObject();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        jsonObj.put(meta.getColumnName(i), results.getObject(i));
                    }
                    jsonArr.add(jsonObj);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("SQL执行异常，请检查!!详情：" + e.getMessage());
            }
        }

        return jsonArr;
    }
}
