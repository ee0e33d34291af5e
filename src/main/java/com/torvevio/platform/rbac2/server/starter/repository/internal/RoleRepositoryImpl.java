/*
 * Runs a paged JPQL search over RoleEntity. An AND clause is added only for each filter that is
 * present: exact tenant code, exact role code, a name fragment, or status. The list query
 * fetch-joins each role's parent and orders newest first. The count query uses the same conditions
 * without the join. Both go to queryByConditions with the same parameter map.
 */
package com.torvevio.platform.rbac2.server.starter.repository.internal;

import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.rbac2.server.starter.dto.RoleConditionDto;
import com.torvevio.platform.rbac2.server.starter.entity.RoleEntity;
import com.google.common.collect.Maps;
import java.util.Map;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 角色扩展 Jpa 持久化 Repository 实现
 */
@Repository("RoleRepositoryImpl")
public class RoleRepositoryImpl implements RoleRepositoryCustom, PageRepositoryImpl {
	@Autowired
	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public Page<RoleEntity> findByConditions(RoleConditionDto conditionDto, Pageable pageable) {
		Map<String, Object> parameters = Maps.newHashMap();
		StringBuilder conditionHql = new StringBuilder();
		// A null dto adds no clauses, so roles from every tenant match.
		if (conditionDto != null) {
			if (StringUtils.isNotBlank(conditionDto.getTenantCode())) {
				conditionHql.append(" AND r.tenantCode = :tenantCode ");
				parameters.put("tenantCode", conditionDto.getTenantCode());
			}
			if (StringUtils.isNotBlank(conditionDto.getRoleCode())) {
				conditionHql.append(" AND r.roleCode = :roleCode ");
				parameters.put("roleCode", conditionDto.getRoleCode());
			}
			if (StringUtils.isNotBlank(conditionDto.getRoleName())) {
				conditionHql.append(" AND r.roleName like CONCAT('%',:roleName,'%') ");
				parameters.put("roleName", conditionDto.getRoleName());
			}
			if (conditionDto.getTstatus() != null) {
				conditionHql.append(" AND r.tstatus = :tstatus ");
				parameters.put("tstatus", conditionDto.getTstatus());
			}
		}
		// The left join keeps roles that have no parent, and the fetch loads the parent in the
		// same query. The count query has no join, so it still counts one row per role.
		String hql = "select r from RoleEntity r left join fetch r.parent p where 1 = 1 " + conditionHql + " order by r.createTime desc ";
		String countHql = "select count(r.id) from RoleEntity r where 1 = 1 " + conditionHql;
		return queryByConditions(entityManager, hql, countHql, parameters, pageable, false, null);
	}
}
