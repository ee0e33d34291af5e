package com.torvevio.platform.core.repository.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleItemEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 前置规则明细的Repository，用以实现一些简单的 JPA 操作
 *
 */
@Repository("_DataAuthPreRuleItemEntityRepository")
public interface DataAuthPreRuleItemEntityRepository extends JpaRepository<DataAuthPreRuleItemEntity, String>, JpaSpecificationExecutor<DataAuthPreRuleItemEntity> {


	/** 根据主键id，查询对应的数据明细
	 *
	 * @param id 主键ID
	 * @return 返回对应ID的前置规则明细
	 */
	@Query("select distinct dataAuthPreRuleItemEntity from DataAuthPreRuleItemEntity dataAuthPreRuleItemEntity " +
			" left join fetch dataAuthPreRuleItemEntity.preRule dataAuthPreRuleItemEntity_preRule " +
			" left join fetch dataAuthPreRuleItemEntity.authType dataAuthPreRuleItemEntity_authType " +
			" where dataAuthPreRuleItemEntity.id=:id ")
	public DataAuthPreRuleItemEntity findDetailsById(@Param("id") String id);

    /**
     * 根据前置规则代码查询明细
     *
     * @param code 前置规则代码
     * @return 指定前置规则代码下面属于的明细
     */
	@Query("select distinct d from DataAuthPreRuleItemEntity d " +
			" left join fetch d.preRule au " +
			" left join fetch d.authType ty " +
			" where au.code = :code ")
	public Set<DataAuthPreRuleItemEntity> findByPreRuleCode(@Param("code") String code);
}
