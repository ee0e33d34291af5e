/*
 * Runs a paged JPA query, either as JPQL or as native SQL, with a separate count query that uses
 * the same named parameters. The count query runs first, and the content query runs only if the
 * count is above zero. Both results are wrapped into a Spring Data page. Repository interfaces can
 * inherit this default method and pass in their own EntityManager.
 */
package com.torvevio.platform.common.repository;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.Validate;
import org.hibernate.query.internal.NativeQueryImpl;
import org.hibernate.transform.Transformers;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * 分页基础结果实现
 *
 */
public interface PageRepositoryImpl {

    /**
     * 分页统一实现
     *
     * @param entityManager entityManager
     * @param sql           sql
     * @param countSql      countSql
     * @param parameter     parameter
     * @param pageable      pageable
     * @param nativeQuery   是否为原生SQL查询
     * @param resultClazz   原生查询时的结果类型
     * @param <T>           结果类型
     * @return 统一分页
     */
    default <T> Page<T> queryByConditions(EntityManager entityManager, String sql, String countSql, Map<String, Object> parameter, Pageable pageable, boolean nativeQuery, Class<T> resultClazz) {
        Query query;
        Query countQuery;
        if (nativeQuery) {
            Validate.notNull(resultClazz, "resultClazz不能为空");
            query = entityManager.createNativeQuery(sql);
            // Native rows come back as arrays, so Hibernate's alias-to-bean transformer sets each
            // column alias onto the resultClazz property of the same name; the select must alias
            // its columns to match.
            query.unwrap(NativeQueryImpl.class).setResultTransformer(Transformers.aliasToBean(resultClazz));
            countQuery = entityManager.createNativeQuery(countSql);
        } else {
            query = entityManager.createQuery(sql);
            countQuery = entityManager.createQuery(countSql);
        }
        // Every map entry is set on both queries, so each name in the map has to appear in both
        // the content SQL and the count SQL.
        parameter.forEach((k, v) -> {
            query.setParameter(k, v);
            countQuery.setParameter(k, v);
        });
        // The offset is page number times page size: page 2 with size 10 starts at row 20 and
        // returns at most 10 rows.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());
        long count;
        if (nativeQuery) {
            // A native count comes back as BigInteger and a JPQL count as Long; the first row is
            // taken as the total.
            count = ((BigInteger) countQuery.getResultList().get(0)).longValue();
        } else {
            count = (Long) countQuery.getResultList().get(0);
        }
        List<T> result;
        if (count > 0L) {
            result = (List<T>) query.getResultList();
        } else {
            result = new ArrayList<>();
        }
        return new PageImpl(result, pageable, count);
    }

}
