package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.RemoteServiceAddressEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Paged query of RemoteServiceAddressEntity by the conditions its service collects.
 */
public interface RemoteServiceAddressRepositoryCustom {

  /**
   * Pages the entities that match the given conditions; a missing or null condition is not applied.
   */
  Page<RemoteServiceAddressEntity> findByConditions(Pageable pageable, Map<String, Object> conditions);
}
