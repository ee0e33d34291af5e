/*
 * Spring Data JPA repository for MigrateImportDetailEntity rows keyed by a String id, offering
 * only inherited CRUD, paging and specification queries.
 */
package com.torvevio.platform.core.repository.migrate;

import com.torvevio.platform.core.entity.MigrateImportDetailEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * Registered under the explicit bean name MigrateImportDetailRepository.
 */
@Repository("MigrateImportDetailRepository")
public interface MigrateImportDetailRepository extends JpaRepository<MigrateImportDetailEntity, String>, JpaSpecificationExecutor<MigrateImportDetailEntity> {
}
