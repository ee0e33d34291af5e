/*
 * Repository for process templates, which are versioned under a shared processKey. Flags mark the
 * latest version and the latest deployed version. Besides derived and JPQL lookups, it mixes in
 * ProcessTemplateRepositoryCustom and offers a native update that moves every version of a key to
 * another group.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.repository.internal.ProcessTemplateRepositoryCustom;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 流程模版的Repository接口
 *
 */
@Repository("ProcessTemplateRepository")
public interface ProcessTemplateRepository extends JpaRepository<ProcessTemplateEntity, String>,
    JpaSpecificationExecutor<ProcessTemplateEntity>, ProcessTemplateRepositoryCustom {

  /**
   * Counts all versions stored under this processKey.
   */
  @Query("select count(*) from ProcessTemplateEntity pt where pt.processKey = :processKey")
  Long countByProcessKey(@Param("processKey") String processKey);

  /**
   * Excludes the given id, so the record being edited is not counted against its own key.
   */
  @Query("select count(*) from ProcessTemplateEntity pt where pt.processKey = :processKey and pt.id <> :id")
  Long countByProcessKeyExcludeId(@Param("processKey") String processKey, @Param("id") String id);

  /**
   * Derived from the method name. The order of the versions comes entirely from the Sort argument.
   */
  List<ProcessTemplateEntity> findByProcessKey(String processKey, Sort sort);

  /**
   * Fetches the group in the same query. The left join keeps templates that have no group.
   */
  @Query("select pt from ProcessTemplateEntity pt left join fetch pt.processGroup where pt.id = :id")
  ProcessTemplateEntity findDetailsById(@Param("id") String id);

  /**
   * Resolves the template a process instance was started from, matched by the engine's
   * processInstanceId rather than the entity id.
   */
  @Query("select pt from ProcessInstanceEntity pi inner join pi.processTemplate pt where pi.processInstanceId = :processInstanceId")
  ProcessTemplateEntity findDetailsByProcessInstanceId(@Param("processInstanceId") String processInstanceId);

  /**
   * 流程key下最新发布的版本
   */
  @Query("select pt from ProcessTemplateEntity pt where pt.processKey = :processKey and pt.isLastDeployedVersion = true")
  ProcessTemplateEntity findLastDeployVersionByProcessKey(@Param("processKey") String processKey);

  /**
   * 流程key下的最新版本
   */
  @Query("select pt from ProcessTemplateEntity pt where pt.processKey = :processKey and pt.isLastVersion = true")
  ProcessTemplateEntity findLastVersionByProcessKey(@Param("processKey") String processKey);

  @Modifying
  @Query(value = "update engine_process_template set process_group = :groupId where process_key = :processKey", nativeQuery = true)
  void updateGroupByProcessKey(@Param("processKey") String processKey, @Param("groupId") String groupId);
}
