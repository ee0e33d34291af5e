/*
 * Pages LoggerInfoEntity rows using the optional opId, module, oprtorName and projectName entries
 * of a non-null conditions map, newest opTime first. The entries present build one where clause
 * that both the paged list query and an unpaged count query use. The total in the returned
 * PageImpl therefore counts the same matches the page draws from.
 */
package com.torvevio.platform.core.repository.log;

import com.torvevio.platform.core.repository.internal.LoggerInfoEntityRepositoryCustom;
import com.torvevio.platform.core.entity.log.LoggerInfoEntity;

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
 * Paged condition query of LoggerInfoEntity.
 */
@Repository("LoggerInfoEntityRepositoryImpl")
public class LoggerInfoEntityRepositoryImpl implements LoggerInfoEntityRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<LoggerInfoEntity> findByConditions(Pageable pageable, Map<String, Object> conditions) {
    StringBuilder where = new StringBuilder(" where 1 = 1");
    Map<String, Object> params = new HashMap<>();
    // opId, module and projectName compare exactly against the value as given. Only oprtorName is
    // a substring match.
    if (conditions.get("opId") != null) {
      where.append(" and e.opId = :opId");
      params.put("opId", conditions.get("opId"));
    }
    if (conditions.get("module") != null) {
      where.append(" and e.module = :module");
      params.put("module", conditions.get("module"));
    }
    if (conditions.get("oprtorName") != null) {
      where.append(" and e.oprtorName like :oprtorName");
      // A name of "li" is bound as "%li%", matching any operator name that contains it.
      params.put("oprtorName", "%" + conditions.get("oprtorName") + "%");
    }
    if (conditions.get("projectName") != null) {
      where.append(" and e.projectName = :projectName");
      params.put("projectName", conditions.get("projectName"));
    }

    Query query = entityManager.createQuery("select e from LoggerInfoEntity e" + where + " order by e.opTime desc");
    Query countQuery = entityManager.createQuery("select count(e) from LoggerInfoEntity e" + where);
    params.forEach((key, value) -> {
      query.setParameter(key, value);
      countQuery.setParameter(key, value);
    });
    // Page 0 of size 50 returns rows 1 to 50, and page 1 of the same size starts at row 51.
    query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
    query.setMaxResults(pageable.getPageSize());
    @SuppressWarnings("unchecked")
    List<LoggerInfoEntity> results = query.getResultList();
    long total = ((Number) countQuery.getSingleResult()).longValue();
    return new PageImpl<>(results, pageable, total);
  }
}
