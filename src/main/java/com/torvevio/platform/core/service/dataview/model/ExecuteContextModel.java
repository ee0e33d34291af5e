/*
 * A mutable holder for a single data view execution, filled in by callers and then extended step
 * by step while the query is built. Inputs such as the view, the data source, the fields, the
 * filters, the permission and the session arrive through setters. The SQL text starts null and
 * grows through appendExecuteSql. Its bind values go through addExecuteSqlParameter in the same
 * order as their placeholders. The count query and its parameters are kept apart from the main
 * query and are read and written only through their getter and setter.
 */
package com.torvevio.platform.core.service.dataview.model;

import com.torvevio.platform.core.common.enums.DataSourceTypeEnum;
import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.DataViewFilterEntity;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;
import com.torvevio.platform.core.repository.dataview.analysis.AbstractSqlAnalysis;
import com.torvevio.platform.core.repository.dataview.analysis.SQLPresetValueAnalysis;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

/**
 * The state of one data view execution: its inputs (view, data source, permission, parameters) and
 * the SQL with its parameters that the analysis builds up.
 */
public class ExecuteContextModel {

  private ApplicationContext applicationContext;

  private ExecuteParamModel executeParam;

  private DataViewEntity dataView;

  private DataAuthPreRuleEntity preRule;

  private DataSourceTypeEnum dataSourceType;

  private DataSourceEntity dataSource;

  private Set<DataViewFieldEntity> dataViewFields;

  private Set<DataViewFilterEntity> dataViewFilters;

  private Set<DataViewSystemEntity> systemFilters;

  private DataAuthEntity dataAuth;

  private AbstractSqlAnalysis sqlAnalysis;

  private SQLPresetValueAnalysis sqlPresetValueAnalysis;

  private String wrapperSqlAlias;

  private Session session;

  /**
   * Defaults to false until setAdmin is called.
   */
  private boolean admin;

  /**
   * Null until the first append or set; appendExecuteSql treats that null as an empty start.
   */
  private String executeSql;

  /**
   * Starts as an empty list, so addExecuteSqlParameter works without a prior setter call.
   */
  private List<Object> executeSqlParameters = new ArrayList<>();

  private String executeCountSql;

  /**
   * Also starts empty, but it has no add helper. Callers add through the list the getter returns,
   * which is the stored list itself, or replace it with the setter.
   */
  private List<Object> executeCountSqlParameters = new ArrayList<>();

  public ApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  public ExecuteParamModel getExecuteParam() {
    return executeParam;
  }

  public void setExecuteParam(ExecuteParamModel executeParam) {
    this.executeParam = executeParam;
  }

  public DataViewEntity getDataView() {
    return dataView;
  }

  public void setDataView(DataViewEntity dataView) {
    this.dataView = dataView;
  }

  public DataAuthPreRuleEntity getPreRule() {
    return preRule;
  }

  public void setPreRule(DataAuthPreRuleEntity preRule) {
    this.preRule = preRule;
  }

  public DataSourceTypeEnum getDataSourceType() {
    return dataSourceType;
  }

  public void setDataSourceType(DataSourceTypeEnum dataSourceType) {
    this.dataSourceType = dataSourceType;
  }

  public DataSourceEntity getDataSource() {
    return dataSource;
  }

  public void setDataSource(DataSourceEntity dataSource) {
    this.dataSource = dataSource;
  }

  public Set<DataViewFieldEntity> getDataViewFields() {
    return dataViewFields;
  }

  public void setDataViewFields(Set<DataViewFieldEntity> dataViewFields) {
    this.dataViewFields = dataViewFields;
  }

  public Set<DataViewFilterEntity> getDataViewFilters() {
    return dataViewFilters;
  }

  public void setDataViewFilters(Set<DataViewFilterEntity> dataViewFilters) {
    this.dataViewFilters = dataViewFilters;
  }

  public Set<DataViewSystemEntity> getSystemFilters() {
    return systemFilters;
  }

  public void setSystemFilters(Set<DataViewSystemEntity> systemFilters) {
    this.systemFilters = systemFilters;
  }

  public DataAuthEntity getDataAuth() {
    return dataAuth;
  }

  public void setDataAuth(DataAuthEntity dataAuth) {
    this.dataAuth = dataAuth;
  }

  public AbstractSqlAnalysis getSqlAnalysis() {
    return sqlAnalysis;
  }

  public void setSqlAnalysis(AbstractSqlAnalysis sqlAnalysis) {
    this.sqlAnalysis = sqlAnalysis;
  }

  public SQLPresetValueAnalysis getSqlPresetValueAnalysis() {
    return sqlPresetValueAnalysis;
  }

  public void setSqlPresetValueAnalysis(SQLPresetValueAnalysis sqlPresetValueAnalysis) {
    this.sqlPresetValueAnalysis = sqlPresetValueAnalysis;
  }

  public String getWrapperSqlAlias() {
    return wrapperSqlAlias;
  }

  public void setWrapperSqlAlias(String wrapperSqlAlias) {
    this.wrapperSqlAlias = wrapperSqlAlias;
  }

  public Session getSession() {
    return session;
  }

  public void setSession(Session session) {
    this.session = session;
  }

  public boolean isAdmin() {
    return admin;
  }

  public void setAdmin(boolean admin) {
    this.admin = admin;
  }

  public String getExecuteSql() {
    return executeSql;
  }

  public void setExecuteSql(String executeSql) {
    this.executeSql = executeSql;
  }

  /**
   * Returns the stored list itself, so any change a caller makes to it changes the parameters of
   * this context.
   */
  public List<Object> getExecuteSqlParameters() {
    return executeSqlParameters;
  }

  /**
   * Replaces the list that later addExecuteSqlParameter calls write into. Passing null would make
   * the next add throw a NullPointerException.
   */
  public void setExecuteSqlParameters(List<Object> executeSqlParameters) {
    this.executeSqlParameters = executeSqlParameters;
  }

  public String getExecuteCountSql() {
    return executeCountSql;
  }

  public void setExecuteCountSql(String executeCountSql) {
    this.executeCountSql = executeCountSql;
  }

  public List<Object> getExecuteCountSqlParameters() {
    return executeCountSqlParameters;
  }

  public void setExecuteCountSqlParameters(List<Object> executeCountSqlParameters) {
    this.executeCountSqlParameters = executeCountSqlParameters;
  }
  /**
   * Appends a piece to the SQL being built.
   */
  public void appendExecuteSql(String sql) {
    // Without the null check, Java string concatenation would put the text "null" in front of the
    // first piece. For example, appending "SELECT * FROM t" and then " WHERE a = ?" gives "SELECT
    // * FROM t WHERE a = ?".
    this.executeSql = this.executeSql == null ? sql : this.executeSql + sql;
  }

  /**
   * Adds the value for the next placeholder of the SQL being built.
   */
  public void addExecuteSqlParameter(Object value) {
    // Each placeholder appended to the SQL needs exactly one call here, made in the same order. A
    // null value is stored as its own element, because ArrayList accepts nulls.
    this.executeSqlParameters.add(value);
  }
}
