package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleSourceScriptEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RuleSourceScriptEntity的DAO查询操作对象
 */
@Repository("_RuleSourceScriptEntityRepository")
public interface RuleSourceScriptEntityRepository
		extends JpaRepository<RuleSourceScriptEntity, String>,
		JpaSpecificationExecutor<RuleSourceScriptEntity> {
	/**
	 * 根据脚本获取相关的所有脚本使用详情
	 * 
	 * @param scriptId 给定要查询的脚本的主属性
	 * @return 给定脚本相关的所有脚本使用详情
	 */
	@Query("select distinct ruleSourceScriptEntity from RuleSourceScriptEntity ruleSourceScriptEntity " +
			" left join fetch ruleSourceScriptEntity.script ruleSourceScriptEntity_script " +
			" where ruleSourceScriptEntity_script.id = :id")
	public Set<RuleSourceScriptEntity> findDetailsByScript(@Param("id") String scriptId);

	/**
	 * 根据主属性：id获取完整的RuleSourceScriptEntity对象
	 * 
	 * @param id 主属性
	 * @return id对应的RuleSourceScriptEntity对象
	 */
	@Query("select distinct ruleSourceScriptEntity from RuleSourceScriptEntity ruleSourceScriptEntity " +
			" left join fetch ruleSourceScriptEntity.script ruleSourceScriptEntity_script " +
			" where ruleSourceScriptEntity.id=:id ")
	public RuleSourceScriptEntity findDetailsById(@Param("id") String id);
}
