/*
 * Pages InstanceViewEntity rows filtered by a map of optional conditions, using the injected
 * EntityManager. queryPage builds a JPQL row query and a count query in parallel, appending the
 * same clause to both for each key that is present. It then binds every present value to both
 * queries and limits the row query to the requested page. The rows and the total are returned in a
 * PageImpl, ordered newest createTime first.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.InstanceViewEntity;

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

@Repository("InstanceViewRepositoryImpl")
public class InstanceViewRepositoryImpl implements InstanceViewRepositoryCustom {

    @PersistenceContext
    @Autowired
    private EntityManager entityManager;

    @Override
    public Page<InstanceViewEntity> queryPage(Pageable pageable, Map<String,Object> conditions){
        // The 1=1 gives every optional clause a leading AND, so clauses can be combined in any
        // mix.
        String hql = "from InstanceViewEntity ins where 1=1 ";

        String countSql = "select count(*) from InstanceViewEntity ins where 1=1 ";

        // Map keys do not always match attribute names: code filters templateCode, instanceId
        // filters id, and userName filters creatorUserName.
        Object code = conditions.get("code");
        if(code != null){
            hql += " AND ins.templateCode = :code ";
            countSql += " AND ins.templateCode = :code ";
        }

        Object instanceId = conditions.get("instanceId");
        if(instanceId != null){
            hql += " AND ins.id = :instanceId ";
            countSql += " AND ins.id = :instanceId ";
        }

        Object templateName = conditions.get("templateName");
        if(templateName != null){
            hql += " AND ins.templateName = :templateName ";
            countSql += " AND ins.templateName = :templateName ";
        }

        Object cversion = conditions.get("cversion");
        if(cversion != null){
            hql += " AND ins.cversion = :cversion ";
            countSql += " AND ins.cversion = :cversion ";
        }

        Object domain = conditions.get("domain");
        if(domain != null){
            hql += " AND ins.domain = :domain ";
            countSql += " AND ins.domain = :domain ";
        }

        Object porjectName = conditions.get("porjectName");
        if(porjectName != null){
            hql += " AND ins.porjectName = :porjectName ";
            countSql += " AND ins.porjectName = :porjectName ";
        }

        // beginCreateTime and endCreateTime are inclusive bounds that work alone or together; with
        // both set, rows whose createTime falls between them, both ends included, are kept.
        Object beginCreateTime = conditions.get("beginCreateTime");
        if(beginCreateTime != null){
            hql += " AND ins.createTime >= :beginCreateTime ";
            countSql += " AND ins.createTime >= :beginCreateTime ";
        }

        Object endCreateTime = conditions.get("endCreateTime");
        if(endCreateTime != null){
            hql += " AND ins.createTime <= :endCreateTime ";
            countSql += " AND ins.createTime <= :endCreateTime ";
        }

        Object userName = conditions.get("userName");
        if(userName != null){
            hql += " AND ins.creatorUserName = :userName ";
            countSql += " AND ins.creatorUserName = :userName ";
        }
        hql += " order by ins.createTime desc ";

        // Both queries are created only after all clauses are appended, because the query text is
        // fixed when it is created.
        Query query = entityManager.createQuery(hql);
        Query countQuery = entityManager.createQuery(countSql);

        // Each value is bound only when its clause exists, since JPA rejects a parameter name
        // absent from the query. Named parameters let the binding order differ from the clause
        // order, as with cversion and templateName here.
        if(code != null){
            query.setParameter("code", code);
            countQuery.setParameter("code", code);
        }

        if(instanceId != null){
            query.setParameter("instanceId", instanceId);
            countQuery.setParameter("instanceId", instanceId);
        }

        if(cversion != null){
            query.setParameter("cversion", cversion);
            countQuery.setParameter("cversion", cversion);
        }

        if(templateName != null){
            query.setParameter("templateName", templateName);
            countQuery.setParameter("templateName", templateName);
        }

        if(domain != null){
            query.setParameter("domain", domain);
            countQuery.setParameter("domain", domain);
        }

        if(porjectName != null){
            query.setParameter("porjectName", porjectName);
            countQuery.setParameter("porjectName", porjectName);
        }

        if(beginCreateTime != null){
            query.setParameter("beginCreateTime", beginCreateTime);
            countQuery.setParameter("beginCreateTime", beginCreateTime);
        }

        if(endCreateTime != null){
            query.setParameter("endCreateTime", endCreateTime);
            countQuery.setParameter("endCreateTime", endCreateTime);
        }

        if (userName != null) {
            query.setParameter("userName", userName);
            countQuery.setParameter("userName", userName);
        }

        // The offset is page number times page size: page 0 of size 10 reads rows 0 to 9, and page
        // 3 reads rows 30 to 39.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());

        List<InstanceViewEntity> resutls = query.getResultList();

        // The count query returns one row holding a Long, which PageImpl uses as the total across
        // all pages.
        Long count = (Long) countQuery.getResultList().get(0);

        PageImpl<InstanceViewEntity> currentPage = new PageImpl<InstanceViewEntity>(resutls, pageable, count);
        return currentPage;

    }
}
