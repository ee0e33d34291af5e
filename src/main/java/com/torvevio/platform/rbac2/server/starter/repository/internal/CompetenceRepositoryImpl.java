/*
 * Builds JPQL over CompetenceEntity from optional filters, for both paged and unpaged reads. Both
 * public methods call buildConditions, which appends AND clauses and fills a shared map with the
 * named parameters those clauses use, so clause text and map must stay in step. The paged method
 * passes a list query and a count query with identical conditions to queryByConditions from
 * PageRepositoryImpl. The list method binds the parameters itself.
 */
package com.torvevio.platform.rbac2.server.starter.repository.internal;

import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.rbac2.server.starter.dto.CompetenceConditionDto;
import com.torvevio.platform.rbac2.server.starter.entity.CompetenceEntity;
import com.google.common.collect.Maps;
import java.util.List;
import java.util.Map;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 功能扩展 Jpa 持久化 Repository 实现：功能备注、资源模糊匹配，方法、状态精确匹配
 */
@Repository("CompetenceRepositoryImpl")
public class CompetenceRepositoryImpl implements CompetenceRepositoryCustom, PageRepositoryImpl {
	@Autowired
	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public Page<CompetenceEntity> findByConditions(Pageable model, CompetenceConditionDto conditionDto) {
		Map<String, Object> parameters = Maps.newHashMap();
		String conditionHql = this.buildConditions(conditionDto, parameters);
		// "where 1 = 1" lets every appended clause begin with AND, and it keeps the query valid
		// when no clause is added. Results are ordered by sortIndex.
		String hql = "select c from CompetenceEntity c where 1 = 1 " + conditionHql + " order by c.sortIndex ";
		// The count query reuses the same condition text and parameters, so the total matches the
		// rows the list query can return.
		String countHql = "select count(c.id) from CompetenceEntity c where 1 = 1 " + conditionHql;
		return queryByConditions(entityManager, hql, countHql, parameters, model, false, null);
	}

	@Override
	public List<CompetenceEntity> findAllByConditions(CompetenceConditionDto conditionDto) {
		Map<String, Object> parameters = Maps.newHashMap();
		String hql = "select c from CompetenceEntity c where 1 = 1 " + this.buildConditions(conditionDto, parameters) + " order by c.sortIndex ";
		TypedQuery<CompetenceEntity> query = entityManager.createQuery(hql, CompetenceEntity.class);
		// Each map key is bound by name. A key with no matching :name in the query would make
		// setParameter throw IllegalArgumentException.
		parameters.forEach(query::setParameter);
		return query.getResultList();
	}

	/**
	 * Returns an empty string for a null dto, which leaves the query unfiltered. For example,
	 * comment "user" with tstatus 1 yields " AND c.comment like CONCAT('%',:comment,'%')  AND
	 * c.tstatus = :tstatus " and the map {comment=user, tstatus=1}.
	 */
	private String buildConditions(CompetenceConditionDto conditionDto, Map<String, Object> parameters) {
		StringBuilder conditionHql = new StringBuilder();
		if (conditionDto == null) {
			return conditionHql.toString();
		}
		if (StringUtils.isNotBlank(conditionDto.getComment())) {
			// The value is bound as a parameter and the % wildcards are added in JPQL, so any % or
			// _ typed by the caller also acts as a LIKE wildcard.
			conditionHql.append(" AND c.comment like CONCAT('%',:comment,'%') ");
			parameters.put("comment", conditionDto.getComment());
		}
		if (StringUtils.isNotBlank(conditionDto.getResource())) {
			conditionHql.append(" AND c.resource like CONCAT('%',:resource,'%') ");
			parameters.put("resource", conditionDto.getResource());
		}
		if (StringUtils.isNotBlank(conditionDto.getMethods())) {
			conditionHql.append(" AND c.methods = :methods ");
			parameters.put("methods", conditionDto.getMethods());
		}
		// Status is tested for null rather than blank, so a value such as 0 still adds a filter.
		if (conditionDto.getTstatus() != null) {
			conditionHql.append(" AND c.tstatus = :tstatus ");
			parameters.put("tstatus", conditionDto.getTstatus());
		}
		return conditionHql.toString();
	}
}
