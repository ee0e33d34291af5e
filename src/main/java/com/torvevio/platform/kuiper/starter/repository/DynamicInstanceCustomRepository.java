/*
 * Declares native-SQL lookups over tables whose names are passed in at run time, each returning
 * rows as a fastjson array. It also declares two raw methods that format their arguments into the
 * SQL text, one to run an update and one to return plain result rows.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * @Description: 动态实例接口
 */
@Repository("DynamicInstanceCustomRepository")
public interface DynamicInstanceCustomRepository {
    JSONArray execute(String sql);

    /**
     * Returns the ids of target rows that a column of the parent row, the one with the given id,
     * points to.
     */
    JSONArray findManyToOne(String parentTableName, String targetTableName, String parentPropertyDbName,
                            String parentId);

    JSONArray findManyToMany(String parentTableName, String targetTableName, String parentId);

    JSONArray findProperties(Set<TemplatePropertyEntity> properties, String mainTableName,
                             String formInstanceId);

    JSONArray findProperties(Set<TemplatePropertyEntity> properties, String targetTableName, String parentTableName,
                             String parentId, String targetPropertyDesc);

    void executeNativeSQL(String sql, Object... args);

    List<?> executeQuerySql(String sql, Object... args);
}
