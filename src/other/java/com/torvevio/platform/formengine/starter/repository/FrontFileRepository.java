package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.FrontFileEntity;
import com.torvevio.platform.formengine.starter.repository.internal.FrontFileRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/** 前端文件仓库
 * 
 */
@Repository("FrontFileRepository")
public interface FrontFileRepository extends JpaRepository<FrontFileEntity, String>, JpaSpecificationExecutor<FrontFileEntity>, FrontFileRepositoryCustom {

	/** 根据名称查询前端文件
	 * 
	 * @param name 名称
	 * @return 前端文件
	 */
	FrontFileEntity findByName(String name);

}
