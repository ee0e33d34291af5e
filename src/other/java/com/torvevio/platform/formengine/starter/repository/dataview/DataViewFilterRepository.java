/*
 * Spring Data JPA repository for data view filters, where each filter points to a data view and to
 * a field, and lookups fetch those to-one links eagerly. Its bulk deleteById takes over from the
 * inherited one.
 */
package com.torvevio.platform.formengine.starter.repository.dataview;

import com.torvevio.platform.formengine.entity.DataViewFilterEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("_DataViewFilterEntityRepository")
public interface DataViewFilterRepository extends JpaRepository<DataViewFilterEntity, String>, JpaSpecificationExecutor<DataViewFilterEntity> {

	/**
	 * Returns all filters of one data view, with the view already loaded. Filters without a view
	 * never match because their joined id is null.
	 */
	@Query("from DataViewFilterEntity dataViewFilterEntity  left join fetch dataViewFilterEntity.dataView dataView  where dataView.id = :dataViewId")
	List<DataViewFilterEntity> findByDataView(@Param("dataViewId")
									  String dataViewId);
	/**
	 * Finds the filters built on one field, which is useful for checking what depends on a field
	 * before the field is removed.
	 */
	@Query("from DataViewFilterEntity dataViewFilterEntity  left join fetch dataViewFilterEntity.field field  where field.id = :fieldId")
	List<DataViewFilterEntity> findByField(@Param("fieldId")
									  String fieldId);

	/**
	 * Fetches both the data view and the field in one query. Both joins are to-one, so there is
	 * one row per filter even without distinct.
	 */
	@Query(value = ("select distinct dataViewFilterEntity from DataViewFilterEntity dataViewFilterEntity  left join  fetch dataViewFilterEntity.dataView dataViewFilterEntity_dataView  left join  fetch dataViewFilterEntity.field dataViewFilterEntity_field  where dataViewFilterEntity.id=:id "
	))
	DataViewFilterEntity findDetailsById(@Param(value = "id") String id);

	/**
	 * Overrides the inherited deleteById with a JPQL bulk delete. Cascades and loaded entities are
	 * not touched, a missing id is silently ignored, and the caller must supply the transaction.
	 */
	@Modifying
	@Query("delete from DataViewFilterEntity filter where filter.id = :id")
	public void deleteById(@Param("id") String id);
}
