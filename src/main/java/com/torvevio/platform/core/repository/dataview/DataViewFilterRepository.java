/*
 * Spring Data JPA repository for data view filters. Filters are found by owning view in sortIndex
 * order, by bound field, or by id with their view and field loaded.
 */
package com.torvevio.platform.core.repository.dataview;

import com.torvevio.platform.core.entity.DataViewFilterEntity;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("DataViewFilterRepository")
public interface DataViewFilterRepository extends JpaRepository<DataViewFilterEntity, String>, JpaSpecificationExecutor<DataViewFilterEntity> {

  @Query("select f from DataViewFilterEntity f where f.dataView.id = :dataViewId order by f.sortIndex")
  List<DataViewFilterEntity> findByDataView(@Param("dataViewId") String dataViewId);

  /**
   * Lists every filter bound to the given field, across all views.
   */
  @Query("select f from DataViewFilterEntity f where f.field.id = :fieldId")
  List<DataViewFilterEntity> findByField(@Param("fieldId") String fieldId);

  /**
   * The left fetch joins keep a filter that has no view or no field; those properties are then
   * null.
   */
  @Query("select distinct f from DataViewFilterEntity f left join fetch f.dataView left join fetch f.field where f.id = :id")
  DataViewFilterEntity findDetailsById(@Param("id") String id);
}
