/*
 * Loads the nodes of a process template, either bare or with their related settings fetched in one
 * query. The lookups reach the template through the node's processTemplate join and match on its
 * entity id. The current-nodes query is the exception: it starts from a process instance and walks
 * its currentNodes collection. The detail queries use left join fetch, so nodes without an
 * assignment, listener, script, multi settings or permission still come back. They also use select
 * distinct to fold the duplicate rows that fetching related data produces.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 流程模版节点的Repository接口
 *
 */
@Repository("ProcessTemplateNodeRepository")
public interface ProcessTemplateNodeRepository
    extends JpaRepository<ProcessTemplateNodeEntity, String>, JpaSpecificationExecutor<ProcessTemplateNodeEntity> {

  /**
   * Returns all nodes of the template, cancelled or not. An id that matches nothing gives an empty
   * list.
   */
  @Query("select ptn from ProcessTemplateNodeEntity ptn inner join ptn.processTemplate pt where pt.id = :processTemplateId")
  List<ProcessTemplateNodeEntity> findByProcessTemplateId(@Param("processTemplateId") String processTemplateId);

  /**
   * Also filters on cancelFlag, so the caller picks cancelled or active nodes. The flag is a
   * primitive boolean and can never be null.
   */
  @Query("select ptn from ProcessTemplateNodeEntity ptn inner join ptn.processTemplate pt "
      + " where pt.id = :processTemplateId and ptn.cancelFlag = :cancelFlag")
  List<ProcessTemplateNodeEntity> findByProcessTemplateIdAndCancelFlag(
      @Param("processTemplateId") String processTemplateId, @Param("cancelFlag") boolean cancelFlag);

  /**
   * processNodeId is the node's id inside the process definition, not the entity id. One result is
   * expected, so two nodes with the same processNodeId in one template make the call fail.
   */
  @Query("select ptn from ProcessTemplateNodeEntity ptn inner join ptn.processTemplate pt "
      + " where pt.id = :processTemplateId and ptn.processNodeId = :processNodeId")
  ProcessTemplateNodeEntity findByProcessTemplateIdAndProcessNodeId(
      @Param("processTemplateId") String processTemplateId, @Param("processNodeId") String processNodeId);

  /**
   * 节点及其审批人配置、会签属性、操作权限
   */
  @Query("select distinct ptn from ProcessTemplateNodeEntity ptn inner join ptn.processTemplate pt "
      + " left join fetch ptn.assignment ptna left join fetch ptna.processListener left join fetch ptna.script "
      + " left join fetch ptn.processTemplateNodeMulti left join fetch ptn.processTemplateNodePermission "
      + " where pt.id = :processTemplateId")
  Set<ProcessTemplateNodeEntity> findDetailsByProcessTemplateId(@Param("processTemplateId") String processTemplateId);

  /**
   * Uses the same fetch plan as findDetailsByProcessTemplateId, narrowed to one processNodeId.
   * distinct collapses the fetched join rows into one entity so the single-result return holds,
   * and null comes back when the node is absent.
   */
  @Query("select distinct ptn from ProcessTemplateNodeEntity ptn inner join ptn.processTemplate pt "
      + " left join fetch ptn.assignment ptna left join fetch ptna.processListener left join fetch ptna.script "
      + " left join fetch ptn.processTemplateNodeMulti left join fetch ptn.processTemplateNodePermission "
      + " where pt.id = :processTemplateId and ptn.processNodeId = :processNodeId")
  ProcessTemplateNodeEntity findDetailsByProcessTemplateIdAndProcessNodeId(
      @Param("processTemplateId") String processTemplateId, @Param("processNodeId") String processNodeId);

  /**
   * 流程实例当前所在的节点
   */
  @Query("select distinct ptn from ProcessInstanceEntity pi inner join pi.currentNodes ptn "
      + " left join fetch ptn.processTemplateNodePermission where pi.processInstanceId = :processInstanceId")
  Set<ProcessTemplateNodeEntity> findCurrentNodesByProcessInstanceId(@Param("processInstanceId") String processInstanceId);
}
