/*
 * Runs a paged JPQL search over roles. One where clause is built from the optional filters and
 * shared by a list query, newest createDate first, and a count query. The same parameters are
 * bound to both queries, so the page and its total always agree.
 */
package com.torvevio.platform.rbac.server.starter.repository.internal;

import com.torvevio.platform.rbac.server.starter.entity.RoleEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * RoleRepositoryCustom 的实现：roleCode、tstatus、roleType 等于匹配，roleName 模糊匹配
 */
public class RoleRepositoryCustomV1Impl implements RoleRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  @SuppressWarnings("unchecked")
  public Page<RoleEntity> findByConditions(Map<String, Object> conditions, Pageable pageable) {
    // Null conditions act as an empty map, which returns all roles.
    conditions = conditions == null ? new HashMap<>() : conditions;
    StringBuilder where = new StringBuilder(" where 1=1 ");
    Map<String, Object> params = new HashMap<>();
    Object roleCode = conditions.get("roleCode");
    if (roleCode != null && StringUtils.isNotBlank(roleCode.toString())) {
      where.append(" and r.roleCode = :roleCode");
      params.put("roleCode", roleCode.toString());
    }
    Object roleName = conditions.get("roleName");
    if (roleName != null && StringUtils.isNotBlank(roleName.toString())) {
      where.append(" and r.roleName like :roleName");
      params.put("roleName", "%" + roleName + "%");
    }
    // Each key here is used as both the entity field name and the parameter name.
    for (String key : new String[] {"tstatus", "roleType"}) {
      Object value = conditions.get(key);
      if (value != null && StringUtils.isNotBlank(value.toString())) {
        where.append(" and r.").append(key).append(" = :").append(key);
        // The text is trimmed and parsed, so "1 " becomes 1. A non-numeric value throws
        // NumberFormatException before any query runs.
        params.put(key, Integer.valueOf(value.toString().trim()));
      }
    }
    Query query = entityManager.createQuery("select r from RoleV1Entity r" + where + " order by r.createDate desc");
    Query count = entityManager.createQuery("select count(r) from RoleV1Entity r" + where);
    params.forEach((k, v) -> {
      query.setParameter(k, v);
      count.setParameter(k, v);
    });
    // For example, page 3 of size 10 starts at row 30.
    query.setFirstResult((int) pageable.getOffset());
    query.setMaxResults(pageable.getPageSize());
    List<RoleEntity> content = query.getResultList();
    return new PageImpl<>(content, pageable, ((Number) count.getSingleResult()).longValue());
  }
}
