/*
 * Spring Data repository over AdministrativeRegionV1Entity keyed by String id, adding two JPQL
 * queries to the inherited CRUD and custom fragment methods.
 */
package com.torvevio.platform.user.service.local.repository;

import com.torvevio.platform.user.service.local.entity.AdministrativeRegionEntity;
import com.torvevio.platform.user.service.local.repository.internal.AdministrativeRegionRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 行政区域（实体服务）的数据层
 */
@Repository("AdministrativeRegionEntityV1Repository")
public interface AdministrativeRegionEntityRepository extends JpaRepository<AdministrativeRegionEntity, String>,
        AdministrativeRegionRepositoryCustom {

    /**
     * Fetching children multiplies rows per region; distinct folds them into one entity, and null
     * is returned when the id is absent.
     */
    @Query("select distinct ar from AdministrativeRegionV1Entity ar left join fetch ar.parent left join fetch ar.children where ar.id = :id")
    AdministrativeRegionEntity findDetailsById(@Param("id") String id);

    /**
     * Equality test, so a null level matches nothing; results come back in ascending regionCode
     * order.
     */
    @Query("select ar from AdministrativeRegionV1Entity ar where ar.regionLevel = :regionLevel order by ar.regionCode")
    List<AdministrativeRegionEntity> findByRegionLevel(@Param("regionLevel") Integer regionLevel);
}
