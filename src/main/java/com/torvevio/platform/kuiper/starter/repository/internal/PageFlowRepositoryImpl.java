/*
 * Pages page flows filtered by optional code, name and project name, newest created first. Each
 * non-blank condition field adds a clause to a shared where string and a value to a parameter map.
 * The row query and the count query are both built from that string and bound from that map, so
 * their filters agree.
 */
package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.PageFlowEntity;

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
import org.springframework.stereotype.Repository;

/**
 * 页面流的分页条件查询：按编码、名称、项目名（有值时）过滤，按创建时间倒序
 */
@Repository("PageFlowRepositoryImpl")
public class PageFlowRepositoryImpl implements PageFlowRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<PageFlowEntity> findByConditions(PageFlowEntity condition, Pageable pageable) {
    // The "1=1" lets every optional clause start with " and ".
    StringBuilder where = new StringBuilder(" where 1=1 ");
    Map<String, Object> params = new HashMap<>();
    // A null condition, or one whose fields are all blank, applies no filter and returns every
    // flow.
    if (condition != null) {
      if (StringUtils.isNotBlank(condition.getCode())) {
        where.append(" and e.code = :code ");
        params.put("code", condition.getCode());
      }
      // The name is a substring match: "order" becomes "%order%" and matches "purchase order
      // flow". Code and project name must match exactly.
      if (StringUtils.isNotBlank(condition.getName())) {
        where.append(" and e.name like :name ");
        params.put("name", "%" + condition.getName() + "%");
      }
      if (StringUtils.isNotBlank(condition.getProjectName())) {
        where.append(" and e.projectName = :projectName ");
        params.put("projectName", condition.getProjectName());
      }
    }
    Query query = entityManager.createQuery("select e from PageFlowEntity e" + where + " order by e.createTime desc");
    Query countQuery = entityManager.createQuery("select count(e) from PageFlowEntity e" + where);
    // Binding from the same map the clauses were built from pairs every named parameter with a
    // clause in both queries.
    params.forEach((key, value) -> {
      query.setParameter(key, value);
      countQuery.setParameter(key, value);
    });
    // Only the row query is limited; the count query returns the total across all pages.
    query.setFirstResult((int) pageable.getOffset());
    query.setMaxResults(pageable.getPageSize());
    @SuppressWarnings("unchecked")
    List<PageFlowEntity> results = query.getResultList();
    Long count = (Long) countQuery.getSingleResult();
    return new PageImpl<>(results, pageable, count);
  }
}
