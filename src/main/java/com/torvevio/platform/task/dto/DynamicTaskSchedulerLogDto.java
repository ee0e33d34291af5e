package com.torvevio.platform.task.dto;

/**
 * The platform services' name for the nebula task's {@link com.torvevio.nebula.task.dto.DynamicTaskSchedulerLogDto}: one class serves both.
 */
public class DynamicTaskSchedulerLogDto extends com.torvevio.nebula.task.dto.DynamicTaskSchedulerLogDto {
}
