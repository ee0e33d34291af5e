/*
 * Looks up administrative regions with a JPQL query that has one optional filter and is sorted by
 * regionCode ascending. A null conditions object or a null regionLevel returns every region.
 */
package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.user2.entity.AdministrativeRegionEntity;
import com.torvevio.platform.user2.sdk.dto.AdministrativeRegionConditionDto;
import java.util.List;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 行政区域扩展 Jpa 持久化 Repository 实现
 */
@Repository("AdministrativeRegionRepositoryImpl")
public class AdministrativeRegionRepositoryImpl implements AdministrativeRegionRepositoryCustom {
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<AdministrativeRegionEntity> findByConditions(AdministrativeRegionConditionDto conditions) {
        // The always-true 1 = 1 lets each optional filter be appended starting with AND.
        StringBuilder hql = new StringBuilder("from AdministrativeRegionEntity ar where 1 = 1 ");
        Integer regionLevel = conditions == null ? null : conditions.getRegionLevel();
        if (regionLevel != null) {
            hql.append(" AND ar.regionLevel = :regionLevel ");
        }
        hql.append(" order by ar.regionCode asc ");
        TypedQuery<AdministrativeRegionEntity> query = entityManager.createQuery(hql.toString(), AdministrativeRegionEntity.class);
        // This test must repeat the one above, because binding a parameter the query lacks, or
        // leaving one unbound, makes the query fail. For regionLevel 2 the text ends AND
        // ar.regionLevel = :regionLevel order by ar.regionCode asc, with 2 bound.
        if (regionLevel != null) {
            query.setParameter("regionLevel", regionLevel);
        }
        return query.getResultList();
    }
}
