package com.torvevio.platform.core.repository;

import com.torvevio.platform.core.entity.DynamicTaskSchedulerLogEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface DynamicTaskSchedulerLogRepository extends JpaRepository<DynamicTaskSchedulerLogEntity, String>, JpaSpecificationExecutor<DynamicTaskSchedulerLogEntity> {
}
