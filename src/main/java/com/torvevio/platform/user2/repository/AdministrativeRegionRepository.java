/*
 * Spring Data JPA repository for administrative regions. It combines generated CRUD, specification
 * queries and the custom fragment with three JPQL lookups: by id, by level and by region code.
 */
package com.torvevio.platform.user2.repository;

import com.torvevio.platform.user2.entity.AdministrativeRegionEntity;
import com.torvevio.platform.user2.repository.internal.AdministrativeRegionRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 行政区域 repository
 * 
 */
@Repository("AdministrativeRegionEntityRepository")
public interface AdministrativeRegionRepository extends JpaRepository<AdministrativeRegionEntity, String>, JpaSpecificationExecutor<AdministrativeRegionEntity>
		, AdministrativeRegionRepositoryCustom {

	/**
	 * Fetch-joins parent, children and orgs in one query. Distinct folds the repeated root rows
	 * that the collection joins produce back into one entity. An id that matches nothing gives
	 * null.
	 */
	@Query("select distinct ar from AdministrativeRegionEntity ar " + " left join fetch ar.parent p "
			+ " left join fetch ar.children c " + " left join fetch ar.orgs o " + " where ar.id=:id ")
	AdministrativeRegionEntity findDetailsById(@Param("id") String id);
	
	/**
	 * Returns every region whose regionLevel equals the argument, or an empty list when none
	 * matches.
	 */
	@Query("select distinct ad from AdministrativeRegionEntity ad where ad.regionLevel = :regionLevel ")
	List<AdministrativeRegionEntity> findByRegionLevel(@Param("regionLevel") Integer regionLevel);
	
	/**
	 * 通过区域编码查询行政区域实体
	 * 
	 * @param code
	 *            区域编码
	 * @return 行政区域实体
	 */
	@Query("select r from AdministrativeRegionEntity r where r.regionCode = :code")
	AdministrativeRegionEntity findByRegionCode(@Param("code") String code);
}
