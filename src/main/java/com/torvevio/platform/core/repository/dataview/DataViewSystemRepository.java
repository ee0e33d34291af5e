/*
 * Spring Data JPA repository for a data view's system parameter definitions, listed by view or
 * loaded by id with the view.
 */
package com.torvevio.platform.core.repository.dataview;

import com.torvevio.platform.core.entity.DataViewSystemEntity;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("DataViewSystemRepository")
public interface DataViewSystemRepository extends JpaRepository<DataViewSystemEntity, String>, JpaSpecificationExecutor<DataViewSystemEntity> {

  /**
   * Unordered. An unknown view id gives an empty list.
   */
  @Query("select s from DataViewSystemEntity s where s.dataView.id = :dataViewId")
  List<DataViewSystemEntity> findByDataView(@Param("dataViewId") String dataViewId);

  /**
   * The left fetch join keeps a parameter that has no view. Returns null for an unknown id.
   */
  @Query("select distinct s from DataViewSystemEntity s left join fetch s.dataView where s.id = :id")
  DataViewSystemEntity findDetailsById(@Param("id") String id);
}
