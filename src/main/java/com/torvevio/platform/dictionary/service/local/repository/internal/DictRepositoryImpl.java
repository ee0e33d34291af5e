/*
 * Hand-built JPQL for the dictionary repository, run through the injected EntityManager. queryPage
 * adds an equality filter for each non-null condition to both a row query and a matching count
 * query, binds the same values to both, then wraps one page of rows and the total into a Page.
 * findDetailsByCodeAndStatus fetches one dictionary with its category and items, filtered by code
 * and item status when those are given.
 */
package com.torvevio.platform.dictionary.service.local.repository.internal;

import com.torvevio.platform.dictionary.service.local.entity.DictEntity;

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
import org.springframework.stereotype.Repository;

/**
 * 字典-实体类Repository的自定义接口实现类
 *
 */

@Repository("DictRepositoryImpl")
public class DictRepositoryImpl implements DictRepositoryCustom {

    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * These are both the keys of the conditions map and the JPQL parameter names, so the two must
     * match for setParameter to bind.
     */
    private static final String DICT_CODE = "dictCode";

    private static final String DICT_TITLE = "dictTitle";

    private static final String DICT_STATUS = "dictStatus";

    private static final String DICT_TYPE = "dictType";


    /**
     * 分页查找数据字典
     *
     * @param pageable
     * @param conditions
     * @return
     */
    @Override
    public Page<DictEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {
        // The always-true 1 = 1 lets every optional filter begin with AND, whether or not an
        // earlier filter was added.
        String hql = "from DictEntity u "
                + " where 1 = 1";
        String countHql = "select count(*) from DictEntity u where 1 = 1";

        // conditions must not be null. Keys that are absent or map to null add no filter, so an
        // empty map pages through all dictionaries.
        Object dictCode = conditions.get(DICT_CODE);
        if (dictCode != null) {
            hql = hql + " AND u.dictCode = :dictCode ";
            countHql = countHql + " AND u.dictCode = :dictCode ";
        }

        Object dictTitle = conditions.get(DICT_TITLE);
        if (dictTitle != null) {
            hql = hql + " AND u.dictTitle = :dictTitle ";
            countHql = countHql + " AND u.dictTitle = :dictTitle ";
        }

        Object dictStatus = conditions.get(DICT_STATUS);
        if (dictStatus != null) {
            hql = hql + " AND u.dictStatus = :dictStatus ";
            countHql = countHql + " AND u.dictStatus = :dictStatus ";
        }

        Object dictType = conditions.get(DICT_TYPE);
        if (dictType != null) {
            hql = hql + " AND u.dictType = :dictType ";
            countHql = countHql + " AND u.dictType = :dictType ";
        }

        Query query = this.entityManager.createQuery(hql);
        Query countQuery = this.entityManager.createQuery(countHql);

        if (dictCode != null) {
            query.setParameter(DICT_CODE, dictCode);
            countQuery.setParameter(DICT_CODE, dictCode);
        }

        if (dictTitle != null) {
            query.setParameter(DICT_TITLE, dictTitle);
            countQuery.setParameter(DICT_TITLE, dictTitle);
        }

        if (dictStatus != null) {
            query.setParameter(DICT_STATUS, dictStatus);
            countQuery.setParameter(DICT_STATUS, dictStatus);
        }

        if (dictType != null) {
            query.setParameter(DICT_TYPE, dictType);
            countQuery.setParameter(DICT_TYPE, dictType);
        }
        // Zero-based page offset: page 2 with size 10 starts at row 20 and returns at most 10
        // rows. The query has no order by, so the database decides row order across pages.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());
        List<DictEntity> results = query.getResultList();
        // A JPQL count yields a Long, and the count query returns exactly one row.
        long count = (Long) countQuery.getResultList().get(0);
        return (Page<DictEntity>) new PageImpl(results, pageable, count);
    }


    /**
     * 根据字典编码，字典项状态获取表示状态的单个字典实体对象
     *
     * @param dictCode
     * @param status
     */
    @Override
    public DictEntity findDetailsByCodeAndStatus(String dictCode, Boolean status) {
        StringBuilder hql = new StringBuilder(
                "from DictEntity de left join fetch de.category dec left join fetch de.dictItems items where 1 = 1 ");
        // A blank code adds no code filter. The status filter applies to the joined items, so only
        // rows whose items have that status match.
        if (StringUtils.isNotBlank(dictCode)) {
            hql.append(" AND de.dictCode = :dictCode ");
        }
        if (status != null) {
            hql.append(" AND items.dictItemStatus = :status ");
        }
        hql.append(" order by items.dictItemStatus ");
        Query query = this.entityManager.createQuery(hql.toString());

        if (StringUtils.isNotBlank(dictCode)) {
            query.setParameter(DICT_CODE, dictCode);
        }
        if (status != null) {
            query.setParameter("status", status);
        }
        // No matching row raises NoResultException. Several distinct dictionaries, which a blank
        // code can produce, raise NonUniqueResultException.
        return (DictEntity) query.getSingleResult();
    }

}
