/*
 * Pages through position levels filtered by tenant code, code and a name substring taken from a
 * condition map. One clause string is built once and spliced into two queries: a row query ordered
 * by code and a count query with no ordering. Both queries, the shared parameter map and the page
 * request are passed to queryByConditions from PageRepositoryImpl, which produces the page.
 */
package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.user2.entity.PositionLevelEntity;
import com.google.common.collect.Maps;
import java.util.Map;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 职级扩展 Jpa 持久化 Repository 实现
 */
@Repository("PositionLevelRepositoryImpl")
public class PositionLevelRepositoryImpl implements PositionLevelRepositoryCustom, PageRepositoryImpl {
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * 条件键：tenantCode、code（精确），name（模糊）
     */
    @Override
    public Page<PositionLevelEntity> findByConditions(Pageable pageable, Map<String, Object> condition) {
        Map<String, Object> parameters = Maps.newHashMap();
        StringBuilder conditionHql = new StringBuilder();
        // A null map leaves both queries unfiltered, so every position level is paged.
        if (condition != null) {
            if (condition.get("tenantCode") != null) {
                conditionHql.append(" AND pl.tenantCode = :tenantCode ");
                parameters.put("tenantCode", condition.get("tenantCode"));
            }
            if (condition.get("code") != null) {
                conditionHql.append(" AND pl.code = :code ");
                parameters.put("code", condition.get("code"));
            }
            if (condition.get("name") != null) {
                // Substring match: name "senior" becomes '%senior%', so "Senior Engineer" matches
                // only if the database comparison ignores case.
                conditionHql.append(" AND pl.name like CONCAT('%',:name,'%') ");
                parameters.put("name", condition.get("name"));
            }
        }
        // Only the row query gets the ordering. The count query reuses the same conditions, so its
        // total matches the filtered rows.
        String hql = "from PositionLevelEntity pl where 1 = 1 " + conditionHql + " order by pl.code ";
        String countHql = "select count(pl.id) from PositionLevelEntity pl where 1 = 1 " + conditionHql;
        return queryByConditions(entityManager, hql, countHql, parameters, pageable, false, null);
    }
}
