package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.InstanceItemImportEntity;
import com.torvevio.platform.formengine.starter.repository.internal.InstanceItemImportRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * 实例项与导入信息映射表操作类
 * 
 */
@Repository("InstanceItemImportRepository")
public interface InstanceItemImportRepository extends JpaRepository<InstanceItemImportEntity, String>, JpaSpecificationExecutor<InstanceItemImportEntity>, InstanceItemImportRepositoryCustom {

}
