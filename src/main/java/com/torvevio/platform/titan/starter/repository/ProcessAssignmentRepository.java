/*
 * Spring Data JPA repository for ProcessAssignmentEntity keyed by a String id, adding resourceId
 * queries to the inherited CRUD, paging and specification methods.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;

import java.util.Set;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 审批代理人的Repository接口
 *
 */
@Repository("ProcessAssignmentRepository")
public interface ProcessAssignmentRepository
    extends JpaRepository<ProcessAssignmentEntity, String>, JpaSpecificationExecutor<ProcessAssignmentEntity> {

  long countByResourceId(String resourceId);

  /**
   * Bulk JPQL delete that bypasses the persistence context, so already loaded entities stay in
   * memory; Spring Data requires a surrounding transaction.
   */
  @Modifying
  @Query("delete from ProcessAssignmentEntity pa where pa.resourceId = :resourceId")
  void deleteByResourceId(@Param("resourceId") String resourceId);

  Set<ProcessAssignmentEntity> findByResourceId(String resourceId);

  Set<ProcessAssignmentEntity> findByResourceId(String resourceId, Sort sort);

  /**
   * Returns null when no row matches and throws when more than one does.
   */
  ProcessAssignmentEntity findOneByResourceId(String resourceId);
}
