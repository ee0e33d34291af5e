/*
 * Pages RemoteServiceEntity rows using the optional entries of a non-null conditions map, ordered
 * by code. The where clause is built once from the entries present and is shared by the list query
 * and an unpaged count query. PageImpl therefore receives a total for exactly the filter the page
 * used.
 */
package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.RemoteServiceEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * Paged condition query of RemoteServiceEntity.
 */
@Repository("RemoteServiceRepositoryImpl")
public class RemoteServiceRepositoryImpl implements RemoteServiceRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<RemoteServiceEntity> findByConditions(Pageable pageable, Map<String, Object> conditions) {
    StringBuilder where = new StringBuilder(" where 1 = 1");
    Map<String, Object> params = new HashMap<>();
    // The address filters navigate the remoteServiceAddress association in JPQL, which joins it as
    // an inner join, so a service with no address is left out whenever either filter is given.
    // Unlike the address repository, code and alias here match exactly, not as substrings.
    if (conditions.get("addressCode") != null) {
      where.append(" and e.remoteServiceAddress.code = :addressCode");
      params.put("addressCode", conditions.get("addressCode"));
    }
    if (conditions.get("addressAlias") != null) {
      where.append(" and e.remoteServiceAddress.alias = :addressAlias");
      params.put("addressAlias", conditions.get("addressAlias"));
    }
    if (conditions.get("requestMethod") != null) {
      where.append(" and e.requestMethod = :requestMethod");
      params.put("requestMethod", conditions.get("requestMethod"));
    }
    if (conditions.get("remoteServiceStatus") != null) {
      where.append(" and e.remoteServiceStatus = :remoteServiceStatus");
      params.put("remoteServiceStatus", conditions.get("remoteServiceStatus"));
    }
    if (conditions.get("projectName") != null) {
      where.append(" and e.projectName = :projectName");
      params.put("projectName", conditions.get("projectName"));
    }

    Query query = entityManager.createQuery("select e from RemoteServiceEntity e" + where + " order by e.code");
    Query countQuery = entityManager.createQuery("select count(e) from RemoteServiceEntity e" + where);
    // Every parameter named in the shared clause is bound on both queries, so the count never runs
    // with an unbound name.
    params.forEach((key, value) -> {
      query.setParameter(key, value);
      countQuery.setParameter(key, value);
    });
    // Page 1 of size 25 starts at row 26 and holds at most 25 rows.
    query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
    query.setMaxResults(pageable.getPageSize());
    @SuppressWarnings("unchecked")
    List<RemoteServiceEntity> results = query.getResultList();
    long total = ((Number) countQuery.getSingleResult()).longValue();
    return new PageImpl<>(results, pageable, total);
  }
}
