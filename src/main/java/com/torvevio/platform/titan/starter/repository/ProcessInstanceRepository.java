/*
 * Spring Data JPA repository for process instance records, keyed by the engine's process instance
 * id or by form number. It also inherits the methods of the custom fragment interface.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.repository.internal.ProcessInstanceRepositoryCustom;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("ProcessInstanceRepository")
public interface ProcessInstanceRepository
    extends JpaRepository<ProcessInstanceEntity, String>, JpaSpecificationExecutor<ProcessInstanceEntity>,
    ProcessInstanceRepositoryCustom {

  /**
   * Derived query on the processInstanceId property; it returns null when nothing matches and
   * throws if more than one row matches.
   */
  ProcessInstanceEntity findByProcessInstanceId(String processInstanceId);

  /**
   * The template is inner-fetch-joined and the latest node left-fetch-joined, so an instance
   * without a template is not found, while one without a latest node still returns with that field
   * null.
   */
  @Query("select pi from ProcessInstanceEntity pi " //
      + " inner join fetch pi.processTemplate pt " //
      + " left join fetch pi.latestNode piln " //
      + "where pi.processInstanceId = :processInstanceId"
  )
  ProcessInstanceEntity findDetailsByProcessInstanceId(
      @Param("processInstanceId") String processInstanceId);

  /**
   * Counts instances that have this form number under templates with this process key; a result
   * above zero means the pair is already in use.
   */
  @Query("select count(*) from ProcessInstanceEntity pi inner join pi.processTemplate pt "
      + " where pt.processKey = :processKey and pi.formNo = :formNo")
  long countByProcessKeyAndFormNo(@Param("processKey") String processKey,
      @Param("formNo") String formNo);

  /**
   * Derived query over formNo alone, so it can return instances from several templates.
   */
  Set<ProcessInstanceEntity> findByFormNo(@Param("formNo") String formNo);

  /**
   * Same filter as the count above but returns a single entity; if more than one instance matches,
   * Spring Data throws instead of choosing one.
   */
  @Query("select pi from ProcessInstanceEntity pi inner join pi.processTemplate pt "
      + " where pt.processKey = :processKey and pi.formNo = :formNo")
  ProcessInstanceEntity findByProcessKeyAndFromNo(@Param("processKey") String processKey,
      @Param("formNo") String formNo);
}
