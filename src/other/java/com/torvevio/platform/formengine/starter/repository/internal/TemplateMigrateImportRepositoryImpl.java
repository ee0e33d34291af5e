/*
 * Pages TemplateMigrateImportEntity records, filtered by a map of optional conditions, through the
 * injected EntityManager. queryPage builds a row query that fetch-joins creator and executor, plus
 * a count query that joins them without fetching. It appends the same clause to both for each key
 * that is present and binds the same values. It returns one page, newest createTime first, with
 * the total in a PageImpl.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportEntity;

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

@Repository("TemplateMigrateImportRepositoryImpl")
public class TemplateMigrateImportRepositoryImpl implements TemplateMigrateImportRepositoryCustom {

    @PersistenceContext
    @Autowired
    private EntityManager entityManager;

    @Override
    public Page<TemplateMigrateImportEntity> queryPage(Pageable pageable, Map<String,Object> conditions){
        // Left fetch joins load creator and executor with each record and still keep records that
        // have neither.
        String hql = "from TemplateMigrateImportEntity u left join fetch u.creator left join fetch u.executor where 1 = 1";

        // The count uses plain left joins because it returns a number, not entities to fill; its
        // WHERE clauses must match the row query so the total matches.
        String countHql = "select count(1) from TemplateMigrateImportEntity u  left join u.creator left join u.executor  where 1 = 1";

        Object code = conditions.get("code");
        if(code != null){
            hql += " AND u.code = :code ";
            countHql += " AND u.code = :code ";
        }

        Object fileName = conditions.get("fileName");
        if(fileName != null){
            hql += " AND u.fileName = :fileName ";
            countHql += " AND u.fileName = :fileName ";
        }

        // creator and executor filter on the account attribute of the related entity, so the value
        // passed must be an account.
        Object creator = conditions.get("creator");
        if(creator != null){
            hql += " AND u.creator.account = :creator ";
            countHql += " AND u.creator.account = :creator ";
        }

        Object executed = conditions.get("executed");
        if(executed != null){
            hql += " AND u.executed = :executed ";
            countHql += " AND u.executed = :executed ";
        }

        Object executor = conditions.get("executor");
        if(executor != null){
            hql += " AND u.executor.account = :executor ";
            countHql += " AND u.executor.account = :executor ";
        }

        hql += " order by u.createTime desc ";

        Query query = entityManager.createQuery(hql);
        Query countQuery = entityManager.createQuery(countHql);

        // A value is bound only when its clause was added, since JPA rejects a parameter the query
        // text does not contain.
        if(code != null){
            query.setParameter("code", code);
            countQuery.setParameter("code", code);
        }

        if(fileName != null){
            query.setParameter("fileName", fileName);
            countQuery.setParameter("fileName", fileName);
        }

        if(creator != null){
            query.setParameter("creator", creator);
            countQuery.setParameter("creator", creator);
        }

        if(executed != null){
            query.setParameter("executed", executed);
            countQuery.setParameter("executed", executed);
        }

        if(executor != null){
            query.setParameter("executor", executor);
            countQuery.setParameter("executor", executor);
        }

        // Offset example: page 4 of size 25 skips 100 records and returns at most 25.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());

        List<TemplateMigrateImportEntity> results = query.getResultList();

        // count(1) yields one Long row, unboxed here into the page total.
        long count = (Long) countQuery.getResultList().get(0);

        PageImpl<TemplateMigrateImportEntity> currentPage = new PageImpl<TemplateMigrateImportEntity>(results, pageable, count);

        return currentPage;
    }
}
