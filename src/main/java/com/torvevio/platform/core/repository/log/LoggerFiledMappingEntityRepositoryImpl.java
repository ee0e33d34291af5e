/*
 * Pages LoggerFiledMappingEntity rows using the optional applicationName, fieldName, fieldDesc and
 * projectName entries of a non-null conditions map. Entries that are missing or null add nothing.
 * The rest build one where clause shared by a list query, newest createTime first, and an unpaged
 * count query that yields the page total.
 */
package com.torvevio.platform.core.repository.log;

import com.torvevio.platform.core.repository.internal.LoggerFiledMappingEntityRepositoryCustom;
import com.torvevio.platform.core.entity.log.LoggerFiledMappingEntity;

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
 * Paged condition query of LoggerFiledMappingEntity.
 */
@Repository("LoggerFiledMappingEntityRepositoryImpl")
public class LoggerFiledMappingEntityRepositoryImpl implements LoggerFiledMappingEntityRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<LoggerFiledMappingEntity> findByConditions(Pageable pageable, Map<String, Object> conditions) {
    StringBuilder where = new StringBuilder(" where 1 = 1");
    Map<String, Object> params = new HashMap<>();
    // applicationName and projectName compare exactly. fieldName and fieldDesc match as
    // substrings, so a fieldName of "user" is bound as "%user%" and matches "userId" or
    // "lastUser".
    if (conditions.get("applicationName") != null) {
      where.append(" and e.applicationName = :applicationName");
      params.put("applicationName", conditions.get("applicationName"));
    }
    if (conditions.get("fieldName") != null) {
      where.append(" and e.fieldName like :fieldName");
      params.put("fieldName", "%" + conditions.get("fieldName") + "%");
    }
    if (conditions.get("fieldDesc") != null) {
      where.append(" and e.fieldDesc like :fieldDesc");
      params.put("fieldDesc", "%" + conditions.get("fieldDesc") + "%");
    }
    if (conditions.get("projectName") != null) {
      where.append(" and e.projectName = :projectName");
      params.put("projectName", conditions.get("projectName"));
    }

    Query query = entityManager.createQuery("select e from LoggerFiledMappingEntity e" + where + " order by e.createTime desc");
    Query countQuery = entityManager.createQuery("select count(e) from LoggerFiledMappingEntity e" + where);
    // The same bound values go to both queries, because the count must see the filter the page
    // used.
    params.forEach((key, value) -> {
      query.setParameter(key, value);
      countQuery.setParameter(key, value);
    });
    // The offset is page number times size, so page 4 of size 15 skips 60 rows.
    query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
    query.setMaxResults(pageable.getPageSize());
    @SuppressWarnings("unchecked")
    List<LoggerFiledMappingEntity> results = query.getResultList();
    long total = ((Number) countQuery.getSingleResult()).longValue();
    return new PageImpl<>(results, pageable, total);
  }
}
