package com.torvevio.platform.task.vo;

/**
 * The platform services' name for the nebula task's {@link com.torvevio.nebula.task.vo.DynamicTaskSchedulerLogVo}: one class serves both.
 */
public class DynamicTaskSchedulerLogVo extends com.torvevio.nebula.task.vo.DynamicTaskSchedulerLogVo {
}
