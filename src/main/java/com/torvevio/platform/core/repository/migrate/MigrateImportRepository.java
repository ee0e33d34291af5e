/*
 * Spring Data JPA repository for import records keyed by a String id. It offers derived finders by
 * data type or by original file name, each combined with a project name, and a JPQL query for
 * records without a project. Specification-based querying is also available.
 */
package com.torvevio.platform.core.repository.migrate;

import com.torvevio.platform.core.entity.MigrateImportEntity;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("MigrateImportRepository")
public interface MigrateImportRepository extends JpaRepository<MigrateImportEntity, String>, JpaSpecificationExecutor<MigrateImportEntity> {

  List<MigrateImportEntity> findByDataTypeAndProjectName(Integer dataType, String projectName);

  /**
   * Matches a project name that is either null or the empty string, two cases that one equality
   * test on projectName cannot match together.
   */
  @Query("select e from MigrateImportEntity e where e.dataType = :dataType and (e.projectName is null or e.projectName = '')")
  List<MigrateImportEntity> findByDataTypeAndBlankProjectName(@Param("dataType") Integer dataType);

  List<MigrateImportEntity> findByOriginalFileNameAndProjectName(String originalFileName, String projectName);
}
