/*
 * Spring Data JPA repository for system themes, looked up by project name or by having no project
 * name.
 */
package com.torvevio.platform.core.repository;

import com.torvevio.platform.core.entity.SystemThemeEntity;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("SystemThemeRepository")
public interface SystemThemeRepository extends JpaRepository<SystemThemeEntity, String>, JpaSpecificationExecutor<SystemThemeEntity> {

  List<SystemThemeEntity> findByProjectName(String projectName);

  /**
   * Returns themes whose project name is null and themes whose project name is an empty string, in
   * one query.
   */
  @Query("select t from SystemThemeEntity t where t.projectName is null or t.projectName = ''")
  List<SystemThemeEntity> findByBlankProjectName();
}
