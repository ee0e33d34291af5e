/*
 * Serves CompetenceEntity pages for rows with viewItem = 0, optionally narrowed to an exact
 * comment and ordered by sortIndex. It builds a data query and a count query with the same filter
 * and binds the same parameters to both. It then joins the page slice with the total into a
 * PageImpl.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.CompetenceEntity;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * CompetenceRepositoryImpl
 * </p>
 *
 */
@Repository("CompetenceRepositoryCustomImpl")
public class CompetenceRepositoryImpl implements CompetenceRepositoryCustom {

    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * conditions must not be null. Page 2 of size 10 reads rows 20 to 29 of the sorted result; the
     * count query has no ORDER BY because ordering does not change the total.
     */
    @Override
    public Page<CompetenceEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {
        String hql = "from CompetenceEntity co where co.viewItem = 0 ";
        String countHql = "select count(*) from CompetenceEntity co where co.viewItem = 0 ";
        Object comment = conditions.get("comment");
        if (comment != null) {
            hql += " AND co.comment = :comment ";
            countHql += " AND co.comment = :comment ";
        }
        hql += " order by co.sortIndex ";
        Query query = entityManager.createQuery(hql);
        Query countQuery = entityManager.createQuery(countHql);
        if (comment != null) {
            query.setParameter("comment", comment);
            countQuery.setParameter("comment", comment);
        }
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());
        List<CompetenceEntity> resutls = query.getResultList();
        // HQL count(*) yields a Long, so the single result row unboxes to the total.
        long count = (long) countQuery.getResultList().get(0);
        PageImpl<CompetenceEntity> currentPage = new PageImpl<CompetenceEntity>(resutls, pageable, count);
        return currentPage;
    }
}
