/*
 * Queries template nodes in two ways. The first returns an unpaged list filtered by an optional
 * group id, status and type. The second returns a paged search by an optional type set, status,
 * and code and name fragments, with a count query built from the same where clause.
 * findByConditions is the paged search with every filter off. In each method a condition joins the
 * query only when its argument is given, and results are ordered by code.
 */
package com.torvevio.platform.mars.repository.internal;

import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;

/**
 * 规则模板基本节点 Repository 自定义查询的实现，未给定的条件不参与过滤，结果按编号排序
 */
public class RuleTemplateNodeEntityRepositoryCustomImpl implements RuleTemplateNodeEntityRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public List<RuleTemplateNodeEntity> findByTemplateGroupAndStatusAndType(String templateGroup, Integer status, Integer type) {
    StringBuilder where = new StringBuilder(" where 1=1 ");
    Map<String, Object> params = new HashMap<>();
    if (StringUtils.isNotBlank(templateGroup)) {
      where.append(" and g.id = :templateGroup ");
      params.put("templateGroup", templateGroup);
    }
    if (status != null) {
      where.append(" and r.nodeStatus = :status ");
      params.put("status", status);
    }
    if (type != null) {
      where.append(" and r.type = :type ");
      params.put("type", type);
    }
    // The left join keeps nodes that have no template group when no group filter is set. Once
    // "g.id = :templateGroup" is added, those nodes drop out.
    TypedQuery<RuleTemplateNodeEntity> query = entityManager.createQuery(
        "select r from RuleTemplateNodeEntity r left join r.templateGroup g" + where + " order by r.code", RuleTemplateNodeEntity.class);
    // Only the parameters whose conditions were appended are bound, so the names in the query and
    // the map always match.
    params.forEach(query::setParameter);
    return query.getResultList();
  }

  @Override
  public Page<RuleTemplateNodeEntity> findByConditions(Pageable pageable) {
    // With every filter null, this returns all template nodes, one page at a time, ordered by
    // code.
    return this.findByTypesAndStatus(pageable, null, null, null, null);
  }

  @Override
  public Page<RuleTemplateNodeEntity> findByTypesAndStatus(Pageable pageable, Set<Integer> types, Integer status, String code, String name) {
    StringBuilder where = new StringBuilder(" where 1=1 ");
    Map<String, Object> params = new HashMap<>();
    // A null or empty type set adds no type filter at all, rather than an "in" over no values.
    if (!CollectionUtils.isEmpty(types)) {
      where.append(" and r.type in (:types) ");
      params.put("types", types);
    }
    if (status != null) {
      where.append(" and r.nodeStatus = :status ");
      params.put("status", status);
    }
    if (StringUtils.isNotBlank(code)) {
      where.append(" and r.code like :code ");
      // Code and name use contains matching, so "A1" finds "XA1Y".
      params.put("code", "%" + code + "%");
    }
    if (StringUtils.isNotBlank(name)) {
      where.append(" and r.name like :name ");
      params.put("name", "%" + name + "%");
    }
    TypedQuery<RuleTemplateNodeEntity> query = entityManager.createQuery("select r from RuleTemplateNodeEntity r" + where + " order by r.code", RuleTemplateNodeEntity.class);
    // The count query has no order by, because ordering does not change the total.
    TypedQuery<Long> countQuery = entityManager.createQuery("select count(r) from RuleTemplateNodeEntity r" + where, Long.class);
    params.forEach((key, value) -> {
      query.setParameter(key, value);
      countQuery.setParameter(key, value);
    });
    // The offset comes from the pageable. For example, page 3 with size 10 skips 30 rows.
    query.setFirstResult((int) pageable.getOffset());
    query.setMaxResults(pageable.getPageSize());
    return new PageImpl<>(query.getResultList(), pageable, countQuery.getSingleResult());
  }
}
