/*
 * Data access for dynamic template drafts with string ids, mixing derived queries, JPQL,
 * specification queries and a custom fragment.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.DynamicTemplateDraftEntity;
import com.torvevio.platform.kuiper.starter.repository.dynamic.DynamicTemplateDraftRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 动态模板草稿的数据层
 */
@Repository("DynamicTemplateDraftRepository")
public interface DynamicTemplateDraftRepository extends JpaRepository<DynamicTemplateDraftEntity, String>, JpaSpecificationExecutor<DynamicTemplateDraftEntity>, DynamicTemplateDraftRepositoryCustom {

  /**
   * Returns null when no draft has the code, and throws if more than one does.
   */
  DynamicTemplateDraftEntity findByCode(String code);

  DynamicTemplateDraftEntity findByTableName(String tableName);

  /**
   * A plain select by id with no fetch joins, returning null rather than an Optional when the
   * draft is absent.
   */
  @Query("from DynamicTemplateDraftEntity d where d.id = :id")
  DynamicTemplateDraftEntity findDetailsById(@Param("id") String id);

  /**
   * A null id counts every draft with the code. A given id leaves that draft out, so a result of 0
   * means the code is free for it.
   */
  @Query("select count(d) from DynamicTemplateDraftEntity d where d.code = :code and (:id is null or d.id <> :id)")
  Long countByCodeWithoutId(@Param("id") String id, @Param("code") String code);

  @Query("select count(d) from DynamicTemplateDraftEntity d where d.tableName = :tableName and (:id is null or d.id <> :id)")
  Long countByTableNameWithoutId(@Param("id") String id, @Param("tableName") String tableName);
}
