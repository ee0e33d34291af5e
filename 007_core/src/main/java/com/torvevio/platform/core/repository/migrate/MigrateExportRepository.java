package com.torvevio.platform.core.repository.migrate;

import com.torvevio.platform.core.entity.MigrateExportEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface MigrateExportRepository extends JpaRepository<MigrateExportEntity, String>, JpaSpecificationExecutor<MigrateExportEntity> {
}
