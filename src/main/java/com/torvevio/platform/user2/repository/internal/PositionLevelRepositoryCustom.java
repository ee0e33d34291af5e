/*
 * Declares one paged lookup of position level entities, filtered by a string-keyed condition map,
 * and registers it as a bean under an explicit name.
 */
package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.user2.entity.PositionLevelEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository(value = "PositionLevelRepositoryCustom")
public interface PositionLevelRepositoryCustom {
    Page<PositionLevelEntity> findByConditions(Pageable pageable, Map<String, Object> condition);
}
