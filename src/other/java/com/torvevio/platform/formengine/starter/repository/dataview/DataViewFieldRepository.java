/*
 * Spring Data JPA repository for data view fields. Each query loads the owning data view along
 * with the field. Its bulk delete replaces the inherited deleteById.
 */
package com.torvevio.platform.formengine.starter.repository.dataview;

import com.torvevio.platform.formengine.entity.DataViewFieldEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("_DataViewFieldEntityRepository")
public interface DataViewFieldRepository extends JpaRepository<DataViewFieldEntity, String>, JpaSpecificationExecutor<DataViewFieldEntity> {

	/**
	 * The where clause on dataView.id drops fields without a view, so the left join behaves as an
	 * inner join here. Because the fetch is to-one, each field appears once.
	 */
	@Query("from DataViewFieldEntity dataViewFieldEntity  left join fetch dataViewFieldEntity.dataView dataView  where dataView.id = :dataViewId")
	List<DataViewFieldEntity> findByDataView(@Param("dataViewId")
									 String dataViewId);

	/**
	 * Loads one field together with its data view, or returns null when the id is unknown.
	 */
	@Query(value = ("select distinct dataViewFieldEntity from DataViewFieldEntity dataViewFieldEntity  left join  fetch dataViewFieldEntity.dataView dataViewFieldEntity_dataView  where dataViewFieldEntity.id=:id "
	))
	DataViewFieldEntity findDetailsById(@Param(value = "id") String id);

	/**
	 * Has the same signature as the inherited deleteById, so every call runs this JPQL bulk delete
	 * instead of a load-and-remove. It therefore skips cascades, raises no error for a missing id,
	 * and needs an active transaction from the caller.
	 */
	@Modifying
	@Query("delete from DataViewFieldEntity field where field.id = :id")
	public void deleteById(@Param("id") String id);
}
