/*
 * Pages DynamicTaskSchedulerEntity rows using the optional entries of a conditions map, which must
 * itself be non-null. One where clause is built from the entries that are present and non-null. A
 * list query ordered by createTime, newest first, and a count query both use that clause, so the
 * total handed to PageImpl describes the same filter as the page.
 */
package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.DynamicTaskSchedulerEntity;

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
 * Paged condition query of DynamicTaskSchedulerEntity.
 */
@Repository("DynamicTaskSchedulerRepositoryImpl")
public class DynamicTaskSchedulerRepositoryImpl implements DynamicTaskSchedulerRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<DynamicTaskSchedulerEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {
    // The always-true 1 = 1 lets each condition append the same " and ..." form. With no
    // conditions the clause filters nothing.
    StringBuilder where = new StringBuilder(" where 1 = 1");
    Map<String, Object> params = new HashMap<>();
    if (conditions.get("taskCode") != null) {
      where.append(" and e.taskCode like :taskCode");
      // taskCode and taskDesc are substring matches: "abc" is bound as "%abc%" and matches
      // "xabcy". The other four keys compare for equality against the value as given.
      params.put("taskCode", "%" + conditions.get("taskCode") + "%");
    }
    if (conditions.get("taskDesc") != null) {
      where.append(" and e.taskDesc like :taskDesc");
      params.put("taskDesc", "%" + conditions.get("taskDesc") + "%");
    }
    if (conditions.get("tstatus") != null) {
      where.append(" and e.tstatus = :tstatus");
      params.put("tstatus", conditions.get("tstatus"));
    }
    if (conditions.get("workingStatus") != null) {
      where.append(" and e.workingStatus = :workingStatus");
      params.put("workingStatus", conditions.get("workingStatus"));
    }
    if (conditions.get("invokeType") != null) {
      where.append(" and e.invokeType = :invokeType");
      params.put("invokeType", conditions.get("invokeType"));
    }
    if (conditions.get("projectName") != null) {
      where.append(" and e.projectName = :projectName");
      params.put("projectName", conditions.get("projectName"));
    }

    Query query = entityManager.createQuery("select e from DynamicTaskSchedulerEntity e" + where + " order by e.createTime desc");
    Query countQuery = entityManager.createQuery("select count(e) from DynamicTaskSchedulerEntity e" + where);
    // Both queries contain every parameter name in the shared clause, so each value must be bound
    // on both.
    params.forEach((key, value) -> {
      query.setParameter(key, value);
      countQuery.setParameter(key, value);
    });
    // The offset is page number times size, so page 2 of size 20 skips 40 rows. The count query
    // stays unpaged so that it totals all matches.
    query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
    query.setMaxResults(pageable.getPageSize());
    @SuppressWarnings("unchecked")
    List<DynamicTaskSchedulerEntity> results = query.getResultList();
    long total = ((Number) countQuery.getSingleResult()).longValue();
    return new PageImpl<>(results, pageable, total);
  }
}
