/*
 * Spring Data repository for DynamicTaskSchedulerEntity keyed by string id. Most lookups are
 * scoped by application name and filter on tstatus, workingStatus, invoke type or task code. Two
 * bulk updates set a fixed tstatus or workingStatus for a batch of task codes in one application.
 */
package com.torvevio.platform.core.repository;

import com.torvevio.platform.core.entity.DynamicTaskSchedulerEntity;
import com.torvevio.platform.core.repository.internal.DynamicTaskSchedulerRepositoryCustom;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("DynamicTaskSchedulerRepository")
public interface DynamicTaskSchedulerRepository extends JpaRepository<DynamicTaskSchedulerEntity, String>, JpaSpecificationExecutor<DynamicTaskSchedulerEntity>, DynamicTaskSchedulerRepositoryCustom {

  /**
   * Derived single-result query: it returns null when no task has the code and throws when several
   * match, for example the same code in two applications.
   */
  DynamicTaskSchedulerEntity findByTaskCode(String taskCode);

  DynamicTaskSchedulerEntity findByTaskCodeAndApplicationName(String taskCode, String applicationName);

  /**
   * workingStatus is matched with IN, so passing {1, 2} returns tasks with either value.
   */
  @Query("select t from DynamicTaskSchedulerEntity t where t.tstatus = :tstatus and t.workingStatus in (:workingStatus) and t.applicationName = :applicationName")
  Set<DynamicTaskSchedulerEntity> findByTstatusAndWorkingStatusAndApplicationName(@Param("tstatus") int tstatus, @Param("workingStatus") int[] workingStatus, @Param("applicationName") String applicationName);

  @Query("select t from DynamicTaskSchedulerEntity t where t.workingStatus in (:workingStatus) and t.applicationName = :applicationName")
  Set<DynamicTaskSchedulerEntity> findByWorkingStatusAndApplicationName(@Param("workingStatus") int[] workingStatus, @Param("applicationName") String applicationName);

  Set<DynamicTaskSchedulerEntity> findByTstatusAndApplicationName(int tstatus, String applicationName);

  Set<DynamicTaskSchedulerEntity> findByInvokeTypeAndApplicationName(int invokeType, String applicationName);

  Set<DynamicTaskSchedulerEntity> findByProjectName(String projectName);

  /**
   * Only null and the empty string count as blank; a project name made of spaces is not matched.
   */
  @Query("select t from DynamicTaskSchedulerEntity t where t.projectName is null or t.projectName = ''")
  Set<DynamicTaskSchedulerEntity> findByBlankProjectName();

  /**
   * Bulk update that writes tstatus = 0 directly in the database; entities already loaded keep
   * their old value until reloaded.
   */
  @Transactional
  @Modifying
  @Query("update DynamicTaskSchedulerEntity t set t.tstatus = 0 where t.taskCode in (:taskCodes) and t.applicationName = :applicationName")
  void updateInvalidByTaskCode(@Param("taskCodes") String[] taskCodes, @Param("applicationName") String applicationName);

  @Transactional
  @Modifying
  @Query("update DynamicTaskSchedulerEntity t set t.workingStatus = 2 where t.taskCode in (:taskCodes) and t.applicationName = :applicationName")
  void updateRunningByTaskCode(@Param("taskCodes") String[] taskCodes, @Param("applicationName") String applicationName);
}
