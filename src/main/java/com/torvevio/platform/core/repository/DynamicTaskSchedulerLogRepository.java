/*
 * Spring Data repository for DynamicTaskSchedulerLogEntity keyed by string id. It reads a single
 * log together with its task, reads all logs of one task, and deletes all logs of a task in bulk.
 */
package com.torvevio.platform.core.repository;

import com.torvevio.platform.core.entity.DynamicTaskSchedulerLogEntity;
import com.torvevio.platform.core.repository.internal.DynamicTaskSchedulerLogRepositoryCustom;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("DynamicTaskSchedulerLogRepository")
public interface DynamicTaskSchedulerLogRepository extends JpaRepository<DynamicTaskSchedulerLogEntity, String>, JpaSpecificationExecutor<DynamicTaskSchedulerLogEntity>, DynamicTaskSchedulerLogRepositoryCustom {

  /**
   * The fetch join loads the task with the log, so the task can be read after the persistence
   * context closes.
   */
  @Query("select distinct l from DynamicTaskSchedulerLogEntity l left join fetch l.dynamicTaskScheduler where l.id = :id")
  DynamicTaskSchedulerLogEntity findDetailsById(@Param("id") String id);

  @Query("select l from DynamicTaskSchedulerLogEntity l where l.dynamicTaskScheduler.id = :taskId order by l.startTime desc")
  Set<DynamicTaskSchedulerLogEntity> findDetailsByDynamicTaskScheduler(@Param("taskId") String taskId);

  /**
   * A bulk JPQL delete: it skips entity callbacks and cascades, and log entities already loaded
   * stay in the persistence context.
   */
  @Transactional
  @Modifying
  @Query("delete from DynamicTaskSchedulerLogEntity l where l.dynamicTaskScheduler.id = :taskId")
  void deleteByDynamicTaskSchedulerId(@Param("taskId") String taskId);
}
