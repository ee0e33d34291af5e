package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleSourceAggregateDataViewEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RuleSourceAggregateDataViewEntity的DAO查询操作对象
 */
@Repository("_RuleSourceAggregateDataViewEntityRepository")
public interface RuleSourceAggregateDataViewEntityRepository
		extends JpaRepository<RuleSourceAggregateDataViewEntity, String>,
		JpaSpecificationExecutor<RuleSourceAggregateDataViewEntity> {
	/**
	 * 根据主属性：id获取完整的RuleSourceAggregateDataViewEntity对象
	 * 
	 * @param id 主属性
	 * @return id对应的RuleSourceAggregateDataViewEntity对象
	 */
	@Query("select distinct ruleSourceAggregateDataViewEntity from RuleSourceAggregateDataViewEntity ruleSourceAggregateDataViewEntity " +
			" where ruleSourceAggregateDataViewEntity.id=:id ")
	public RuleSourceAggregateDataViewEntity findDetailsById(@Param("id") String id);
}
