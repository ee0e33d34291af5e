/*
 * Looks up templates through the injected EntityManager with JPQL built from whichever filters are
 * present. findByConditions appends the same filters to a list query and a count query, binds
 * values under the same null checks, and returns the requested slice together with the overall
 * total. findAllByConditions takes its filters from a template's non-null fields, using
 * putCondition to add each clause and record its value in a map, and then binds that map once the
 * query exists. Neither method keeps state between calls.
 */
package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.TemplateEntity;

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

@Repository("TemplateRepositoryImpl")
public class TemplateRepositoryImpl implements TemplateRepositoryCustom {

    @PersistenceContext
    @Autowired
    private EntityManager entityManager;

    /**
     * Returns one page of templates, newest first, with maintainers fetched.
     * Conditions must not be null, and present keys are combined with AND.
     */
    @Override
    public Page<TemplateEntity> findByConditions(Pageable pageable, Map<String, Object> conditions) {
        // A template with several maintainers comes back once per maintainer from the fetch join,
        // so distinct collapses those rows into one entity.
        String hql = "select distinct te from TemplateEntity te left join fetch te.maintainers mt " +
                "where 1=1 ";

        // There are no joins here because every filter below touches only template fields.
        String countHql = "select count(*) from TemplateEntity te where 1=1 ";

        // The key isDefault binds to the parameter named defaultVersion, so renaming one side
        // requires the other to follow.
        Object isDefault = conditions.get("isDefault");
        // A key that maps to null is handled the same as a missing key, so no clause is added for
        // it.
        if (isDefault != null) {
            hql += " AND te.defaultVersion = :defaultVersion ";
            countHql += " AND te.defaultVersion = :defaultVersion ";
        }

        Object domain = conditions.get("domain");
        if (domain != null) {
            hql += " AND te.domain = :domain ";
            countHql += " AND te.domain = :domain ";
        }

        // The map key, the entity field and the parameter name are all spelled porjectName here,
        // so a caller must use that exact key.
        Object porjectName = conditions.get("porjectName");
        if (porjectName != null) {
            hql += " AND te.porjectName = :porjectName ";
            countHql += " AND te.porjectName = :porjectName ";
        }

        Object cversion = conditions.get("cversion");
        if (cversion != null) {
            hql += " AND te.cversion = :cversion ";
            countHql += " AND te.cversion = :cversion ";
        }

        Object code = conditions.get("code");
        if (code != null) {
            hql += " AND te.code = :code ";
            countHql += " AND te.code = :code ";
        }

        Object tstatus = conditions.get("tstatus");
        if (tstatus != null) {
            hql += " AND te.tstatus = :tstatus ";
            countHql += " AND te.tstatus = :tstatus ";
        }

        Object type = conditions.get("type");
        if (type != null) {
            hql += " AND te.type = :type ";
            countHql += " AND te.type = :type ";
        }

        // createStart and createEnd are inclusive bounds on createTime.
        Object createStart = conditions.get("createStart");
        // The two bounds are independent: giving only createStart leaves the range open at the
        // end.
        if (createStart != null) {
            hql += " AND te.createTime >= :createStart ";
            countHql += " AND te.createTime >= :createStart ";
        }

        Object createEnd = conditions.get("createEnd");
        if (createEnd != null) {
            hql += " AND te.createTime <= :createEnd ";
            countHql += " AND te.createTime <= :createEnd ";
        }

        // Because name is a partial match, a value such as "ord" matches "order" and "record".
        Object name = conditions.get("name");
        if (name != null) {
            // Substring match on name; % or _ in the value also act as wildcards.
            hql += " AND te.name like CONCAT('%',:name,'%') ";
            countHql += " AND te.name like CONCAT('%',:name,'%') ";
        }

        // Only the list query is ordered, because ordering does not change a count.
        hql += " ORDER BY te.createTime desc ";

        // Both queries are created only after every clause has been appended, because the query
        // text is fixed once it is created.
        Query query = entityManager.createQuery(hql);
        Query countQuery = entityManager.createQuery(countHql);
        // Each binding must stay under the same check as its clause, since JPA rejects a parameter
        // name the query does not contain.
        if (isDefault != null) {
            query.setParameter("defaultVersion", isDefault);
            countQuery.setParameter("defaultVersion", isDefault);
        }

        if (domain != null) {
            query.setParameter("domain", domain);
            countQuery.setParameter("domain", domain);
        }

        if (porjectName != null) {
            query.setParameter("porjectName", porjectName);
            countQuery.setParameter("porjectName", porjectName);
        }

        if (cversion != null) {
            query.setParameter("cversion", cversion);
            countQuery.setParameter("cversion", cversion);
        }

        if (code != null) {
            query.setParameter("code", code);
            countQuery.setParameter("code", code);
        }

        if (tstatus != null) {
            query.setParameter("tstatus", tstatus);
            countQuery.setParameter("tstatus", tstatus);
        }

        if (type != null) {
            query.setParameter("type", type);
            countQuery.setParameter("type", type);
        }

        if (createStart != null) {
            query.setParameter("createStart", createStart);
            countQuery.setParameter("createStart", createStart);
        }

        if (createEnd != null) {
            query.setParameter("createEnd", createEnd);
            countQuery.setParameter("createEnd", createEnd);
        }

        if (name != null) {
            query.setParameter("name", name);
            countQuery.setParameter("name", name);
        }

        // The offset is page number times size, e.g. page 4 of size 25 skips 100 rows.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());

        // The untyped list that getResultList returns is assigned straight to the typed list.
        List<TemplateEntity> resutls = query.getResultList();

        // JPQL count(*) yields a Long in the single result row.
        Long count = (Long) countQuery.getResultList().get(0);

        // The total comes from the separate count, so a short last page still reports the full
        // number of matches.
        return new PageImpl<TemplateEntity>(resutls, pageable, count);
    }

    /**
     * Templates matching every non-null code, version, name, type, status and project of the
     * condition, newest first.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<TemplateEntity> findAllByConditions(TemplateEntity condition) {
        StringBuilder hql = new StringBuilder("from TemplateEntity te where 1=1 ");
        Map<String, Object> parameters = new HashMap<>();
        // A null condition adds no filters and returns every template, newest first.
        if (condition != null) {
            putCondition(hql, parameters, "code", condition.getCode());
            putCondition(hql, parameters, "cversion", condition.getCversion());
            putCondition(hql, parameters, "name", condition.getName());
            putCondition(hql, parameters, "type", condition.getType());
            putCondition(hql, parameters, "tstatus", condition.getTstatus());
            putCondition(hql, parameters, "projectName", condition.getProjectName());
        }
        hql.append(" ORDER BY te.createTime desc ");
        Query query = entityManager.createQuery(hql.toString());
        // Each entry in the map was added together with its placeholder, so every placeholder in
        // the text gets exactly one value.
        parameters.forEach(query::setParameter);
        return query.getResultList();
    }

    /**
     * Uses property as both the entity field path and the parameter name, so it must be a real
     * TemplateEntity field name. For example, code "A1" appends " AND te.code = :code " and maps
     * code to "A1", while a null value changes nothing.
     */
    private void putCondition(StringBuilder hql, Map<String, Object> parameters, String property, Object value) {
        if (value != null) {
            hql.append(" AND te.").append(property).append(" = :").append(property).append(' ');
            parameters.put(property, value);
        }
    }
}
