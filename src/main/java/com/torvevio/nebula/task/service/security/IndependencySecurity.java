/*
 * Hook run for tasks that must execute singly, checked by task code, app code and application
 * name.
 */
package com.torvevio.nebula.task.service.security;

import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;

/**
 * 对于需要单一化的定时任务需要此接口
 * <p>
 * description：对于需要单一化的定时任务需要触发此接口，以便系统对应单一化的定时任务进行判定，
 * 
 *
 */
public interface IndependencySecurity {

  void independency(String taskCode, String appCode, String applicationName);

  /**
   * The default drops currentTask and delegates to the three-argument form; override it when the
   * task object is needed.
   */
  default void independency(DynamicTaskSchedulerVo currentTask, String taskCode, String appCode, String applicationName) {
    independency(taskCode, appCode, applicationName);
  }

}
