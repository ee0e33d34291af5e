package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleSourceServicableEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RuleSourceServicableEntity的DAO查询操作对象
 */
@Repository("_RuleSourceServicableEntityRepository")
public interface RuleSourceServicableEntityRepository
		extends JpaRepository<RuleSourceServicableEntity, String>,
		JpaSpecificationExecutor<RuleSourceServicableEntity> {
	/**
	 * 根据主属性：id获取完整的RuleSourceServicableEntity对象
	 * 
	 * @param id 主属性
	 * @return id对应的RuleSourceServicableEntity对象
	 */
	@Query("select distinct ruleSourceServicableEntity from RuleSourceServicableEntity ruleSourceServicableEntity " +
			" where ruleSourceServicableEntity.id=:id ")
	public RuleSourceServicableEntity findDetailsById(@Param("id") String id);
}
