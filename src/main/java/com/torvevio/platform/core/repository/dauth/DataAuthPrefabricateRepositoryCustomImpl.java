/*
 * Builds JPQL by hand to find prefabricated data-authority records that belong to the running
 * application and are not logically deleted. findByConditions builds one condition string and a
 * matching parameter map. It appends that same condition to a fetch query and to a count query,
 * then passes both to the inherited queryByConditions helper for paging. findByNameLikeOnlyExpand
 * builds its own query and runs it through the EntityManager, keeping only records whose auth type
 * has expand = 1.
 */
package com.torvevio.platform.core.repository.dauth;

import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.core.entity.dauth.DataAuthPrefabricateEntity;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 预制数据权限自定义Repository实现类
 */
@Repository(value = "DataAuthPrefabricateRepositoryCustomImpl")
public class DataAuthPrefabricateRepositoryCustomImpl implements DataAuthPrefabricateRepositoryCustom, PageRepositoryImpl {
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Bound as projectName in both queries, so every result is limited to this application's
     * records.
     */
    @Value("${spring.application.name:}")
    private String appName;

    @Override
    public Page<DataAuthPrefabricateEntity> findByConditions(Pageable pageable, String name, String code, Integer type, Integer tstatus) {
        StringBuilder hql = new StringBuilder("select d from " + DataAuthPrefabricateEntity.class.getSimpleName() + " d left join fetch d.authType d_authType where 1 = 1 ");
        // The count query has no join, so a condition appended to both strings may refer only to
        // alias d, never to d_authType.
        StringBuilder countHql = new StringBuilder("select count(*) from " + DataAuthPrefabricateEntity.class.getSimpleName() + " d where 1 = 1 ");
        StringBuilder condition = new StringBuilder();
        // These filters always apply; the where 1 = 1 prefix lets this clause and each optional
        // one start with and.
        condition.append(" and d.projectName = :projectName and d.isDelete = false ");
        Map<String, Object> parameterMap = Maps.newHashMap();
        parameterMap.put("projectName", appName);

        if (StringUtils.isNotBlank(name)) {
            // Substring match: a name of abc gives like '%abc%'.
            condition.append(" and d.name like concat('%',:name,'%') ");
            parameterMap.put("name", name);
        }
        if (StringUtils.isNotBlank(code)) {
            condition.append(" and d.code = :code ");
            parameterMap.put("code", code);
        }
        if (type != null) {
            condition.append(" and d.type = :type ");
            parameterMap.put("type", type);
        }
        if (tstatus != null) {
            condition.append(" and d.tstatus = :tstatus ");
            parameterMap.put("tstatus", tstatus);
        }
        // Both query strings get the same condition and share parameterMap, so each named
        // parameter has exactly one entry.
        return this.queryByConditions(entityManager, hql.append(condition).toString(), countHql.append(condition).toString(), parameterMap, pageable, false, DataAuthPrefabricateEntity.class);
    }

    @Override
    public List<DataAuthPrefabricateEntity> findByNameLikeOnlyExpand(String name) {
        StringBuilder hql = new StringBuilder("select d from " + DataAuthPrefabricateEntity.class.getSimpleName() + " d left join fetch d.authType d_authType where 1 = 1 ");
        if (StringUtils.isNotBlank(name)) {
            hql.append(" and d.name like concat('%',:name,'%') ");
        }
        // The expand test is on the joined auth type, so records with no auth type drop out even
        // though the join is a left join.
        hql.append(" and d.projectName = :projectName and d.isDelete = false and d_authType.expand = 1 ");
        hql.append(" order by d_authType.expand , d_authType.sortIndex , d.sortIndex");
        Query query = entityManager.createQuery(hql.toString());
        // This must match the check above, because JPA throws IllegalArgumentException when a
        // parameter is set that the query does not contain.
        if (StringUtils.isNotBlank(name)) {
            query.setParameter("name", name);
        }
        query.setParameter("projectName", appName);
        return query.getResultList();
    }
}
