/*
 * Repository for node operate permissions. It offers Spring Data CRUD and specifications, the
 * project-scoped paged search from ProcessTemplateNodePermissionRepositoryCustom, and a count by
 * operate code.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodePermissionEntity;
import com.torvevio.platform.titan.starter.repository.internal.ProcessTemplateNodePermissionRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 流程模版节点操作权限的Repository接口
 *
 */
@Repository("ProcessTemplateNodePermissionRepository")
public interface ProcessTemplateNodePermissionRepository extends JpaRepository<ProcessTemplateNodePermissionEntity, String>,
    JpaSpecificationExecutor<ProcessTemplateNodePermissionEntity>, ProcessTemplateNodePermissionRepositoryCustom {

  /**
   * Counts rows in every project: unlike the custom paged search, this query applies no
   * projectName filter.
   */
  @Query("select count(*) from ProcessTemplateNodePermissionEntity p where p.operateCode = :operateCode")
  long countByOperateCode(@Param("operateCode") String operateCode);
}
