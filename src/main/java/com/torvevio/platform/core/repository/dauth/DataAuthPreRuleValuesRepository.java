package com.torvevio.platform.core.repository.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleValuesEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 前置规则值实体的Repository
 *
 */
@Repository("_DataAuthPreRuleValuesRepository")
public interface DataAuthPreRuleValuesRepository extends
		JpaRepository<DataAuthPreRuleValuesEntity, String>, JpaSpecificationExecutor<DataAuthPreRuleValuesEntity> {

	/**
	 * 根据前置规则明细主键ID，查询明细下的前置规则值实体
	 *
	 * @param id 前置规则明细主键ID
	 * @return 返回前置规则明细主键ID 下面的前置规则值实体对象
	 */
	@Query("select distinct v from DataAuthPreRuleValuesEntity v "
			+ "inner join fetch v.preRuleItem item "
			+ "where item.id = :id")
	public Set<DataAuthPreRuleValuesEntity> findByPreRuleItemId(@Param("id") String id);

	/**
	 * 根据前置规则明细主键ID，删除明细下的前置规则值实体
	 *
	 * @param id 前置规则明细主键ID
	 */
	@Modifying
	@Query("delete from DataAuthPreRuleValuesEntity d where d.preRuleItem.id = :id")
	public void deleteByPreAuthItemId(@Param("id") String id);
	
}
