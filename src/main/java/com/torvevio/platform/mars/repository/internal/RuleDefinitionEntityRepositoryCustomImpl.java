/*
 * Pages rule definitions, optionally filtered by code and by description fragments, newest first.
 * A second count query shares the same where clause and parameters, so the page total reflects the
 * same filter as the page content.
 */
package com.torvevio.platform.mars.repository.internal;

import com.torvevio.platform.mars.entity.RuleDefinitionEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * 规则定义 Repository 自定义查询的实现：按编号、用途说明（模糊）分页查询，按创建时间倒序
 */
public class RuleDefinitionEntityRepositoryCustomImpl implements RuleDefinitionEntityRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<RuleDefinitionEntity> findByConditions(Pageable pageable, String code, String title) {
    // "where 1=1" lets each optional condition start with "and", and keeps the clause valid when
    // no filter is given.
    StringBuilder where = new StringBuilder(" where 1=1 ");
    Map<String, Object> params = new HashMap<>();
    if (StringUtils.isNotBlank(code)) {
      where.append(" and r.code like :code ");
      // Wrapping the value in % gives a contains match, so "AB" finds "XABY". A % or _ typed by
      // the caller also acts as a wildcard.
      params.put("code", "%" + code + "%");
    }
    if (StringUtils.isNotBlank(title)) {
      where.append(" and r.desc like :title ");
      params.put("title", "%" + title + "%");
    }
    TypedQuery<RuleDefinitionEntity> query = entityManager.createQuery("select r from RuleDefinitionEntity r" + where + " order by r.createTime desc", RuleDefinitionEntity.class);
    TypedQuery<Long> countQuery = entityManager.createQuery("select count(r) from RuleDefinitionEntity r" + where, Long.class);
    // Each parameter is bound to both queries, because both use the same where text.
    params.forEach((key, value) -> {
      query.setParameter(key, value);
      countQuery.setParameter(key, value);
    });
    // The offset is cast to int for setFirstResult. For example, page 2 with size 20 starts at row
    // 40.
    query.setFirstResult((int) pageable.getOffset());
    query.setMaxResults(pageable.getPageSize());
    List<RuleDefinitionEntity> content = query.getResultList();
    return new PageImpl<>(content, pageable, countQuery.getSingleResult());
  }
}
