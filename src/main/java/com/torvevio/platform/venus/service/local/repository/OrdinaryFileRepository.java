/*
 * JPA repository for OrdinaryFileEntity attachment records. Every query except the id-based ones
 * is also filtered by project name, so applications sharing the table see only their own rows.
 * Most methods are derived from their names, while the expiry lookup and the delete use explicit
 * queries.
 */
package com.torvevio.platform.venus.service.local.repository;

import com.torvevio.platform.venus.service.local.entity.OrdinaryFileEntity;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 附件文件仓库
 */
@Repository("OrdinaryFileRepository")
public interface OrdinaryFileRepository
    extends JpaRepository<OrdinaryFileEntity, String>, JpaSpecificationExecutor<OrdinaryFileEntity> {

  public List<OrdinaryFileEntity> findByCreateDateBeforeAndProjectNameOrderByCreateDateAsc(Date createDate, String projectName);

  /**
   * Returns null when nothing matches. Spring Data throws IncorrectResultSizeDataAccessException
   * if more than one row matches.
   */
  OrdinaryFileEntity findByFileNameAndRelativeLocalAndProjectName(String fileName, String relativeLocal, String projectName);

  @Modifying
  @Override
  @Query(value = "delete from engine_file where id = :fileId", nativeQuery = true)
  void deleteById(@Param("fileId") String fileId);

  /**
   * The comparison is strict, so a file whose effective date equals currentDate is not yet
   * returned.
   */
  @Query("from OrdinaryFileEntity ofe where ofe.effectiveDate < :currentDate and projectName= :projectName")
  List<OrdinaryFileEntity> findByEffectiveDate(@Param("currentDate") Date currentDate, @Param("projectName") String projectName);
}
