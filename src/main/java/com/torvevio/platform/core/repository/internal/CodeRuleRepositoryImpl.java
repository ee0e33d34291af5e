/*
 * Builds JPQL queries over CodeRuleEntity that filter by equality on up to five fixed properties,
 * in a paged form and an unpaged form. Both methods start from an always-true where clause and add
 * one named-parameter condition for each property that has a value. Each query text names only
 * properties from FIELDS, and every value is bound as a parameter. Results are ordered newest
 * first by createTime.
 */
package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.CodeRuleEntity;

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
 * 编码规则的条件查询实现
 */
@Repository("CodeRuleRepositoryImpl")
public class CodeRuleRepositoryImpl implements CodeRuleRepositoryCustom {

  /**
   * Serves both as the allowed filter keys and as the JPQL property names; a condition key outside
   * this list is ignored.
   */
  private static final String[] FIELDS = {"ruleCode", "ruleName", "ruleType", "language", "projectName"};

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<CodeRuleEntity> findByConditions(Pageable pageable, Map<String, Object> conditions) {
    // The always-true '1 = 1' lets every added condition start with ' and ' whether or not another
    // came before it.
    StringBuilder where = new StringBuilder(" where 1 = 1");
    Map<String, Object> params = new HashMap<>();
    for (String field : FIELDS) {
      if (conditions.get(field) != null) {
        where.append(" and e.").append(field).append(" = :").append(field);
        params.put(field, conditions.get(field));
      }
    }
    Query query = entityManager.createQuery("select e from CodeRuleEntity e" + where + " order by e.createTime desc");
    Query countQuery = entityManager.createQuery("select count(e) from CodeRuleEntity e" + where);
    // The list query and the count query share the same where text, so each parameter is bound on
    // both; binding only one would leave the other with an unset named parameter.
    params.forEach((key, value) -> {
      query.setParameter(key, value);
      countQuery.setParameter(key, value);
    });
    // The offset is page number times page size, e.g. page 2 of size 20 skips 40 rows.
    query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
    query.setMaxResults(pageable.getPageSize());
    @SuppressWarnings("unchecked")
    List<CodeRuleEntity> results = query.getResultList();
    long total = ((Number) countQuery.getSingleResult()).longValue();
    return new PageImpl<>(results, pageable, total);
  }

  @Override
  public List<CodeRuleEntity> findAllByConditions(CodeRuleEntity codeRule) {
    Map<String, Object> values = new HashMap<>();
    values.put("ruleCode", codeRule.getRuleCode());
    values.put("ruleName", codeRule.getRuleName());
    values.put("ruleType", codeRule.getRuleType());
    values.put("language", codeRule.getLanguage());
    values.put("projectName", codeRule.getProjectName());
    StringBuilder where = new StringBuilder(" where 1 = 1");
    Map<String, Object> params = new HashMap<>();
    for (String field : FIELDS) {
      Object value = values.get(field);
      // Unlike findByConditions, a value whose toString is blank is skipped as well as null, so an
      // empty ruleName adds no condition; this list is not paged.
      if (value != null && StringUtils.isNotBlank(value.toString())) {
        where.append(" and e.").append(field).append(" = :").append(field);
        params.put(field, value);
      }
    }
    Query query = entityManager.createQuery("select e from CodeRuleEntity e" + where + " order by e.createTime desc");
    params.forEach(query::setParameter);
    @SuppressWarnings("unchecked")
    List<CodeRuleEntity> results = query.getResultList();
    return results;
  }
}
