/*
 * Spring Data JPA repository for data view fields. It lists the fields of one view in sortIndex
 * order, loads one field with its view, and looks a field up by name.
 */
package com.torvevio.platform.core.repository.dataview;

import com.torvevio.platform.core.entity.DataViewFieldEntity;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("DataViewFieldRepository")
public interface DataViewFieldRepository extends JpaRepository<DataViewFieldEntity, String>, JpaSpecificationExecutor<DataViewFieldEntity> {

  /**
   * Sorted by sortIndex ascending. Where null sortIndex values land is left to the database.
   */
  @Query("select f from DataViewFieldEntity f where f.dataView.id = :dataViewId order by f.sortIndex")
  List<DataViewFieldEntity> findByDataView(@Param("dataViewId") String dataViewId);

  @Query("select distinct f from DataViewFieldEntity f left join fetch f.dataView where f.id = :id")
  DataViewFieldEntity findDetailsById(@Param("id") String id);

  /**
   * Matches fieldName, not a code property. Because it returns a single entity, Spring Data throws
   * if several fields share that name.
   */
  @Query("select f from DataViewFieldEntity f where f.fieldName = :code")
  DataViewFieldEntity findByCode(@Param("code") String code);
}
