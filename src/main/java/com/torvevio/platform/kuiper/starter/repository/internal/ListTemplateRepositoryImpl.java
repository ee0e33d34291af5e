/*
 * Implements custom list-template queries by building JPQL at run time on the injected
 * EntityManager. Each method starts from an always-true where clause. It appends an equality
 * filter for each condition value that is not null, binds those values as named parameters, and
 * sorts newest first by creation time. The paged method keeps a data query and a count query in
 * step, so the returned page carries the total match count.
 */
package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.ListTemplateEntity;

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

@Repository(value = "ListTemplateRepositoryImpl")
public class ListTemplateRepositoryImpl implements ListTemplateRepositoryCustom {
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Page<ListTemplateEntity> findByConditions(Pageable pageable, Map<String, Object> conditions) {
        // The always-true 1=1 lets every optional filter below begin with AND, whatever filters
        // came before it.
        String hql = "from ListTemplateEntity le where 1= 1  ";
        // The count query gets the same filters but no ordering, so its total counts exactly the
        // rows being paged.
        String countHql = "select count(*) from ListTemplateEntity le where 1 = 1 ";
        // Only the code, cversion and name keys are read, and a key mapped to null adds no filter.
        Object code = conditions.get("code");
        if (code != null) {
            hql += " AND le.code = :code ";
            countHql += " AND le.code = :code ";
        }
        Object cversion = conditions.get("cversion");
        if (cversion != null) {
            hql += " AND le.cversion = :cversion ";
            countHql += " AND le.cversion = :cversion ";
        }
        Object name = conditions.get("name");
        if (name != null) {
            hql += " AND le.name = :name ";
            countHql += " AND le.name = :name ";
        }
        hql += " order by le.createTime desc ";

        Query query = entityManager.createQuery(hql);
        Query countQuery = entityManager.createQuery(countHql);

        // Parameters are bound only when their clause was appended, since JPA rejects binding a
        // name the query lacks.
        if (code != null) {
            query.setParameter("code", code);
            countQuery.setParameter("code", code);
        }

        if (cversion != null) {
            query.setParameter("cversion", cversion);
            countQuery.setParameter("cversion", cversion);
        }
        if (name != null) {
            query.setParameter("name", name);
            countQuery.setParameter("name", name);
        }

        // For example, page 2 with size 20 skips 40 rows and returns rows 41 to 60.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());

        List<ListTemplateEntity> resutls = query.getResultList();
        @SuppressWarnings("unchecked")
        long count = ((List<Long>) countQuery.getResultList()).get(0).longValue();
        return new PageImpl<ListTemplateEntity>(resutls, pageable, count);
    }

    /**
     * List templates matching every non-null code, version, name and project of the condition,
     * newest first.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<ListTemplateEntity> findAllByConditions(ListTemplateEntity condition) {
        StringBuilder hql = new StringBuilder("from ListTemplateEntity le where 1=1 ");
        Map<String, Object> parameters = new HashMap<>();
        if (condition != null) {
            // Property names double as parameter names, and this array must stay index-aligned
            // with the values array.
            String[] properties = {"code", "cversion", "name", "projectName"};
            Object[] values = {condition.getCode(), condition.getCversion(), condition.getName(), condition.getProjectName()};
            for (int i = 0; i < properties.length; i++) {
                if (values[i] != null) {
                    hql.append(" AND le.").append(properties[i]).append(" = :").append(properties[i]).append(' ');
                    parameters.put(properties[i], values[i]);
                }
            }
        }
        hql.append(" order by le.createTime desc ");
        Query query = entityManager.createQuery(hql.toString());
        parameters.forEach(query::setParameter);
        return query.getResultList();
    }
}
