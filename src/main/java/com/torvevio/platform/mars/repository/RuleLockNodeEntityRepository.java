package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleLockNodeEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RuleLockNodeEntity的DAO查询操作对象
 */
@Repository("_RuleLockNodeEntityRepository")
public interface RuleLockNodeEntityRepository extends JpaRepository<RuleLockNodeEntity, String>,
		JpaSpecificationExecutor<RuleLockNodeEntity> {
	/**
	 * 根据主属性：id获取完整的RuleLockNodeEntity对象
	 * 
	 * @param id 主属性
	 * @return id对应的RuleLockNodeEntity对象
	 */
	@Query("select distinct ruleLockNodeEntity from RuleLockNodeEntity ruleLockNodeEntity " +
			" where ruleLockNodeEntity.id=:id ")
	public RuleLockNodeEntity findDetailsById(@Param("id") String id);
}
