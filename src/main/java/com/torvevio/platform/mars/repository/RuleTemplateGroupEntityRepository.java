package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleTemplateGroupEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RuleTemplateGroupEntity的DAO查询操作对象
 */
@Repository("_RuleTemplateGroupEntityRepository")
public interface RuleTemplateGroupEntityRepository
		extends JpaRepository<RuleTemplateGroupEntity, String>,
		JpaSpecificationExecutor<RuleTemplateGroupEntity> {
	/**
	 * 根据主属性：id获取完整的RuleTemplateGroupEntity对象
	 * 
	 * @param id 主属性
	 * @return id对应的RuleTemplateGroupEntity对象
	 */
	@Query("select distinct ruleTemplateGroupEntity from RuleTemplateGroupEntity ruleTemplateGroupEntity " +
			" where ruleTemplateGroupEntity.id=:id ")
	public RuleTemplateGroupEntity findDetailsById(@Param("id") String id);

	/**
	 * 根据业务范畴的编号，查询对应的业务范畴对象
	 * 
	 * @param code 给定的编号
	 * @return 对应编号的业务范畴对象
	 */
	@Query(" from RuleTemplateGroupEntity f" +
			" where f.code = :code ")
	public RuleTemplateGroupEntity findByCode(@Param("code") String code);

	/**
	 * 根据业务范畴的状态和项目名称查询业务范畴列表
	 * 
	 * @return 返回给定状态的业务范畴列表
	 */
	@Query(" from RuleTemplateGroupEntity f" +
			" where f.groupStatus = :groupStatus and f.projectName=:projectName order by f.type , f.name")
	public Set<RuleTemplateGroupEntity> findByGroupStatusAndProjectName(@Param("groupStatus") Integer groupStatus, @Param("projectName") String projectName);

	/**
	 * 根据规则或者流程的属性获取对应的业务范畴列表
	 *
	 * @param type 业务范畴类型
	 * @return 返回给定类型的业务范畴列表
	 */
	@Query(" from RuleTemplateGroupEntity f" +
			" where f.type = :type and f.projectName=:projectName order by f.name")
	public Set<RuleTemplateGroupEntity> findByTypeAndProjectName(@Param("type") Integer type, @Param("projectName") String projectName);

	/**
	 * 根据规则或者流程的属性获取对应的业务范畴列表
	 *
	 * @param type        业务范畴类型
	 * @param groupStatus 业务范畴状态
	 * @return 获取指定类型和状态的业务范畴列表
	 */
	@Query(" from RuleTemplateGroupEntity f" +
			" where f.type = :type and f.groupStatus = :groupStatus and f.projectName=:projectName order by f.name")
	public Set<RuleTemplateGroupEntity> findByTypeAndGroupStatusAndProjectName(@Param("type") Integer type,
			@Param("groupStatus") Integer groupStatus, @Param("projectName") String projectName);

	/**
	 * 获取所有的业务范畴列表
	 * 
	 * @return 将所有的业务范畴列表排序之后进行返回
	 */
	@Query(" from RuleTemplateGroupEntity f where f.projectName=:projectName order by f.type , f.name")
	public Set<RuleTemplateGroupEntity> findAllOrderByTypeAndNameAndProjectName(@Param("projectName") String projectName);
}
