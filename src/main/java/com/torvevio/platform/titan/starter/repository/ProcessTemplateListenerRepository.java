/*
 * Spring Data JPA repository for listener bindings on process templates. These bindings give the
 * listener, script, target element and variables that run for a given event.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateListenerEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("ProcessTemplateListenerRepository")
public interface ProcessTemplateListenerRepository extends JpaRepository<ProcessTemplateListenerEntity, String>,
    JpaSpecificationExecutor<ProcessTemplateListenerEntity> {

  /**
   * Plain inner join on the template, so the listener and script associations stay unloaded until
   * accessed.
   */
  @Query(
      "select ptl from ProcessTemplateListenerEntity ptl inner join ptl.processTemplate pt where pt.id = :processTemplateId ")
  List<ProcessTemplateListenerEntity> findByProcessTemplateId(
      @Param("processTemplateId") String processTemplateId);

  /**
   * Left fetch joins load the listener and script in the same query, and bindings lacking either
   * are still returned with that field null.
   */
  @Query("select ptl from ProcessTemplateListenerEntity ptl inner join ptl.processTemplate pt "
      + " left join fetch ptl.processListener ptlpl left join fetch ptl.script ptls where pt.id = :processTemplateId ")
  Set<ProcessTemplateListenerEntity> findDetailsByProcessTemplateId(
      @Param("processTemplateId") String processTemplateId);

  /**
   * Used per engine event: the template is matched by its deployed process definition id, and
   * targetId by the current activity id. Filtering on ptlpl.listenerEvent drops bindings with no
   * listener, because a null event never equals the parameter. Results are ordered by creation
   * time so listeners run in setup order.
   */
  @Query("select ptl from ProcessTemplateListenerEntity ptl inner join ptl.processTemplate pt "
      + " left join fetch ptl.processListener ptlpl left join fetch ptl.script ptls where pt.processDefinitionId = :processDefinitionId and ptl.targetId = :targetId and ptlpl.listenerEvent = :event " //
      + " order by ptl.createTime asc")
  List<ProcessTemplateListenerEntity> findDetailsByProcessDefinitionIdAndTargetIdAndEvent(
      @Param("processDefinitionId") String processDefinitionId,
      @Param("targetId") String targetId, @Param("event") String event);
}
