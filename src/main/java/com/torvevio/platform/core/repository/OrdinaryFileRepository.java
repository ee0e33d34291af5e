/*
 * Spring Data JPA repository for OrdinaryFileEntity keyed by a String id, adding finders by
 * creation date and by name with relative location, a native single-row delete that replaces the
 * inherited deleteById, and a JPQL query for entries whose effective date has passed.
 */
package com.torvevio.platform.core.repository;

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
 * <p>
 * OrdinaryFileRepository 的接口
 * </p>
 */
@Repository("im2OrdinaryFileRepository")
public interface OrdinaryFileRepository extends JpaRepository<OrdinaryFileEntity, String>, JpaSpecificationExecutor<OrdinaryFileEntity> {

    /**
     * Strictly before the given date, oldest first.
     */
    List<OrdinaryFileEntity> findByCreateDateBeforeOrderByCreateDateAsc(Date date);

    /**
     * Returns null when nothing matches; more than one match makes Spring Data throw
     * IncorrectResultSizeDataAccessException.
     */
    OrdinaryFileEntity findByFileNameAndRelativeLocal(String fileName, String relativeLocal);

    /**
     * As a native SQL bulk delete it skips entity lifecycle callbacks and cascades.
     */
    @Modifying
    @Override
    @Query(value = "delete from engine_file where id = :fileId ", nativeQuery = true)
    void deleteById(@Param("fileId") String fileId);

    /**
     * Strict comparison, and rows with a null effectiveDate never match.
     */
    @Query(value = "from OrdinaryFileEntity ofe where ofe.effectiveDate < :currentDate")
    List<OrdinaryFileEntity> findByEffectiveDate(@Param("currentDate") Date currentDate);
}
