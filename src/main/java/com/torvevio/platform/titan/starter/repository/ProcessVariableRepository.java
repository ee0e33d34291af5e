/*
 * Repository for process variables grouped by a sourceId, with a bulk delete and a lookup by that
 * source.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessVariableEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 流程变量的Repository接口
 *
 */
@Repository("ProcessVariableRepository")
public interface ProcessVariableRepository
    extends JpaRepository<ProcessVariableEntity, String>, JpaSpecificationExecutor<ProcessVariableEntity> {

  /**
   * A bulk JPQL delete runs as one statement without loading the entities, so entity lifecycle
   * callbacks and cascades do not fire. It needs an active transaction.
   */
  @Modifying
  @Query("delete from ProcessVariableEntity pv where pv.sourceId = :sourceId")
  void deleteBySourceId(@Param("sourceId") String sourceId);

  /**
   * Derived query returning every variable of the source, or an empty set when there are none.
   */
  Set<ProcessVariableEntity> findBySourceId(String sourceId);
}
