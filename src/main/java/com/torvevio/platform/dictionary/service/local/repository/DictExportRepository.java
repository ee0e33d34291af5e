package com.torvevio.platform.dictionary.service.local.repository;

import com.torvevio.platform.dictionary.service.local.entity.DictExportEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * 字典的导出记录 DAO
 *
 */
@Repository
public interface DictExportRepository extends JpaRepository<DictExportEntity, String>, JpaSpecificationExecutor<DictExportEntity> {
}
