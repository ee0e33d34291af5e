package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleSourceDataViewEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RuleSourceDataViewEntity的DAO查询操作对象
 */
@Repository("_RuleSourceDataViewEntityRepository")
public interface RuleSourceDataViewEntityRepository
		extends JpaRepository<RuleSourceDataViewEntity, String>,
		JpaSpecificationExecutor<RuleSourceDataViewEntity> {
	/**
	 * 根据主属性：id获取完整的RuleSourceDataViewEntity对象
	 * 
	 * @param id 主属性
	 * @return id对应的RuleSourceDataViewEntity对象
	 */
	@Query("select distinct ruleSourceDataViewEntity from RuleSourceDataViewEntity ruleSourceDataViewEntity " +
			" where ruleSourceDataViewEntity.id=:id ")
	public RuleSourceDataViewEntity findDetailsById(@Param("id") String id);
}
