/*
 * Builds and runs a JPQL query that lists organizations matching whichever keys of a parameter map
 * are non-null, sorted by sort index and then creation time. Each filter adds its clause and
 * records its value in a local map inside the same branch, so the query text and the bound
 * parameters stay in step. The map is applied to the typed query just before it runs. No paging is
 * done, so every matching row is returned.
 */
package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.user2.entity.OrganizationEntity;
import com.google.common.collect.Maps;
import java.util.List;
import java.util.Map;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 组织机构扩展 Jpa 持久化 Repository 实现
 */
@Repository("OrganizationRepositoryImpl")
public class OrganizationRepositoryImpl implements OrganizationRepositoryCustom {
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * 条件键：tenantCode、code、tstatus、type、parentId（精确），orgName（模糊）
     */
    @Override
    public List<OrganizationEntity> findAllByConditions(Map<String, Object> requestParams) {
        // The left join keeps organizations that have no parent; the alias p is there only for the
        // parentId filter. "where 1 = 1" lets every later clause start with AND.
        StringBuilder hql = new StringBuilder("select o from OrganizationEntity o left join o.parent p where 1 = 1 ");
        Map<String, Object> parameters = Maps.newHashMap();
        // A null map skips all filters and returns every organization in sort order.
        if (requestParams != null) {
            if (requestParams.get("tenantCode") != null) {
                hql.append(" AND o.tenantCode = :tenantCode ");
                parameters.put("tenantCode", requestParams.get("tenantCode"));
            }
            if (requestParams.get("code") != null) {
                hql.append(" AND o.code = :code ");
                parameters.put("code", requestParams.get("code"));
            }
            if (requestParams.get("orgName") != null) {
                // Substring match: orgName "sales" is bound as given and CONCAT turns it into
                // '%sales%'. Any % or _ in the value also acts as a wildcard.
                hql.append(" AND o.orgName like CONCAT('%',:orgName,'%') ");
                parameters.put("orgName", requestParams.get("orgName"));
            }
            if (requestParams.get("tstatus") != null) {
                hql.append(" AND o.tstatus = :tstatus ");
                // The value is turned to text and parsed, so both the integer 1 and the string "1"
                // bind as Integer 1. A non-numeric value such as "on" throws NumberFormatException
                // before any query runs.
                parameters.put("tstatus", Integer.valueOf(requestParams.get("tstatus").toString()));
            }
            if (requestParams.get("type") != null) {
                hql.append(" AND o.type = :type ");
                parameters.put("type", Integer.valueOf(requestParams.get("type").toString()));
            }
            if (requestParams.get("parentId") != null) {
                // Comparing p.id drops organizations with no parent, because p is null for them.
                hql.append(" AND p.id = :parentId ");
                parameters.put("parentId", requestParams.get("parentId"));
            }
        }
        hql.append(" order by o.sortIndex, o.createTime ");
        TypedQuery<OrganizationEntity> query = entityManager.createQuery(hql.toString(), OrganizationEntity.class);
        // Binds each collected value under its own name; nothing is bound when no filter applied.
        parameters.forEach(query::setParameter);
        return query.getResultList();
    }
}
