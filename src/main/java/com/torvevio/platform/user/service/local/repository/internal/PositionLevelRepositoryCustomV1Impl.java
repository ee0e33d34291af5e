/*
 * Pages position levels, newest first. Filters apply for a non-empty code (exact), name (contains)
 * and state (exact), through HqlConditions. A null map pages every level.
 */
package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.service.local.entity.PositionLevelEntity;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * PositionLevelRepositoryCustom 的实现：按 code（等于）、name（模糊）、state（等于）分页查询职位级别
 */
public class PositionLevelRepositoryCustomV1Impl implements PositionLevelRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<PositionLevelEntity> findByConditions(Pageable pageable, Map<String, Object> conditions) {
    conditions = conditions == null ? new HashMap<>() : conditions;
    HqlConditions hql = new HqlConditions()
        .eq("pl.code", "code", conditions.get("code"))
        .like("pl.name", "name", conditions.get("name"))
        .eq("pl.state", "state", HqlConditions.toInteger(conditions.get("state")));
    // The count query shares the filters but has no ordering, so its total covers every matching
    // level.
    return hql.page(entityManager, "select pl from PositionLevelV1Entity pl",
        "select count(pl) from PositionLevelV1Entity pl", " order by pl.createTime desc", pageable);
  }
}
