/*
 * Spring Data JPA repository for data view system entries, each tied to a data view that the
 * lookups fetch eagerly. Its own bulk deleteById replaces the inherited one.
 */
package com.torvevio.platform.formengine.starter.repository.dataview;

import com.torvevio.platform.formengine.entity.DataViewSystemEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("_DataViewSystemEntityRepository")
public interface DataViewSystemRepository extends JpaRepository<DataViewSystemEntity, String>, JpaSpecificationExecutor<DataViewSystemEntity> {

	/**
	 * Returns all system entries of one data view with the view loaded. Entries without a view
	 * have a null joined id and never match.
	 */
	@Query("from DataViewSystemEntity dataViewSystemEntity  left join fetch dataViewSystemEntity.dataView dataView  where dataView.id = :dataViewId")
	List<DataViewSystemEntity> findByDataView(@Param("dataViewId")
									   String dataViewId);

	/**
	 * Loads one entry together with its data view, or returns null for an unknown id. The to-one
	 * fetch adds no duplicate rows.
	 */
	@Query(value = ("select distinct dataViewSystemEntity from DataViewSystemEntity dataViewSystemEntity  left join  fetch dataViewSystemEntity.dataView dataViewSystemEntity_dataView  where dataViewSystemEntity.id=:id "
	))
	DataViewSystemEntity findDetailsById(@Param(value = "id") String id);

	/**
	 * Shares the inherited deleteById signature, so every call runs this JPQL bulk delete. It
	 * skips cascades and the persistence context, ignores ids that do not exist, and needs a
	 * transaction from the caller.
	 */
	@Modifying
	@Query("delete from DataViewSystemEntity sys where sys.id = :id")
	public void deleteById(@Param("id") String id);
}
