/*
 * Turns an execution request for a data view into a SQL execution context and then runs that
 * context's SQL over plain JDBC, returning rows as JSONObjects. buildContext loads the data view
 * by code and resolves the database type. Unless the caller is an admin, it also resolves the data
 * permission named by the auth code and lets that permission's interceptors adjust the context,
 * then hands the context to a MySQL or Oracle SQL analysis. executeQuery and executePageQuery do
 * not build SQL themselves; they read the execute SQL and parameter lists already held by the
 * context. They pick a session factory, open a connection from it, bind parameters by their
 * runtime type and map every row to a JSONObject keyed by column label.
 */
package com.torvevio.platform.core.service.dataview.executor;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.enums.ClassTypeNameEnum;
import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.core.common.enums.DataSourceTypeEnum;
import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;
import com.torvevio.platform.core.repository.dataview.analysis.AbstractSqlAnalysis;
import com.torvevio.platform.core.repository.dataview.analysis.MysqlAnalysis;
import com.torvevio.platform.core.repository.dataview.analysis.OracleSqlAnalysis;
import com.torvevio.platform.core.repository.dataview.analysis.SQLPresetValueAnalysis;
import com.torvevio.platform.core.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.core.service.dataview.DataViewService;
import com.torvevio.platform.core.service.dataview.model.ExecuteContextModel;
import com.torvevio.platform.core.service.dataview.model.ExecuteParamModel;
import com.torvevio.platform.core.service.dataview.model.PageableModel;
import com.torvevio.platform.core.service.dauth.DataAuthService;
import com.torvevio.platform.core.service.dauth.internal.DataAuthPreAuthDecisionService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.orm.hibernate5.SessionFactoryUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 数据视图执行器
 *
 */
@Component
public class DataViewExecutor {

    /**
     * Logs every executed SQL text and its parameters at info level, and SQL failures with their
     * stack trace at error level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DataViewExecutor.class);

    /**
     * Stored into each built context and used to fetch a SQLPresetValueAnalysis per build; the
     * analysis for the database type is fetched through ApplicationContextUtils instead.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private DataViewService dataViewService;

    /**
     * Supplies the configured driver class name, which decides the database type when a data view
     * has no data source of its own.
     */
    @Autowired
    private DataSourceProperties dataSourceProperties;

    /**
     * Decides whether the current caller is an admin and which pre-rule, if any, applies to an
     * auth code.
     */
    @Autowired
    private DataAuthPreAuthDecisionService dataAuthPreAuthDecisionService;

    @Autowired
    private DataAuthService dataAuthService;

    /**
     * Looks up a session factory by data source code for data views bound to their own data
     * source.
     */
    @Autowired
    private DynamicDataSourceManager dataSourceManager;

    /**
     * Its delegate is cast to a Hibernate Session to reach the application's default session
     * factory when a view has no data source.
     */
    @Autowired
    private EntityManager entityManager;

    /**
     * The primary data source: the multi-app session factory of the application's own database
     * has no single data source of its own.
     */
    @Autowired
    private DataSource primaryDataSource;

