/*
 * Declares the operations on log entries of dynamic scheduled task runs. Creation and update each
 * come in a plain and a form variant. Lookups are by log id or by owning scheduler, and a paged
 * search filters by task id, success flag and log time. Deletion is by log id or by scheduler id.
 */
package com.torvevio.platform.core.service;

import com.torvevio.platform.core.entity.DynamicTaskSchedulerLogEntity;
import java.util.Set;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 动态任务执行日志的服务
 */
public interface DynamicTaskSchedulerLogService {

  DynamicTaskSchedulerLogEntity create(DynamicTaskSchedulerLogEntity log);

  DynamicTaskSchedulerLogEntity createForm(DynamicTaskSchedulerLogEntity log);

  DynamicTaskSchedulerLogEntity update(DynamicTaskSchedulerLogEntity dynamicTaskSchedulerLogEntity);

  DynamicTaskSchedulerLogEntity updateForm(DynamicTaskSchedulerLogEntity dynamicTaskSchedulerLogEntity);

  Set<DynamicTaskSchedulerLogEntity> findDetailsByDynamicTaskScheduler(String dynamicTaskScheduler);

  DynamicTaskSchedulerLogEntity findDetailsById(String id);

  DynamicTaskSchedulerLogEntity findById(String id);

  /**
   * The log time filter is taken as a String, not a date type.
   */
  Page<DynamicTaskSchedulerLogEntity> findByConditions(Pageable pageable, String taskId, Boolean success, String logtime);

  void deleteById(String id);

  void deleteByDynamicTaskSchedulerId(String dynamicTaskSchedulerId);
}
