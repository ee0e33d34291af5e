/*
 * Spring Data JPA repository for messages left on a process instance. Besides the inherited CRUD
 * and specification queries, it adds one lookup keyed by the engine's process instance id.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessInstanceMsgEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 流程实例留言的Repository接口
 *
 */
@Repository("ProcessInstanceMsgRepository")
public interface ProcessInstanceMsgRepository
    extends JpaRepository<ProcessInstanceMsgEntity, String>, JpaSpecificationExecutor<ProcessInstanceMsgEntity> {

  /**
   * Joins through the message's instance and matches its processInstanceId field, not the entity
   * id. Messages come back oldest first.
   */
  @Query("select m from ProcessInstanceMsgEntity m inner join m.processInstance pi "
      + " where pi.processInstanceId = :processInstanceId order by m.createTime asc")
  List<ProcessInstanceMsgEntity> findByProcessInstanceId(@Param("processInstanceId") String processInstanceId);
}
