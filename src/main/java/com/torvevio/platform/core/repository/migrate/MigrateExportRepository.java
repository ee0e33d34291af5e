/*
 * Spring Data repository for MigrateExportEntity, keyed by a String id. It has two lookups by
 * dataType that differ in how projectName is matched.
 */
package com.torvevio.platform.core.repository.migrate;

import com.torvevio.platform.core.entity.MigrateExportEntity;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("MigrateExportRepository")
public interface MigrateExportRepository extends JpaRepository<MigrateExportEntity, String>, JpaSpecificationExecutor<MigrateExportEntity> {

  List<MigrateExportEntity> findByDataTypeAndProjectName(Integer dataType, String projectName);

  /**
   * Treats a null and an empty projectName alike as unassigned, which a derived equality query
   * would not match together. A name made only of spaces is not included.
   */
  @Query("select e from MigrateExportEntity e where e.dataType = :dataType and (e.projectName is null or e.projectName = '')")
  List<MigrateExportEntity> findByDataTypeAndBlankProjectName(@Param("dataType") Integer dataType);
}
