/*
 * Pages user group entities from a map of optional filters by growing a fetch HQL string and a
 * count HQL string side by side. Each filter is tested twice, once to append its clause and once
 * to bind its parameter. The two tests must stay in step, or query creation fails with a missing
 * or unknown parameter.
 */
package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.user2.entity.UserGroupEntity;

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
 * @class UserGroupRepositoryImpl
 * @description 用户分组DAO实现类
 */

public class UserGroupRepositoryImpl implements UserGroupRepositoryCustom {

    @Autowired
    @PersistenceContext
    private EntityManager em;

    /**
     * The map keys read below; STATUS is matched against the entity's tstatus field.
     */
    private static final String GROUP_NAME = "groupName";

    private static final String GROUP_CODE = "groupCode";

    private static final String STATUS = "status";

    @Override
    public Page<UserGroupEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {
        String hql = "from UserGroupEntity ue where 1=1 ";
        String countHql = "select count(*) from UserGroupEntity ue where 1=1 ";

        // The conditions map must be non-null because get is called directly. The tenant value is
        // cast to String, so a value of another type throws ClassCastException.
        String tenantCode = (String) conditions.get("tenantCode");

        if (StringUtils.isNotBlank(tenantCode)) {
            hql += " AND ue.tenantCode = :tenantCode";
            countHql += " AND ue.tenantCode = :tenantCode";
        }

        // Group name, code and status are bound as raw objects and matched by equality. They are
        // skipped only when absent, so an empty string still adds a filter, unlike the tenant,
        // which is skipped when blank.
        Object groupName = conditions.get(GROUP_NAME);
        if (groupName != null) {
            hql += " AND ue.groupName = :groupName ";
            countHql += " AND ue.groupName = :groupName ";
        }
        Object groupCode = conditions.get(GROUP_CODE);
        if (groupCode != null) {
            hql += " AND ue.groupCode = :groupCode ";
            countHql += " AND ue.groupCode = :groupCode ";
        }

        Object status = conditions.get(STATUS);
        if (status != null) {
            hql += " AND ue.tstatus = :status ";
            countHql += " AND ue.tstatus = :status ";
        }
        // Ordering goes on the fetch query only, while the count query keeps the same filters.
        hql += " order by ue.createTime desc";
        Query query = em.createQuery(hql);
        Query countQuery = em.createQuery(countHql);
        if (StringUtils.isNotBlank(tenantCode)) {
            query.setParameter("tenantCode", tenantCode);
            countQuery.setParameter("tenantCode", tenantCode);
        }

        if (groupName != null) {
            query.setParameter("groupName", groupName);
            countQuery.setParameter("groupName", groupName);
        }
        if (groupCode != null) {
            query.setParameter("groupCode", groupCode);
            countQuery.setParameter("groupCode", groupCode);
        }

        if (status != null) {
            query.setParameter("status", status);
            countQuery.setParameter("status", status);
        }

        // The offset is page number times page size, so page 3 with size 20 starts at row 60.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());

        List<UserGroupEntity> resutls = query.getResultList();
        // count(*) yields exactly one Long row, so the total is read from the first element of the
        // result list.
        long count = (Long) countQuery.getResultList().get(0);
        return new PageImpl<UserGroupEntity>(resutls, pageable, count);
    }

}