    /**
     * 构建执行sql上下文模型
     *
     * @param executeParam
     * @return
     */
    public ExecuteContextModel buildContext(ExecuteParamModel executeParam) {
        // Both checks fail before any lookup; the code must then resolve to a data view with its
        // data source, fields and filters, or the build throws.
        Validate.notNull(executeParam, "执行参数不能为空");
        Validate.notBlank(executeParam.getDataViewCode(), "数据视图编码不能为空");
        DataViewEntity dataView = dataViewService.findDetailsByCode(executeParam.getDataViewCode());
        Validate.notNull(dataView, "未找到数据视图：%s", executeParam.getDataViewCode());
        DataSourceEntity dataSource = dataView.getDataSource();
        // A null data source here means the application's own database, whose type comes from the
        // driver class instead of the entity.
        DataSourceTypeEnum dataSourceType = getDataSourceType(dataSource, dataSourceProperties);
        // Fetched from the container on every build and stored in the context alongside the
        // analysis.
        SQLPresetValueAnalysis sqlPresetValueAnalysis = applicationContext.getBean(SQLPresetValueAnalysis.class);
        DataAuthEntity auth = null;
        DataAuthPreRuleEntity preRule = null;
        ExecuteContextModel executeContext = new ExecuteContextModel();
        executeContext.setSession(executeParam.getSession());
        // An admin is flagged on the context and skips the permission lookup below, so auth and
        // preRule stay null and no interceptors run.
        boolean hasAdmin = dataAuthPreAuthDecisionService.hasAdminRole();
        if(hasAdmin){
            executeContext.setAdmin(true);
        }
        // A permission is resolved only for a non-blank auth code and a non-admin caller; a blank
        // auth code means no permission and no interceptors.
        if (StringUtils.isNotBlank(executeParam.getAuthCode()) && !hasAdmin) {
            // When a pre-rule applies, its code narrows the permission lookup; otherwise the
            // lookup uses only the view code and the auth code.
            preRule = dataAuthPreAuthDecisionService.decision(executeParam.getAuthCode());
            if (preRule == null) {
                auth = dataAuthService.findDetailsByDataViewCodeAndAuthCode(dataView.getCode(), executeParam.getAuthCode());
            } else {
                auth = dataAuthService.findDetailsByDataViewCodeAndAuthCodeAndPreRule(dataView.getCode(), executeParam.getAuthCode(), preRule.getCode());
            }
            // An auth code that matches no permission fails the build with NullPointerException
            // instead of running without restriction.
            Validate.notNull(auth, "未找到指定的数据权限:%s", executeParam.getAuthCode());
        }
        executeContext.setApplicationContext(applicationContext);
        executeContext.setExecuteParam(executeParam);
        executeContext.setDataView(dataView);
        executeContext.setPreRule(preRule);
        executeContext.setDataSourceType(dataSourceType);
        executeContext.setDataSource(dataSource);
        executeContext.setDataViewFields(dataView.getFields());
        executeContext.setSqlPresetValueAnalysis(sqlPresetValueAnalysis);
        // Every context gets this same fixed alias.
        executeContext.setWrapperSqlAlias("s01y01s01");
        executeContext.setDataViewFilters(dataView.getFilters());
        executeContext.setSystemFilters(dataView.getSystemFilters());
        executeContext.setDataAuth(auth);
        // Chosen only after the context is filled; any type other than MYSQL or ORACLE throws
        // IllegalArgumentException here.
        AbstractSqlAnalysis sqlAnalysis = getSqlAnalysis(dataSourceType);
        executeContext.setSqlAnalysis(sqlAnalysis);
        // The permission's interceptors see (and may change) the context before the analysis.
        if (auth != null) {
            // A new InterceptorExecutor is made per build, and an interceptor failure aborts the
            // build before the SQL analysis runs.
            new InterceptorExecutor(executeContext, auth.getInterceptors()).execute();
        }
        //sql分析
        sqlAnalysis.analysis(executeContext);
        return executeContext;
    }

    /**
     * Maps the resolved type to its analysis bean, e.g. ORACLE gives the OracleSqlAnalysis bean;
     * types other than these two are rejected.
     */
    private AbstractSqlAnalysis getSqlAnalysis(DataSourceTypeEnum dataSourceType) {
        if(dataSourceType.equals(DataSourceTypeEnum.MYSQL)){
            return ApplicationContextUtils.getApplicationContext().getBean(MysqlAnalysis.class);
        }
        else if(dataSourceType.equals(DataSourceTypeEnum.ORACLE)) {
            return ApplicationContextUtils.getApplicationContext().getBean(OracleSqlAnalysis.class);
        }
        throw new IllegalArgumentException("不支持的数据库类型，请检查!!");
    }

