package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.DynamicTaskSchedulerEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Paged query of DynamicTaskSchedulerEntity by the conditions its service collects.
 */
public interface DynamicTaskSchedulerRepositoryCustom {

  /**
   * Pages the entities that match the given conditions; a missing or null condition is not applied.
   */
  Page<DynamicTaskSchedulerEntity> queryPage(Pageable pageable, Map<String, Object> conditions);
}
