/*
 * Spring Data repository for dynamic scheduled tasks, with every query scoped to one application
 * name and app code. JPQL finders select tasks by status, working status, invoke type, task code,
 * immediate-run flag or validity time. Native bulk updates rewrite working_status, t_status or
 * execute_now for a batch of task codes. JPQL uses the properties tstatus and workingStatus, while
 * native SQL uses the columns t_status and working_status, so a mapping change must be made in
 * both.
 */
package com.torvevio.nebula.task.local.repository;

import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerEntity;
import com.torvevio.nebula.task.local.repository.internal.DynamicTaskSchedulerRepositoryCustom;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The paged condition search comes from DynamicTaskSchedulerRepositoryCustom. The JPQL below
 * addresses the entity by the name NebulaDynamicTaskSchedulerEntity, not by its class name.
 */
@Repository("NebulaDynamicTaskSchedulerRepository")
public interface DynamicTaskSchedulerRepository extends JpaRepository<DynamicTaskSchedulerEntity, String>, JpaSpecificationExecutor<DynamicTaskSchedulerEntity>, DynamicTaskSchedulerRepositoryCustom {
    /**
     * Matches one tstatus exactly and any of the given working statuses. For example,
     * workingStatuses {0, 4} returns tasks in either state that have the requested tstatus.
     */
    @Query("from NebulaDynamicTaskSchedulerEntity dts "
            + "where dts.tstatus = :tstatus "
            + "AND dts.appCode = :appCode "
            + "AND dts.applicationName = :applicationName "
            + "AND dts.workingStatus in (:workingStatuses) "
            + "order by dts.taskCode "
    )
    public Set<DynamicTaskSchedulerEntity> findByTstatusAndWorkingStatusAndApplicationNameAndAppCode(@Param("tstatus") int tstatus, @Param("workingStatuses") int[] workingStatuses, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    public Set<DynamicTaskSchedulerEntity> findByInvokeTypeAndApplicationNameAndAppCode(@Param("invokeType") int invokeType, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    /**
     * Same as the status query above but without the working-status filter, so tasks in every
     * working status are returned.
     */
    @Query("from NebulaDynamicTaskSchedulerEntity dts "
            + "where dts.tstatus = :tstatus "
            + "AND dts.applicationName = :applicationName "
            + "AND dts.appCode = :appCode "
            + "order by dts.taskCode "
    )
    public Set<DynamicTaskSchedulerEntity> findByTstatusAndApplicationNameAndAppCode(@Param("tstatus") int tstatus, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    /**
     * Filters by the working-status list alone and ignores tstatus.
     */
    @Query("from NebulaDynamicTaskSchedulerEntity dts "
            + "where dts.applicationName = :applicationName "
            + "AND dts.appCode = :appCode "
            + "AND dts.workingStatus in (:workingStatuses) "
            + "order by dts.taskCode "
    )
    public Set<DynamicTaskSchedulerEntity> findByWorkingStatusAndApplicationNameAndAppCode(@Param("workingStatuses") int[] workingStatuses, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    /**
     * Task code plus both scope fields must identify at most one task. No match returns null, and
     * several matches make Spring Data throw.
     */
    @Query("from NebulaDynamicTaskSchedulerEntity dts "
            + "where dts.taskCode = :taskCode "
            + "AND dts.applicationName = :applicationName "
            + "AND  dts.appCode = :appCode "
    )
    public DynamicTaskSchedulerEntity findByTaskCodeAndApplicationNameAndAppCode(@Param("taskCode") String taskCode, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    /**
     * Batch form of the single-code lookup; codes without a row are simply absent from the result.
     */
    @Query("from NebulaDynamicTaskSchedulerEntity dts "
            + "where dts.taskCode in :taskCodes "
            + "AND dts.applicationName = :applicationName "
            + "AND  dts.appCode = :appCode "
    )
    public Set<DynamicTaskSchedulerEntity> findByTaskCodesAndApplicationNameAndAppCode(@Param("taskCodes") List<String> taskCodes, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    /**
     * Selects tasks flagged for immediate execution. The flag is written by the two execute_now
     * updates at the end of this interface.
     */
    @Query("from NebulaDynamicTaskSchedulerEntity dts "
            + "where dts.executeNow = true "
            + "AND dts.applicationName = :applicationName "
            + "AND  dts.appCode = :appCode "
    )
    public Set<DynamicTaskSchedulerEntity> findRightNowByApplicationNameAndAppCode(@Param("applicationName") String applicationName, @Param("appCode") String appCode);

    /**
     * Returns tasks whose validityTime is at or before the given date; passing the current time
     * yields those whose validity moment has been reached. Rows with a null validityTime never
     * satisfy the comparison.
     */
    @Query("from NebulaDynamicTaskSchedulerEntity dts "
            + "where dts.validityTime <= :validityTime "
            + "AND dts.applicationName = :applicationName "
            + "AND  dts.appCode = :appCode "
    )
    public Set<DynamicTaskSchedulerEntity> findByValidityTimeAndApplicationNameAndAppCode(@Param("validityTime") Date validityTime, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    /**
     * Bulk native updates bypass the persistence context, so entities already loaded keep their
     * old values until reloaded. This update writes working_status 3 with t_status 0, and the next
     * one differs only in writing t_status 1.
     */
    @Modifying
    @Query(value = "update engine_nebula_dynamic_task set working_status = 3 , t_status = 0 where application_name = :applicationName and app_code = :appCode and task_code in (:taskCodes)", nativeQuery = true)
    public void updateInvalidByTaskCodesAndApplicationNameAndAppCode(@Param("taskCodes") String[] taskCodes, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    @Modifying
    @Query(value = "update engine_nebula_dynamic_task set working_status = 3 , t_status = 1 where application_name = :applicationName and app_code = :appCode and task_code in (:taskCodes)", nativeQuery = true)
    public void updateEffectiveByTaskCodesAndApplicationNameAndAppCode(@Param("taskCodes") String[] taskCodes, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    /**
     * As with the other void status writers, codes that match no row are silently skipped, and the
     * caller gets no count of affected rows.
     */
    @Modifying
    @Query(value = "update engine_nebula_dynamic_task set working_status = 0 , t_status = 1 where application_name = :applicationName and app_code = :appCode and task_code in (:taskCodes)", nativeQuery = true)
    public void updateReadyRunningByTaskCodesAndApplicationNameAndAppCode(@Param("taskCodes") String[] taskCodes, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    @Modifying
    @Query(value = "update engine_nebula_dynamic_task set working_status = 1 , t_status = 1 where application_name = :applicationName and app_code = :appCode and task_code in (:taskCodes)", nativeQuery = true)
    public void updateReadyStopByTaskCodesAndApplicationNameAndAppCode(@Param("taskCodes") String[] taskCodes, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    /**
     * Changes only working_status and leaves t_status as it was, unlike the invalid, effective,
     * ready and running updates, which set both columns.
     */
    @Modifying
    @Query(value = "update engine_nebula_dynamic_task set working_status = 4 where application_name = :applicationName and app_code = :appCode and task_code in (:taskCodes)", nativeQuery = true)
    public void updateRestartByTaskCodesAndApplicationNameAndAppCode(@Param("taskCodes") String[] taskCodes, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    @Modifying
    @Query(value = "update engine_nebula_dynamic_task set working_status = 2 , t_status = 1 where application_name = :applicationName and app_code = :appCode and task_code in (:taskCodes)", nativeQuery = true)
    public void updateRunningByTaskCodesAndApplicationNameAndAppCode(@Param("taskCodes") String[] taskCodes, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    /**
     * Writes the same working_status as the invalid and effective updates but keeps t_status
     * unchanged.
     */
    @Modifying
    @Query(value = "update engine_nebula_dynamic_task set working_status = 3 where application_name = :applicationName and app_code = :appCode and task_code in (:taskCodes)", nativeQuery = true)
    public void updateStopedByTaskCodesAndApplicationNameAndAppCode(@Param("taskCodes") String[] taskCodes, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    /**
     * Clears execute_now, so these tasks stop appearing in
     * findRightNowByApplicationNameAndAppCode.
     */
    @Modifying
    @Query(value = "update engine_nebula_dynamic_task set execute_now = 0 where application_name = :applicationName and app_code = :appCode and task_code in (:taskCodes)", nativeQuery = true)
    public void updateNonRightNowByTaskCodesAndApplicationNameAndAppCode(@Param("taskCodes") String[] taskCodes, @Param("applicationName") String applicationName, @Param("appCode") String appCode);

    /**
     * Returns the update count, so the caller can see how many of the given codes were flagged; 0
     * means none matched.
     */
    @Modifying
    @Query(value = "update engine_nebula_dynamic_task set execute_now = 1 where application_name = :applicationName and app_code = :appCode and task_code in (:taskCodes)", nativeQuery = true)
    public int updateRightNowByTaskCodesAndApplicationNameAndAppCode(@Param("taskCodes") String[] taskCodes, @Param("applicationName") String applicationName, @Param("appCode") String appCode);
}