    /**
     * A null data source uses the configured driver class, a non-null one uses the entity's type
     * value; a value neither enum lookup recognises fails with NullPointerException through
     * Validate.
     */
    private DataSourceTypeEnum getDataSourceType(DataSourceEntity dataSource, DataSourceProperties dataSourceProperties) {
        DataSourceTypeEnum dataSourceTypeEnum;
        if (dataSource == null) {
            dataSourceTypeEnum = DataSourceTypeEnum.valueOfDriver(dataSourceProperties.getDriverClassName());
            Validate.notNull(dataSourceTypeEnum, String.format("不支持的数据库驱动类：%s", dataSourceProperties.getDriverClassName()));
        } else {
            dataSourceTypeEnum = DataSourceTypeEnum.valueOfDatabase(dataSource.getType());
            Validate.notNull(dataSourceTypeEnum, "不支持的数据库类型：%s", dataSource.getType());
        }
        return dataSourceTypeEnum;
    }

    /**
     * 查询数据
     *
     * @param executeContext sql执行上下文
     * @return
     */
    public List<JSONObject> executeQuery(ExecuteContextModel executeContext) {
        SessionFactory sessionFactory = getSessionFactory(executeContext);
        // The connection comes from the session factory's DataSource, or from the primary data
        // source when none can be found for that factory; try-with-resources closes it after the
        // rows are fully read into the list.
        try (Connection conn = Objects.requireNonNull(ObjectUtils.defaultIfNull(SessionFactoryUtils.getDataSource(sessionFactory), primaryDataSource)).getConnection()) {
            return executeQuery(conn, executeContext.getExecuteSql(), executeContext.getExecuteSqlParameters());
        } catch (SQLException e) {
            // The SQLException is logged with its stack trace and rethrown unchecked, carrying
            // only its message.
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(String.format("执行sql出错：%s", e.getMessage()));
        }
    }

    /**
     * 分页查询数据
     *
     * @param executeContext sql执行上下文
     * @return
     */
    public Page<JSONObject> executePageQuery(ExecuteContextModel executeContext) {
        PageableModel pageable = executeContext.getExecuteParam().getPageable();
        // Paging info is required only here; executeQuery ignores it.
        Validate.notNull(pageable, "未找到分页信息，请检查参数");
        SessionFactory sessionFactory = getSessionFactory(executeContext);
        try (Connection conn = Objects.requireNonNull(ObjectUtils.defaultIfNull(SessionFactoryUtils.getDataSource(sessionFactory), primaryDataSource)).getConnection()) {
            // Both queries share one connection: the row query runs first, then the count query
            // with its own SQL and parameter list.
            List<JSONObject> resultList = executeQuery(conn, executeContext.getExecuteSql(), executeContext.getExecuteSqlParameters());
            List<JSONObject> countResult = executeQuery(conn, executeContext.getExecuteCountSql(), executeContext.getExecuteCountSqlParameters());
            long count = getCount(countResult);
            // PageImpl does not slice the list, so the content is exactly what the row SQL
            // returned; e.g. page 2, size 10 and count 35 give 4 total pages.
            return new PageImpl<>(resultList, PageRequest.of(pageable.getPage(), pageable.getSize()), count);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(String.format("执行sql出错：%s", e.getMessage()));
        }
    }

    /**
     * Uses the first key that the first row's key set yields, converted to long, e.g. a single-row
     * result {"total": 35} gives 35; no rows or a row with no columns gives 0.
     */
    private long getCount(List<JSONObject> countResult) {
        if (CollectionUtils.isEmpty(countResult)) {
            return 0L;
        }
        JSONObject jsonObject = countResult.get(0);
        // 取第一列的值作为总数
        for (String key : jsonObject.keySet()) {
            return jsonObject.getLongValue(key);
        }
        return 0L;
    }

