/*
 * Looks up users by a UserConditionDto, either as one page or as a full list. Both forms call
 * buildConditions, which writes the filter clauses and fills the caller's parameter map in one
 * pass, so clause names and bound values stay in step. Users are left-joined to their
 * organizations so that an organization filter can be applied. Results are ordered newest first.
 */
package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.sdk.dto.UserConditionDto;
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
 * 用户管理扩展 Jpa 持久化 Repository 实现
 */
@Repository("UserRepositoryImpl")
public class UserRepositoryImpl implements UserRepositoryCustom, PageRepositoryImpl {
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Paged form. The count query counts distinct user ids so that its total matches the distinct
     * rows of the data query, and queryByConditions applies the page.
     */
    @Override
    public Page<UserEntity> findByConditions(Pageable pageable, UserConditionDto conditions) {
        Map<String, Object> parameters = Maps.newHashMap();
        String conditionHql = this.buildConditions(conditions, parameters);
        // The join repeats a user once for each of their organizations; select distinct returns
        // that user only once.
        String hql = "select distinct u from UserEntity u left join u.orgs o where 1 = 1 " + conditionHql + " order by u.createTime desc ";
        String countHql = "select count(distinct u.id) from UserEntity u left join u.orgs o where 1 = 1 " + conditionHql;
        return queryByConditions(entityManager, hql, countHql, parameters, pageable, false, null);
    }

    /**
     * Unpaged form with the same filters and ordering. It returns every match, and an empty list
     * when nothing matches.
     */
    @Override
    public List<UserEntity> findByConditions(UserConditionDto conditions) {
        Map<String, Object> parameters = Maps.newHashMap();
        String conditionHql = this.buildConditions(conditions, parameters);
        String hql = "select distinct u from UserEntity u left join u.orgs o where 1 = 1 " + conditionHql + " order by u.createTime desc ";
        TypedQuery<UserEntity> query = entityManager.createQuery(hql, UserEntity.class);
        parameters.forEach(query::setParameter);
        return query.getResultList();
    }

    /**
     * 租户编码、组织、状态精确匹配；关键字模糊匹配账号、姓名或手机号
     */
    private String buildConditions(UserConditionDto conditions, Map<String, Object> parameters) {
        StringBuilder conditionHql = new StringBuilder();
        // A null condition object gives an empty clause, so all users are returned.
        if (conditions == null) {
            return conditionHql.toString();
        }
        // Empty or whitespace-only strings count as absent here, while useStatus below is skipped
        // only when null.
        if (StringUtils.isNotBlank(conditions.getTenantCode())) {
            conditionHql.append(" AND u.tenantCode = :tenantCode ");
            parameters.put("tenantCode", conditions.getTenantCode());
        }
        if (StringUtils.isNotBlank(conditions.getKeyword())) {
            // One keyword is matched as a substring against account, user name and phone; for
            // example "138" finds any user whose phone contains 138. The parentheses keep the
            // three ORs inside this single AND.
            conditionHql.append(" AND (u.account like CONCAT('%',:keyword,'%') or u.userName like CONCAT('%',:keyword,'%') or u.phone like CONCAT('%',:keyword,'%')) ");
            parameters.put("keyword", conditions.getKeyword());
        }
        if (StringUtils.isNotBlank(conditions.getOrgId())) {
            // Matches users who have a joined organization with this id; users with no
            // organization drop out.
            conditionHql.append(" AND o.id = :orgId ");
            parameters.put("orgId", conditions.getOrgId());
        }
        if (conditions.getUseStatus() != null) {
            conditionHql.append(" AND u.useStatus = :useStatus ");
            parameters.put("useStatus", conditions.getUseStatus());
        }
        return conditionHql.toString();
    }
}
