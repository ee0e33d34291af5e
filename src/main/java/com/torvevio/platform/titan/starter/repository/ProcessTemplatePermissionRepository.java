/*
 * Repository for the permission entries of a process template, adding one query that collects them
 * per template.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessTemplatePermissionEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 流程模版权限的Repository接口
 *
 */
@Repository("ProcessTemplatePermissionRepository")
public interface ProcessTemplatePermissionRepository
    extends JpaRepository<ProcessTemplatePermissionEntity, String>, JpaSpecificationExecutor<ProcessTemplatePermissionEntity> {

  /**
   * Matches the template's entity id through an inner join. The Set result holds no duplicate
   * entities, and an unknown id gives an empty set.
   */
  @Query("select p from ProcessTemplatePermissionEntity p inner join p.processTemplate pt where pt.id = :processTemplateId")
  Set<ProcessTemplatePermissionEntity> findByProcessTemplateId(@Param("processTemplateId") String processTemplateId);
}
