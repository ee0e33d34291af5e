/*
 * Declares custom table operations: creating a table from a template, upgrading a table from an
 * old to a new template, checking a table name, and running native SQL statements or queries.
 */
package com.torvevio.platform.kuiper.starter.repository.table;

import com.torvevio.platform.kuiper.entity.TemplateEntity;

import java.util.List;

/**
 * 表操作仓库自定义
 */
public interface TableOperateRepositoryCustom {

  void createTable(TemplateEntity template);

  Boolean existTableName(String tableName);

  void upgradeTable(TemplateEntity oldTemplate, TemplateEntity newTemplate);

  void executeNativeSQL(String sql);

  List<?> executeQuerySql(String sql);
}
