/*
 * Spring Data JPA repository for process instance attachments, whose two queries load each
 * attachment together with its process instance in the same select.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessInstanceAttachmentEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("ProcessInstanceAttachmentRepository")
public interface ProcessInstanceAttachmentRepository
    extends JpaRepository<ProcessInstanceAttachmentEntity, String>,
    JpaSpecificationExecutor<ProcessInstanceAttachmentEntity> {

  /**
   * The fetch join fills the processInstance association in this query, so it can be read later
   * without another load; attachments with no instance are excluded, and a missing id returns
   * null.
   */
  @Query("select pia from ProcessInstanceAttachmentEntity pia " //
      + " inner join fetch pia.processInstance pi " //
      + "where pia.id = :id "
  )
  ProcessInstanceAttachmentEntity findDetailById(@Param("id") String id);
  
  /**
   * Filters on the engine's process instance id stored on the linked instance, not on the
   * attachment's own primary key, and returns every attachment of that instance.
   */
  @Query("select pia from ProcessInstanceAttachmentEntity pia " //
      + " inner join fetch pia.processInstance pi " //
      + "where pi.processInstanceId = :processInstanceId "
  )
  Set<ProcessInstanceAttachmentEntity> findDetailsByProcessInstanceId(@Param("processInstanceId") String processInstanceId);
}
