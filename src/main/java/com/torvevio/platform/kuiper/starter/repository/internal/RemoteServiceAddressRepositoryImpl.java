/*
 * Runs a paged query for remote service address entities, filtered by an optional code and an
 * optional alias. A row query and a count query are built in step: each filter that is present
 * adds the same clause and binds the same value to both, so the total matches the filtered rows.
 */
package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.RemoteServiceAddressEntity;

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
 * 第三方服务地址对应的持久化对象仓库实现类
 */
@Repository("RemoteServiceAddressRepositoryImpl")
public class RemoteServiceAddressRepositoryImpl implements RemoteServiceAddressRepositoryCustom {
    @PersistenceContext
    @Autowired
    private EntityManager entityManager;

    @Override
    public Page<RemoteServiceAddressEntity> queryPage(Pageable pageable, Map<String, Object> postData) {
        // The always-true "1 = 1" lets every filter be appended with AND.
        String hql = "from RemoteServiceAddressEntity u  where 1 = 1";
        String countHql = "select count(*) from RemoteServiceAddressEntity u where 1 = 1";
        // A missing key or a null value adds no filter; any other value must equal the column
        // exactly.
        Object code = postData.get("code");
        if(code != null) {
            hql += " AND u.code = :code ";
            countHql += " AND u.code = :code ";
        }
        Object alias = postData.get("alias");
        if(alias != null) {
            hql += " AND u.alias = :alias ";
            countHql += " AND u.alias = :alias ";
        }
        Query query = entityManager.createQuery(hql);
        Query countQuery = entityManager.createQuery(countHql);
        // Bind only the names that were appended, since JPA rejects a parameter name the query
        // lacks.
        if(code != null) {
            query.setParameter("code", code);
            countQuery.setParameter("code", code);
        }
        if(alias != null) {
            query.setParameter("alias", alias);
            countQuery.setParameter("alias", alias);
        }
        // The offset is page number times size, so page 2 with size 10 skips 20 rows.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());
        List<RemoteServiceAddressEntity> results = query.getResultList();
        long count = (Long) countQuery.getResultList().get(0);
        PageImpl<RemoteServiceAddressEntity> currentPage = new PageImpl<>(results, pageable, count);
        return currentPage;
    }
}
