package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.EnvironmentVariableEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/** 环境变量仓库操作类
 * 
 */
@Repository("EnvironmentVariableRepository")
public interface EnvironmentVariableRepository extends JpaRepository<EnvironmentVariableEntity, String>, JpaSpecificationExecutor<EnvironmentVariableEntity> {

	/**
	 * 根据环境变量的 key 值进行查询
	 *
	 * @param envKey 环境变量的 key 值
	 * @return 环境变量实体类
	 */
	EnvironmentVariableEntity findByEnvKey(String envKey);
}
