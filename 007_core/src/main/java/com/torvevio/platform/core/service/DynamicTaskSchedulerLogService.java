package com.torvevio.platform.core.service;

public interface DynamicTaskSchedulerLogService {
}
