/*
 * Lists regions filtered by the non-empty entries of the caller's map and ordered by regionCode.
 * Each parent is fetched in the same query. A null or empty map applies no filter and returns
 * every region.
 */
package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.service.local.entity.AdministrativeRegionEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * AdministrativeRegionRepositoryCustom 的实现（两个行政区域数据层共用）：
 * parentId、regionCode、longitude、latitude 等于匹配，regionName 模糊匹配
 */
public class AdministrativeRegionRepositoryCustomV1Impl implements AdministrativeRegionRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public List<AdministrativeRegionEntity> findByConditions(Map<String, Object> conditions) {
    // A null map becomes empty, so every condition below is skipped instead of failing on get.
    conditions = conditions == null ? new HashMap<>() : conditions;
    HqlConditions hql = new HqlConditions()
        .eq("ar.parent.id", "parentId", conditions.get("parentId"))
        .like("ar.regionName", "regionName", conditions.get("regionName"))
        .eq("ar.regionCode", "regionCode", conditions.get("regionCode"))
        .eq("ar.longitude", "longitude", conditions.get("longitude"))
        .eq("ar.latitude", "latitude", conditions.get("latitude"));
    // The left join keeps root regions, whose parent is null. parentId, longitude and latitude are
    // compared in whatever type the map holds.
    return hql.list(entityManager, "select ar from AdministrativeRegionV1Entity ar left join fetch ar.parent",
        " order by ar.regionCode");
  }
}
