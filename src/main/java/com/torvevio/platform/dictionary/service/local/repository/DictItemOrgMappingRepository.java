/*
 * Spring Data JPA repository for the rows that tie an organization code to a dictionary item. It
 * provides a native, paged join that starts from extended organizations not marked deleted, a
 * single-row lookup by code, and a native delete by code. The map-driven queries come from
 * DictItemOrgMappingRepositoryCustom.
 */
package com.torvevio.platform.dictionary.service.local.repository;

import com.torvevio.platform.dictionary.service.local.entity.DictItemOrgMappingEntity;
import com.torvevio.platform.dictionary.service.local.repository.internal.DictItemOrgMappingRepositoryCustom;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DictItemOrgMappingRepository extends JpaRepository<DictItemOrgMappingEntity, String>,
		JpaSpecificationExecutor<DictItemOrgMappingEntity>, DictItemOrgMappingRepositoryCustom {
	/**
	 * The count query repeats the select's joins and filter without the ORDER BY, so both must
	 * change together or page totals drift. Because edi.dict_sort is compared in WHERE,
	 * organizations with no mapping or item drop out despite the LEFT JOINs.
	 */
	@Query(value = "select ediom.* from engine_organization_extend eoe "
			+ "LEFT JOIN engine_org eo on eoe.organization_id = eo.id "
			+ " LEFT JOIN engine_dict_item_org_mapping ediom on ediom.org_code = eo.org_code "
			+ " LEFT JOIN engine_dict_item edi on edi.id = ediom.dict_item"
			+ " where eoe.is_delete = 0 and edi.dict_sort = :sort order by eo.create_time", countQuery = "select count(ediom.id) from engine_organization_extend eoe "
			+ "LEFT JOIN engine_org eo on eoe.organization_id = eo.id "
			+ " LEFT JOIN engine_dict_item_org_mapping ediom on ediom.org_code = eo.org_code "
			+ " LEFT JOIN engine_dict_item edi on edi.id = ediom.dict_item"
			+ " where eoe.is_delete = 0 and edi.dict_sort = :sort", nativeQuery = true)
	Page<DictItemOrgMappingEntity> queryPage(@Param("sort") Integer sort, Pageable pageable);

	/**
	 * The item is fetch-joined so callers can read dictItem after the session closes; Spring Data
	 * returns null when no row matches and fails if several rows share the code.
	 */
	@Query("select dome from DictItemOrgMappingEntity dome left join fetch dome.dictItem where dome.orgCode = :code")
	DictItemOrgMappingEntity findByOrgCode(@Param("code") String code);

	@Modifying
	@Query(value = "DELETE  FROM engine_dict_item_org_mapping WHERE org_code = :code", nativeQuery = true)
	void deleteByOrgCode(@Param("code") String orgCode);
}
