package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.DynamicTaskSchedulerLogEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Paged query of the run logs of one dynamic task.
 */
public interface DynamicTaskSchedulerLogRepositoryCustom {

  /**
   * Pages the logs of the task given under "taskId", optionally narrowed by "success" and "logtime".
   */
  Page<DynamicTaskSchedulerLogEntity> queryPage(Pageable pageable, Map<String, Object> conditions);
}
