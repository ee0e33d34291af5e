/*
 * Builds a paged query over template import records from a map of optional conditions. Each of the
 * keys code, fileName, creator, executed and executor that maps to a non-null value adds an
 * equality clause to the row query and to the count query. It is then bound to both, so the two
 * stay in step. Rows come back newest first by createTime, and the count result becomes the Page
 * total.
 */
package com.torvevio.platform.kuiper.starter.repository.template.migrate;

import com.torvevio.platform.kuiper.entity.TemplateMigrateImportEntity;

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
 * 模板导入实现
 */
@Repository("TemplateMigrateImportRepositoryImpl")
public class TemplateMigrateImportRepositoryImpl implements TemplateMigrateImportRepositoryCustom {

    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * These serve both as map keys and as named parameter names, so each must equal the parameter
     * written in the HQL clauses.
     */
    private static final String FILENAME = "fileName";
    private static final String CREATOR = "creator";
    private static final String EXECUTOR = "executor";
    private static final String EXECUTED = "executed";

    @Override
    public Page<TemplateMigrateImportEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {
        // Creator and executor are account strings on the record. The count query must carry the
        // same conditions.
        String hql = "from TemplateMigrateImportEntity u where 1 = 1";
        String countHql = "select count(1) from TemplateMigrateImportEntity u  where 1 = 1";
        // An absent key and a key mapped to null are treated alike and add no filter; an empty map
        // returns all records, paged.
        Object code = conditions.get("code");
        if (code != null) {
            hql += " AND u.code = :code ";
            countHql += " AND u.code = :code ";
        }
        Object fileName = conditions.get(FILENAME);
        if (fileName != null) {
            hql += " AND u.fileName = :fileName ";
            countHql += " AND u.fileName = :fileName ";
        }
        Object creator = conditions.get(CREATOR);
        if (creator != null) {
            hql += " AND u.creator = :creator ";
            countHql += " AND u.creator = :creator ";
        }
        Object executed = conditions.get(EXECUTED);
        if (executed != null) {
            hql += " AND u.executed = :executed ";
            countHql += " AND u.executed = :executed ";
        }
        Object executor = conditions.get(EXECUTOR);
        if (executor != null) {
            hql += " AND u.executor = :executor ";
            countHql += " AND u.executor = :executor ";
        }
        // Ordering goes on the row query only, since the count needs none.
        hql += " order by u.createTime desc ";
        Query query = this.entityManager.createQuery(hql);
        Query countQuery = this.entityManager.createQuery(countHql);

        if (code != null) {
            query.setParameter("code", code);
            countQuery.setParameter("code", code);
        }
        if (fileName != null) {
            query.setParameter(FILENAME, fileName);
            countQuery.setParameter(FILENAME, fileName);
        }
        if (creator != null) {
            query.setParameter(CREATOR, creator);
            countQuery.setParameter(CREATOR, creator);
        }
        if (executed != null) {
            query.setParameter(EXECUTED, executed);
            countQuery.setParameter(EXECUTED, executed);
        }
        if (executor != null) {
            query.setParameter(EXECUTOR, executor);
            countQuery.setParameter(EXECUTOR, executor);
        }

        // The offset is the page number times the page size; page 0 of size 10 reads rows 0 to 9.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());
        @SuppressWarnings("unchecked")
        List<TemplateMigrateImportEntity> results = query.getResultList();

        // count(1) yields a single Long row, cast here for the Page total.
        long count = (Long) countQuery.getResultList().get(0);
        return new PageImpl<>(results, pageable, count);
    }
}
