/*
 * Spring Data JPA repository for data sources. It covers single lookups by id or code, lists
 * filtered by tstatus and project, and bulk enable and disable by code.
 */
package com.torvevio.platform.core.repository.dataview;

import com.torvevio.platform.core.entity.DataSourceEntity;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("DataSourceRepository")
public interface DataSourceRepository extends JpaRepository<DataSourceEntity, String>, JpaSpecificationExecutor<DataSourceEntity> {

  /**
   * Returns null when no data source has this id.
   */
  @Query("select distinct ds from DataSourceEntity ds where ds.id = :id")
  DataSourceEntity findDetailsById(@Param("id") String id);

  @Query("select distinct ds from DataSourceEntity ds where ds.code = :code")
  DataSourceEntity findDetailsByCode(@Param("code") String code);

  DataSourceEntity findByCode(String code);

  List<DataSourceEntity> findByTstatus(Integer tstatus);

  List<DataSourceEntity> findByTstatusAndProjectName(Integer tstatus, String projectName);

  /**
   * Bulk JPQL update that sets tstatus to 0 in the database for each listed code. Unknown codes
   * are skipped silently, and entities already loaded in the current persistence context are not
   * changed.
   */
  @Transactional
  @Modifying
  @Query("update DataSourceEntity ds set ds.tstatus = 0 where ds.code in (:codes)")
  void updateDisable(@Param("codes") String[] codes);

  /**
   * Same as updateDisable, but sets tstatus to 1.
   */
  @Transactional
  @Modifying
  @Query("update DataSourceEntity ds set ds.tstatus = 1 where ds.code in (:codes)")
  void updateEnable(@Param("codes") String[] codes);
}
