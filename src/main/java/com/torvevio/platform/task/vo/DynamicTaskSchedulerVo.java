package com.torvevio.platform.task.vo;

/**
 * The platform services' name for the nebula task's {@link com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo}: one class serves both.
 */
public class DynamicTaskSchedulerVo extends com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo {
}