    /**
     * Executes one prepared statement; the statement and its result set are closed before
     * returning, so the list holds no open JDBC resources.
     */
    private List<JSONObject> executeQuery(Connection conn, String sql, List<Object> parameters) throws SQLException {
        LOGGER.info("executeSql:{}", sql);
        LOGGER.info("parameters:{}", JsonUtils.obj2JsonString(parameters));
        try (PreparedStatement preparedStatement = conn.prepareStatement(sql)) {
            setStatementParameters(preparedStatement, parameters);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                return getResultList(resultSet);
            }
        }
    }

    /**
     * Columns are read from index 1 by label, so an alias wins over a column name; two columns
     * with the same label leave one key holding the later value, and an empty result gives an
     * empty list.
     */
    private List<JSONObject> getResultList(ResultSet resultSet) throws SQLException {
        List<JSONObject> list = new ArrayList<>();
        while (resultSet.next()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            JSONObject jsonObject = new JSONObject();
            for (int i = 1; i <= columnCount; i++) {
                jsonObject.put(metaData.getColumnLabel(i), resultSet.getObject(i));
            }
            list.add(jsonObject);
        }
        return list;
    }

    /**
     * The order of precedence is the caller's session first, then the default entity manager when
     * the view has no data source, then the dynamic manager by data source code.
     */
    private SessionFactory getSessionFactory(ExecuteContextModel executeContext) {
        if (executeContext.getSession() != null) {
            Session session = executeContext.getSession();
            return session.getSessionFactory();
        }
        if (executeContext.getDataSource() == null) {
            Session session = (Session) entityManager.getDelegate();
            return session.getSessionFactory();
        }
        SessionFactory sessionFactory = dataSourceManager.getCurrentSessionFactory(executeContext.getDataSource().getCode());
        if(sessionFactory==null){
            // An unknown data source code fails with NullPointerException naming that code.
            throw new NullPointerException(String.format("未找到数据源：%s", executeContext.getDataSource().getCode()));
        }
        return sessionFactory;
    }

    /**
     * Binds parameters by 1-based position in list order, e.g. the list [5L, "a"] gives setLong(1,
     * 5) and setString(2, "a"), provided ClassTypeNameEnum recognises those class names; nulls and
     * unrecognised classes go through setObject.
     */
    private void setStatementParameters(PreparedStatement preparedStatement, List<Object> parameters) throws SQLException {
        if (CollectionUtils.isEmpty(parameters)) {
            return;
        }
        for (int i = 0; i < parameters.size(); i++) {
            int index = i + 1;
            Object value = parameters.get(i);
            if (value == null) {
                preparedStatement.setObject(index, value);
                continue;
            }
            String className = value.getClass().getName();
            ClassTypeNameEnum classTypeName = ClassTypeNameEnum.valueOfClassName(className);
            if (classTypeName == null) {
                preparedStatement.setObject(index, value);
                continue;
            }
            switch (classTypeName) {
                case STRING:
                    preparedStatement.setString(index, value.toString());
                    break;
                case INT:
                case INTEGER:
                    // These casts depend on the value's runtime class matching the enum case it
                    // was matched to by class name.
                    preparedStatement.setInt(index, (Integer) value);
                    break;
                case DOUBLE:
                case DOUBLE_PACK:
                    preparedStatement.setDouble(index, (Double) value);
                    break;
                case FLOAT:
                case FLOAT_PACK:
                    preparedStatement.setFloat(index, (Float) value);
                    break;
                case LONG:
                case LONG_PACK:
                    preparedStatement.setLong(index, (Long) value);
                    break;
                case SHORT:
                case SHORT_PACK:
                    preparedStatement.setShort(index, (Short) value);
                    break;
                case BYTE:
                case BYTE_PACK:
                    preparedStatement.setByte(index, (Byte) value);
                    break;
                case BOOLEAN:
                case BOOLEAN_PACK:
                    preparedStatement.setBoolean(index, (Boolean) value);
                    break;
                // A character is bound as a one-character string.
                case CHAR:
                case CHAR_PACK:
                    preparedStatement.setString(index, value.toString());
                    break;
                case DATE:
                    // Converted to a Timestamp from the epoch milliseconds, so both the time of
                    // day and the milliseconds are kept.
                    Date date = (Date) value;
                    Timestamp timestamp = new Timestamp(date.getTime());
                    preparedStatement.setTimestamp(index, timestamp);
                    break;
                case BIG_DECIMAL:
                    // A BigDecimal is bound as its string form, so the driver converts it and no
                    // double rounding happens.
                    preparedStatement.setString(index, value.toString());
                    break;
                default:
                    preparedStatement.setObject(index, value);
                    break;
            }
        }
    }
}
