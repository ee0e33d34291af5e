/*
 * Runs a paged, filtered query over user groups by building a row query and a count query side by
 * side. Each condition present in the map adds the same clause to both and binds the same
 * parameter to both, so the total matches the filtered rows.
 */
package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.service.local.entity.UserGroupEntity;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * @description 用户分组分页查询
 */
public class UserGroupRepositoryCustomV1Impl implements UserGroupRepositoryCustom {
    @PersistenceContext
    @Autowired
    private EntityManager entityManager;

    private final static String GROUP_NAME = "groupName";
    private final static String GROUP_CODE = "groupCode";
    private final static String STATUS = "status";

    @Override
    public Page<UserGroupEntity> queryPage(Pageable pageable, final Map<String, Object> conditions) {

        // The always-true 1=1 lets every optional condition be appended with a leading AND,
        // whichever of them are present.
        String hql = "from UserGroupV1Entity ue where 1=1 ";
        String countHql = "select count(*) from UserGroupV1Entity ue where 1=1 ";

        // A key that is absent or mapped to null adds no filter; with an empty map every group is
        // counted and returned.
        Object groupName = conditions.get(GROUP_NAME);
        if (groupName != null) {
            hql += " AND ue.groupName = :groupName ";
            countHql += " AND ue.groupName = :groupName ";
        }
        Object groupCode = conditions.get(GROUP_CODE);
        if (groupCode != null) {
            hql += "AND ue.groupCode = :groupCode";
            countHql += "AND ue.groupCode = :groupCode";
        }
        Object status = conditions.get(STATUS);
        if (status != null) {
            hql += " AND ue.tstatus = :status ";
            countHql += " AND ue.tstatus = :status ";
        }
        // Ordering goes on the row query only; the count query has no ORDER BY.
        hql += " order by ue.createTime desc";
        Query query = this.entityManager.createQuery(hql);

        Query countQuery = this.entityManager.createQuery(countHql);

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
        // Offset is the zero-based page number times the page size: page 2 with size 10 skips 20
        // rows and returns at most 10.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());
        List<UserGroupEntity> resutls = query.getResultList();
        // The count query yields a single row holding the count as a long, so its first element is
        // the page total.
        long count = (long) countQuery.getResultList().get(0);
        return new PageImpl<UserGroupEntity>(resutls, pageable, count);
    }
}
