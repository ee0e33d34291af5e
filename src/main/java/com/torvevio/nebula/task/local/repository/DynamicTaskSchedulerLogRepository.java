package com.torvevio.nebula.task.local.repository;

import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerLogEntity;
import com.torvevio.nebula.task.local.repository.internal.DynamicTaskSchedulerLogRepositoryCustom;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * 任务执行日志信息表
 * </p>
 * 
 * @ClassName DynamicTaskSchedulerLogRepository
 */
@Repository("_DynamicTaskSchedulerLogEntityRepository")
public interface DynamicTaskSchedulerLogRepository
        extends JpaRepository<DynamicTaskSchedulerLogEntity, String>, JpaSpecificationExecutor<DynamicTaskSchedulerLogEntity>,
        DynamicTaskSchedulerLogRepositoryCustom {

    /**
     * 根据 动态任务 ID 查找所有对应的任务执行日志，并按照开始时间进行倒序排列
     * 
     * @param taskId 动态任务ID
     * @return 对应的日志
     */
    @Query("select distinct dynamicTaskSchedulerLogEntity from DynamicTaskSchedulerLogEntity dynamicTaskSchedulerLogEntity "
            + " left join fetch dynamicTaskSchedulerLogEntity.dynamicTaskScheduler dynamicTaskSchedulerLogEntity_dynamicTaskScheduler "
            + " where dynamicTaskSchedulerLogEntity_dynamicTaskScheduler.id = :taskId order by dynamicTaskSchedulerLogEntity.startTime desc")
    Set<DynamicTaskSchedulerLogEntity> findDetailsByDynamicTask(@Param("taskId") String taskId);

    /**
     * 根据 ID 查找对应的任务执行日志详情
     * 
     * @param id 任务执行日志ID
     * @return 对应的日志
     */
    @Query("select distinct dynamicTaskSchedulerLogEntity from DynamicTaskSchedulerLogEntity dynamicTaskSchedulerLogEntity "
            + " left join fetch dynamicTaskSchedulerLogEntity.dynamicTaskScheduler dynamicTaskSchedulerLogEntity_dynamicTaskScheduler " + " where dynamicTaskSchedulerLogEntity.id=:id ")
    public DynamicTaskSchedulerLogEntity findDetailsById(@Param("id") String id);

    /**
     * 根据任务ID，移除所有的历史日志信息
     * 
     * @param dynamicTaskId 动态任务ID
     */
    @Modifying
    @Query(value = "delete from engine_dynamic_task_log where dynamic_task = :dynamicTaskId", nativeQuery = true)
    public void deleteByDynamicTaskId(@Param("dynamicTaskId") String dynamicTaskId);
}
