/*
 * Runs a paged query for remote service entities with up to four optional equality filters:
 * service type, the linked address's code and alias, and request method. A row query and a count
 * query are built in step: each filter that is present adds the same clause and bound value to
 * both, so the total counts the same rows the pages come from.
 */
package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.RemoteServiceEntity;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * 第三方服务对应的持久化对象仓库实现类
 */
@Service("RemoteServiceRepositoryImpl")
public class RemoteServiceRepositoryImpl implements RemoteServiceRepositoryCustom {

    @PersistenceContext
    @Autowired
    private EntityManager entityManager;

    @Override
    public Page<RemoteServiceEntity> queryPage(Pageable pageable, Map<String, Object> postData) {
        // The always-true "1 = 1" lets each filter start with AND whichever others are present.
        String hql = "from RemoteServiceEntity u  where 1 = 1";
        String countHql = "select count(*) from RemoteServiceEntity u where 1 = 1";
        // Map values go to the query unconverted; a missing key or a null value skips that filter.
        Object remoteServiceType = postData.get("remoteServiceType");
        if(remoteServiceType != null) {
            hql += " AND u.remoteServiceType = :remoteServiceType ";
            countHql += " AND u.remoteServiceType = :remoteServiceType ";
        }
        Object addressCode = postData.get("addressCode");
        if(addressCode != null) {
            // The path through remoteServiceAddress reaches the linked address entity, so the code
            // and alias filters compare that entity's fields.
            hql += " AND u.remoteServiceAddress.code = :addressCode ";
            countHql += " AND u.remoteServiceAddress.code = :addressCode ";
        }
        Object addressAlias = postData.get("addressAlias");
        if(addressAlias != null) {
            hql += " AND u.remoteServiceAddress.alias = :addressAlias ";
            countHql += " AND u.remoteServiceAddress.alias = :addressAlias ";
        }
        Object requestMethod = postData.get("requestMethod");
        if(requestMethod != null) {
            hql += " AND u.requestMethod = :requestMethod ";
            countHql += " AND u.requestMethod = :requestMethod ";
        }
        Query query = entityManager.createQuery(hql);
        Query countQuery = entityManager.createQuery(countHql);
        // Parameters are bound only for clauses that were appended, since JPA rejects a name the
        // query lacks.
        if(remoteServiceType != null) {
            query.setParameter("remoteServiceType", remoteServiceType);
            countQuery.setParameter("remoteServiceType", remoteServiceType);
        }
        if(addressCode != null) {
            query.setParameter("addressCode", addressCode);
            countQuery.setParameter("addressCode", addressCode);
        }
        if(addressAlias != null) {
            query.setParameter("addressAlias", addressAlias);
            countQuery.setParameter("addressAlias", addressAlias);
        }
        if(requestMethod != null) {
            query.setParameter("requestMethod", requestMethod);
            countQuery.setParameter("requestMethod", requestMethod);
        }
        // Page 0 with size 20 reads rows 0 to 19, and page 3 skips 60 rows.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());
        List<RemoteServiceEntity> results = query.getResultList();
        // count(*) returns one Long row, the total across all pages, which PageImpl uses to work
        // out the page count.
        long count = (Long) countQuery.getResultList().get(0);
        PageImpl<RemoteServiceEntity> currentPage = new PageImpl<>(results, pageable, count);
        return currentPage;
    }
}
