/*
 * Pages role–position mapping entities with hand-built HQL. A helper writes tenant and position
 * filters into one clause and one parameter map. That clause is appended to both a fetch query and
 * a count query, and both queries are bound with the same parameters. The fetch query is then
 * offset and limited from the Pageable.
 */
package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.user2.entity.RolePositionMappingEntity;
import com.torvevio.platform.user2.sdk.dto.RolePositionMappingConditionDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * 角色职位关联 Jpa 持久化 Repository 实现
 */
public class RolePositionMappingRepositoryImpl implements RolePositionMappingRepositoryCustom {
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Page<RolePositionMappingEntity> findByConditions(Pageable pageable,
            RolePositionMappingConditionDto conditions) {
        StringBuilder hql = new StringBuilder(
                "from RolePositionMappingEntity rp left join fetch rp.position rpp where 1=1 ");
        // The count query joins the position without fetch because it selects no entity to fill,
        // but it keeps the join so the rpp filters stay valid.
        StringBuilder countHql = new StringBuilder(
                "select count(*) from RolePositionMappingEntity rp left join rp.position rpp where 1=1 ");

        Map<String, Object> parameter = new HashMap<>();
        StringBuilder conditionHql = new StringBuilder();
        buildConditionsAndParameter(conditions, conditionHql, parameter);
        hql.append(conditionHql).append(" order by rp.createTime desc");
        countHql.append(conditionHql);

        Query query = entityManager.createQuery(hql.toString());
        Query countQuery = entityManager.createQuery(countHql.toString());
        parameter.forEach((k, v) -> {
            query.setParameter(k, v);
            countQuery.setParameter(k, v);
        });
        // The offset is page number times page size, so page 2 with size 10 skips 20 rows, and the
        // last page may hold fewer rows than the size.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());

        List<RolePositionMappingEntity> results = query.getResultList();
        // A JPQL count(*) returns a Long, which is then unboxed to the total that PageImpl uses
        // for its page count.
        long count = (Long) countQuery.getSingleResult();
        return new PageImpl<>(results, pageable, count);
    }

    /**
     * Appends an AND clause for each non-blank field and puts the matching named parameter into
     * the map. The tenant filter applies to the mapping, while name and roleCode are both compared
     * against fields of the joined position.
     */
    private void buildConditionsAndParameter(RolePositionMappingConditionDto conditions, StringBuilder conditionHql,
            Map<String, Object> parameter) {
        // Null conditions add no filter, so mappings from every tenant are paged.
        if (conditions == null) {
            return;
        }

        String tenantCode = conditions.getTenantCode();
        String name = conditions.getName();
        String roleCode = conditions.getRoleCode();

        if (StringUtils.isNotBlank(tenantCode)) {
            conditionHql.append(" AND rp.tenantCode = :tenantCode");
            parameter.put("tenantCode", tenantCode);
        }

        if (StringUtils.isNotBlank(name)) {
            conditionHql.append(" AND rpp.name = :name");
            parameter.put("name", name);
        }

        if (StringUtils.isNotBlank(roleCode)) {
            conditionHql.append(" AND rpp.code = :roleCode");
            parameter.put("roleCode", roleCode);
        }
    }
}
