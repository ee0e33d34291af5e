package com.torvevio.platform.dictionary.service.local.repository;

import com.torvevio.platform.dictionary.service.local.entity.DictImportDetailEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * 字典的导入记录详细信息 DAO
 *
 */
@Repository
public interface DictImportDetailRepository extends JpaRepository<DictImportDetailEntity, String>, JpaSpecificationExecutor<DictImportDetailEntity> {
}
