/*
 * Pages DictEntity rows, narrowed by exact matches on whichever of dictCode, dictTitle and
 * dictStatus have a non-null value in the conditions map. A data query and a count query are grown
 * clause by clause in step, then bound with the same parameters. The page slice and total are
 * joined into a PageImpl. The data query has no ORDER BY, so row order across pages is left to the
 * database.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.DictEntity;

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
 * 字典自定义方法
 *
 */
@Repository("DictRepositoryImpl")
public class DictRepositoryImpl implements DictRepositoryCustom {

    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * 分页查询字典
     *
     * @param pageable   分页信息
     * @param conditions 查询条件
     * @return 返回字典分页信息
     */
    @Override
    public Page<DictEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {
        String hql = "from DictEntity u  where 1 = 1";
        String countHql = "select count(*) from DictEntity u where 1 = 1";
        Object dictCode = conditions.get("dictCode");
        if (dictCode != null) {
            hql += " AND u.dictCode = :dictCode ";
            countHql += " AND u.dictCode = :dictCode ";
        }
        Object dictTitle = conditions.get("dictTitle");
        if (dictTitle != null) {
            hql += " AND u.dictTitle = :dictTitle ";
            countHql += " AND u.dictTitle = :dictTitle ";
        }
        Object dictStatus = conditions.get("dictStatus");
        if (dictStatus != null) {
            hql += " AND u.dictStatus = :dictStatus ";
            countHql += " AND u.dictStatus = :dictStatus ";
        }
        Query query = entityManager.createQuery(hql);
        Query countQuery = entityManager.createQuery(countHql);
        // Binding repeats the null checks above, because a parameter set without its clause would
        // be rejected by JPA.
        if (dictCode != null) {
            query.setParameter("dictCode", dictCode);
            countQuery.setParameter("dictCode", dictCode);
        }
        if (dictTitle != null) {
            query.setParameter("dictTitle", dictTitle);
            countQuery.setParameter("dictTitle", dictTitle);
        }
        if (dictStatus != null) {
            query.setParameter("dictStatus", dictStatus);
            countQuery.setParameter("dictStatus", dictStatus);
        }
        // Page 0 of size 20 returns at most the first 20 matching rows.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());
        List<DictEntity> results = query.getResultList();
        // count(*) returns a Long, taken from the count query's only row.
        long count = (long) countQuery.getResultList().get(0);
        PageImpl<DictEntity> currentPage = new PageImpl<DictEntity>(results, pageable, count);

        return currentPage;
    }
}
