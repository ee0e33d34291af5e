/*
 * Pages LoggerTemplateEntity rows, newest createTime first, filtering by equality on each name in
 * FIELDS that has a non-null value in the conditions map. The shared where clause and its
 * parameters feed both the list query and an unpaged count query.
 */
package com.torvevio.platform.core.repository.log;

import com.torvevio.platform.core.repository.internal.LoggerTemplateEntityRepositoryCustom;
import com.torvevio.platform.core.entity.log.LoggerTemplateEntity;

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
 * Paged condition query of LoggerTemplateEntity: code, name, methodName and state, each when
 * given.
 */
@Repository("LoggerTemplateEntityRepositoryImpl")
public class LoggerTemplateEntityRepositoryImpl implements LoggerTemplateEntityRepositoryCustom {

  /**
   * Each entry serves as both the entity attribute and the parameter name, so it must be a valid
   * attribute and identifier. The order of the entries fixes the order of the and-terms.
   */
  private static final String[] FIELDS = {"code", "name", "methodName", "state"};

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<LoggerTemplateEntity> findByConditions(Pageable pageable, Map<String, Object> conditions) {
    StringBuilder where = new StringBuilder(" where 1 = 1");
    Map<String, Object> params = new HashMap<>();
    // Only FIELDS names reach the JPQL text, and any other keys in conditions are ignored. All
    // four filters are exact matches; none is a substring match.
    for (String field : FIELDS) {
      if (conditions.get(field) != null) {
        where.append(" and e.").append(field).append(" = :").append(field);
        params.put(field, conditions.get(field));
      }
    }
    Query query = entityManager.createQuery("select e from LoggerTemplateEntity e" + where + " order by e.createTime desc");
    Query countQuery = entityManager.createQuery("select count(e) from LoggerTemplateEntity e" + where);
    params.forEach((key, value) -> {
      query.setParameter(key, value);
      countQuery.setParameter(key, value);
    });
    query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
    query.setMaxResults(pageable.getPageSize());
    @SuppressWarnings("unchecked")
    List<LoggerTemplateEntity> results = query.getResultList();
    long total = ((Number) countQuery.getSingleResult()).longValue();
    return new PageImpl<>(results, pageable, total);
  }
}
