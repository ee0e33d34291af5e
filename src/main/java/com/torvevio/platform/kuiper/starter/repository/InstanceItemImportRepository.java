package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.InstanceItemImportEntity;
import com.torvevio.platform.kuiper.starter.repository.internal.InstanceItemImportRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * 实例子表导入持久层
 *
 */
@Repository("InstanceItemImportRepository")
public interface InstanceItemImportRepository
		extends
		JpaRepository<InstanceItemImportEntity, String>,
		JpaSpecificationExecutor<InstanceItemImportEntity>, InstanceItemImportRepositoryCustom {

}
