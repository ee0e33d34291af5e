/*
 * Pages RemoteServiceAddressEntity rows using the optional code, alias and projectName entries of
 * a non-null conditions map. One where clause, built from the entries present, feeds both a list
 * query ordered by createDate, newest first, and an unpaged count query. The page and its total
 * therefore follow the same filter.
 */
package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.RemoteServiceAddressEntity;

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
 * Paged condition query of RemoteServiceAddressEntity.
 */
@Repository("RemoteServiceAddressRepositoryImpl")
public class RemoteServiceAddressRepositoryImpl implements RemoteServiceAddressRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<RemoteServiceAddressEntity> findByConditions(Pageable pageable, Map<String, Object> conditions) {
    StringBuilder where = new StringBuilder(" where 1 = 1");
    Map<String, Object> params = new HashMap<>();
    // code and alias match as substrings, so a code of "svc" is bound as "%svc%". projectName must
    // match exactly.
    if (conditions.get("code") != null) {
      where.append(" and e.code like :code");
      params.put("code", "%" + conditions.get("code") + "%");
    }
    if (conditions.get("alias") != null) {
      where.append(" and e.alias like :alias");
      params.put("alias", "%" + conditions.get("alias") + "%");
    }
    if (conditions.get("projectName") != null) {
      where.append(" and e.projectName = :projectName");
      params.put("projectName", conditions.get("projectName"));
    }

    Query query = entityManager.createQuery("select e from RemoteServiceAddressEntity e" + where + " order by e.createDate desc");
    Query countQuery = entityManager.createQuery("select count(e) from RemoteServiceAddressEntity e" + where);
    params.forEach((key, value) -> {
      query.setParameter(key, value);
      countQuery.setParameter(key, value);
    });
    // Skips page number times page size rows: page 0 starts at the first row, and page 3 of size
    // 10 starts at the thirty-first.
    query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
    query.setMaxResults(pageable.getPageSize());
    @SuppressWarnings("unchecked")
    List<RemoteServiceAddressEntity> results = query.getResultList();
    long total = ((Number) countQuery.getSingleResult()).longValue();
    return new PageImpl<>(results, pageable, total);
  }
}
