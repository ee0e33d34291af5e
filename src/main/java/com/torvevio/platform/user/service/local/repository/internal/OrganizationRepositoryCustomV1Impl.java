/*
 * Lists organizations, with each parent fetched in the same query. Results are filtered by
 * whichever of id, code, orgName and tstatus are non-empty, then sorted by sortIndex and, within
 * that, newest createTime first. A null map returns every organization.
 */
package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.service.local.entity.OrganizationEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * OrganizationRepositoryCustom 的实现：按 id、code（等于）、orgName（模糊）、tstatus（等于）查询组织机构
 */
public class OrganizationRepositoryCustomV1Impl implements OrganizationRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public List<OrganizationEntity> findAllByConditions(Map<String, Object> conditions) {
    conditions = conditions == null ? new HashMap<>() : conditions;
    HqlConditions hql = new HqlConditions()
        .eq("org.id", "id", conditions.get("id"))
        .eq("org.code", "code", conditions.get("code"))
        .like("org.orgName", "orgName", conditions.get("orgName"))
        .eq("org.tstatus", "tstatus", HqlConditions.toInteger(conditions.get("tstatus")));
    return hql.list(entityManager, "select org from OrganizationV1Entity org left join fetch org.parent",
        " order by org.sortIndex, org.createTime desc");
  }
}
