/*
 * Runs filtered queries over FrontFileEntity through the injected EntityManager, building JPQL
 * text from a map of optional conditions. queryPage builds a row query and a count query side by
 * side. For each of name, fileClassify and fileStatus that is present, it adds the same clause to
 * both queries and binds the same value. It then wraps one page of rows and the total in a
 * PageImpl. findAllByConditions applies the same three equality filters without paging, and both
 * methods sort newest createTime first.
 */
package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.FrontFileEntity;

import java.util.HashMap;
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

@Repository("FrontFileRepositoryImpl")
public class FrontFileRepositoryImpl implements FrontFileRepositoryCustom {

    @PersistenceContext
    @Autowired
    private EntityManager entityManager;

    @Override
    public Page<FrontFileEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {
        // The always-true 1=1 lets every optional filter begin with AND, whatever combination of
        // filters is present.
        String hql = "from FrontFileEntity front where 1=1 ";

        // The count query repeats every WHERE clause of the row query but has no ORDER BY; the two
        // must stay in step or the page total will not match the rows.
        String countSql = "select count(*) from FrontFileEntity front where 1=1 ";

        Object name = conditions.get("name");
        if (name != null) {
            hql += " AND front.name = :name ";
            countSql += " AND front.name = :name ";
        }
        Object fileClassify = conditions.get("fileClassify");
        if (fileClassify != null) {
            hql += " AND front.fileClassify = :fileClassify ";
            countSql += " AND front.fileClassify = :fileClassify ";
        }
        Object fileStatus = conditions.get("fileStatus");
        if (fileStatus != null) {
            hql += " AND front.fileStatus = :fileStatus ";
            countSql += " AND front.fileStatus = :fileStatus ";
        }
        hql += " order by front.createTime desc ";
        Query query = entityManager.createQuery(hql);
        Query countQuery = entityManager.createQuery(countSql);

        // A parameter is bound only when its clause was added, because JPA rejects setParameter
        // for a name the query text does not contain.
        if (name != null) {
            query.setParameter("name", name);
            countQuery.setParameter("name", name);
        }

        if (fileClassify != null) {
            query.setParameter("fileClassify", fileClassify);
            countQuery.setParameter("fileClassify", fileClassify);
        }

        if (fileStatus != null) {
            query.setParameter("fileStatus", fileStatus);
            countQuery.setParameter("fileStatus", fileStatus);
        }

        // Zero-based page offset: page 2 with size 20 skips 40 rows and returns at most 20.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());

        List<FrontFileEntity> resutls = query.getResultList();

        // A JPQL count(*) returns a single Long row, which becomes the total across all pages.
        Long count = (Long) countQuery.getResultList().get(0);

        return new PageImpl<FrontFileEntity>(resutls, pageable, count);
    }

    /**
     * Front files matching every present name, classify and status condition, newest first.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<FrontFileEntity> findAllByConditions(Map<String, Object> conditions) {
        StringBuilder hql = new StringBuilder("from FrontFileEntity front where 1=1 ");
        Map<String, Object> parameters = new HashMap<>();
        // Each entry is both the entity attribute and the parameter name, so a new filter needs
        // only a new entry here; a null map or a null value skips that filter.
        for (String property : new String[] {"name", "fileClassify", "fileStatus"}) {
            Object value = conditions == null ? null : conditions.get(property);
            if (value != null) {
                hql.append(" AND front.").append(property).append(" = :").append(property).append(' ');
                parameters.put(property, value);
            }
        }
        hql.append(" order by front.createTime desc ");
        Query query = entityManager.createQuery(hql.toString());
        // Binds exactly the values collected above, so every bound name has a matching clause.
        parameters.forEach(query::setParameter);
        return query.getResultList();
    }
}
