package com.torvevio.platform.task.dto;

/**
 * The platform services' name for the nebula task's {@link com.torvevio.nebula.task.dto.DynamicTaskSchedulerDto}: one class serves both.
 */
public class DynamicTaskSchedulerDto extends com.torvevio.nebula.task.dto.DynamicTaskSchedulerDto {
}
