/*
 * Repository for administrative regions that supports specifications and lets callers walk the
 * region tree: start from the roots returned by findByNullParent, then descend one level at a time
 * with findByParentId. Other queries look regions up by code, level or bound organization, and
 * most sort by regionCode.
 */
package com.torvevio.platform.user.service.local.repository;

import com.torvevio.platform.user.service.local.entity.AdministrativeRegionEntity;
import com.torvevio.platform.user.service.local.repository.internal.AdministrativeRegionRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 行政区域的数据层
 */
@Repository("AdministrativeRegionV1Repository")
public interface AdministrativeRegionRepository extends
        JpaRepository<AdministrativeRegionEntity, String>, JpaSpecificationExecutor<AdministrativeRegionEntity>,
        AdministrativeRegionRepositoryCustom {

    /**
     * Loads every region with its parent in one select instead of one extra select per region; the
     * order is by regionCode.
     */
    @Query("select distinct ar from AdministrativeRegionV1Entity ar left join fetch ar.parent order by ar.regionCode")
    List<AdministrativeRegionEntity> findAllDetails();

    /**
     * Roots of the region tree are the regions whose parent is null.
     */
    @Query("select ar from AdministrativeRegionV1Entity ar where ar.parent is null order by ar.regionCode")
    List<AdministrativeRegionEntity> findByNullParent();

    /**
     * Returns direct children only; deeper levels need repeated calls with each child's id.
     */
    @Query("select ar from AdministrativeRegionV1Entity ar where ar.parent.id = :parentId order by ar.regionCode")
    List<AdministrativeRegionEntity> findByParentId(@Param("parentId") String parentId);

    /** 组织机构绑定的指定级别的行政区域 */
    @Query("select distinct ar from AdministrativeRegionV1Entity ar inner join ar.orgs o where o.id = :orgId and ar.regionLevel = :level order by ar.regionCode")
    List<AdministrativeRegionEntity> findByOrgIdAndLevel(@Param("orgId") String orgId, @Param("level") Integer level);

    /**
     * Returns null when no region has the code; more than one match makes Spring Data throw.
     */
    @Query("select ar from AdministrativeRegionV1Entity ar where ar.regionCode = :code")
    AdministrativeRegionEntity findByRegionCode(@Param("code") String code);

    @Query("select ar from AdministrativeRegionV1Entity ar where ar.regionLevel = :regionLevel order by ar.regionCode")
    List<AdministrativeRegionEntity> findByRegionLevel(@Param("regionLevel") Integer regionLevel);

    /**
     * Same query as findDetailsById in AdministrativeRegionEntityRepository: parent and children
     * are fetched together, and distinct removes the duplicates from the children join.
     */
    @Query("select distinct ar from AdministrativeRegionV1Entity ar left join fetch ar.parent left join fetch ar.children where ar.id = :id")
    AdministrativeRegionEntity findDetailsById(@Param("id") String id);
}
