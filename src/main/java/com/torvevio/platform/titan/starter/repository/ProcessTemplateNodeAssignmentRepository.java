/*
 * Spring Data JPA repository for the assignment settings of process template nodes, found either
 * by template node id or by deployed process definition and model node id.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeAssignmentEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("ProcessTemplateNodeAssignmentRepository")
public interface ProcessTemplateNodeAssignmentRepository
    extends JpaRepository<ProcessTemplateNodeAssignmentEntity, String>,
    JpaSpecificationExecutor<ProcessTemplateNodeAssignmentEntity> {
  /**
   * Matches on the template node's primary key and returns one assignment, or null if there is
   * none; the listener and script associations are not fetched here.
   */
  @Query("select ptna from ProcessTemplateNodeAssignmentEntity ptna " //
      + "inner join ptna.processTemplateNode ptn " //
      + "where ptn.id = :processTemplateNodeId ")
  ProcessTemplateNodeAssignmentEntity findByProcessTemplateNodeId(
      @Param("processTemplateNodeId") String processTemplateNodeId);


  /**
   * Joins node to template so one deployed definition plus a model node id picks one assignment,
   * with its listener and script loaded in the same query (either may be null). If several rows
   * match, Spring Data throws instead of choosing one.
   */
  @Query("select ptna from ProcessTemplateNodeAssignmentEntity ptna " //
      + "inner join ptna.processTemplateNode ptn " //
      + "inner join ptn.processTemplate pt " //
      + "left join fetch ptna.processListener pl " //
      + "left join fetch ptna.script s " //
      + "where pt.processDefinitionId = :processDefinitionId " //
      + "and ptn.processNodeId = :processNodeId ")
  ProcessTemplateNodeAssignmentEntity findDetailsByProcessDefinitionIdAndProcessNodeId(
      @Param("processDefinitionId") String processDefinitionId,
      @Param("processNodeId") String processNodeId);
}
