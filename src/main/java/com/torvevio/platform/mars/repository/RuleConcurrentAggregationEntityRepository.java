package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleConcurrentAggregationEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RuleConcurrentAggregationEntity的DAO查询操作对象
 */
@Repository("_RuleConcurrentAggregationEntityRepository")
public interface RuleConcurrentAggregationEntityRepository
		extends JpaRepository<RuleConcurrentAggregationEntity, String>,
		JpaSpecificationExecutor<RuleConcurrentAggregationEntity> {
	/**
	 * 根据主属性：id获取完整的RuleConcurrentAggregationEntity对象
	 * 
	 * @param id 主属性
	 * @return id对应的RuleConcurrentAggregationEntity对象
	 */
	@Query("select distinct ruleConcurrentAggregationEntity from RuleConcurrentAggregationEntity ruleConcurrentAggregationEntity " +
			" where ruleConcurrentAggregationEntity.id=:id ")
	public RuleConcurrentAggregationEntity findDetailsById(@Param("id") String id);
}
