/*
 * Spring Data JPA repository for data view groups, each of which may belong to a data source.
 * Every query except the status-free no-argument findByDataSource fetches that source eagerly.
 * Groups with no source are reached only through the no-argument overload or findDetails.
 */
package com.torvevio.platform.formengine.starter.repository.dataview;

import com.torvevio.platform.formengine.entity.DataViewGroupEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("_DataViewGroupEntityRepository")
public interface DataViewGroupRepository extends JpaRepository<DataViewGroupEntity, String>, JpaSpecificationExecutor<DataViewGroupEntity> {

	/**
	 * Matches groups whose data source has this id. A group with no source has a null joined id
	 * and never matches, which is why the overload below exists.
	 */
	@Query("from DataViewGroupEntity dataViewGroupEntity  left join fetch dataViewGroupEntity.dataSource dataSource  where dataSource.id = :dataSourceId")
	List<DataViewGroupEntity> findByDataSource(@Param("dataSourceId")
											String dataSourceId);

	/**
	 * This no-argument overload returns exactly the groups with no data source. It is not the same
	 * as calling the id overload with null, because comparing to null matches nothing.
	 */
	@Query("from DataViewGroupEntity dataViewGroupEntity  where dataViewGroupEntity.dataSource is null")
	List<DataViewGroupEntity> findByDataSource();

	/**
	 * Loads one group together with its data source, or returns null for an unknown id.
	 */
	@Query(value = ("select distinct dataViewGroupEntity from DataViewGroupEntity dataViewGroupEntity  left join  fetch dataViewGroupEntity.dataSource dataViewGroupEntity_dataSource  where dataViewGroupEntity.id=:id "
	))
	DataViewGroupEntity findDetailsById(@Param(value = "id") String id);

	/**
	 * Filters by the source's code rather than its id. Because the condition is on the joined
	 * source, groups with no source are excluded.
	 */
	@Query(value = ("select distinct dataViewGroupEntity from DataViewGroupEntity dataViewGroupEntity  left join  fetch dataViewGroupEntity.dataSource dataViewGroupEntity_dataSource  where dataViewGroupEntity_dataSource.code=:code "
	))
	List<DataViewGroupEntity> findByDataSourceCode(@Param(value = "code") String code);

	/**
	 * Returns every group, including those without a source thanks to the left join, with each
	 * source already loaded.
	 */
	@Query(value = ("select distinct dataViewGroupEntity from DataViewGroupEntity dataViewGroupEntity  left join  fetch dataViewGroupEntity.dataSource dataViewGroupEntity_dataSource "
	))
	List<DataViewGroupEntity> findDetails();

}
