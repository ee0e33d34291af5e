package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.DictEntity;
import com.torvevio.platform.formengine.starter.repository.internal.DictRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/** 数据字典基本仓库
 * 
 */
@Repository("DictRepository")
public interface DictRepository extends JpaRepository<DictEntity, String>, JpaSpecificationExecutor<DictEntity>, DictRepositoryCustom {

	/** 根据状态查询字典数据列表
	 * 
	 * @param dictStatus 状态
	 * @return 字典数据列表
	 */
	List<DictEntity> findByDictStatus(Boolean dictStatus);

	/** 根据字典code查询
	 * 
	 * @param dictCode 字典code
	 * @return 字典数据
	 */
	DictEntity findByDictCode(String dictCode);

}
