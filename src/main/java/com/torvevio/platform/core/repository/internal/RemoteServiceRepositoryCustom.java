package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.RemoteServiceEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Paged query of RemoteServiceEntity by the conditions its service collects.
 */
public interface RemoteServiceRepositoryCustom {

  /**
   * Pages the entities that match the given conditions; a missing or null condition is not applied.
   */
  Page<RemoteServiceEntity> findByConditions(Pageable pageable, Map<String, Object> conditions);
}
