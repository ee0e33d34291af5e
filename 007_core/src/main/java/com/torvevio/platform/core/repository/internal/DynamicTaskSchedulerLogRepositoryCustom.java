package com.torvevio.platform.core.repository.internal;

public interface DynamicTaskSchedulerLogRepositoryCustom {
}
