/*
 * Repository for the ProcessTemplateNodeMultiEntity settings attached to a template node, with one
 * lookup by the owning node's id.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeMultiEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 流程模版节点会签属性的Repository接口
 *
 */
@Repository("ProcessTemplateNodeMultiRepository")
public interface ProcessTemplateNodeMultiRepository
    extends JpaRepository<ProcessTemplateNodeMultiEntity, String>, JpaSpecificationExecutor<ProcessTemplateNodeMultiEntity> {

  /**
   * The return type is a single entity: no row gives null, and more than one row for the same node
   * makes Spring Data fail instead of picking one.
   */
  @Query("select m from ProcessTemplateNodeMultiEntity m inner join m.processTemplateNode n where n.id = :processTemplateNodeId")
  ProcessTemplateNodeMultiEntity findByProcessTemplateNodeId(@Param("processTemplateNodeId") String processTemplateNodeId);
}
