package com.torvevio.platform.core.repository.migrate;

import com.torvevio.platform.core.entity.MigrateImportEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface MigrateImportRepository extends JpaRepository<MigrateImportEntity, String>, JpaSpecificationExecutor<MigrateImportEntity> {
}
