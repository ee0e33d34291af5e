/*
 * Repository for node templates, each belonging to a template group through templateGroup and
 * carrying inputs, outputs and optional service, aggregate data view, data view and script
 * sources. Lookups by code, id list, type pair or group load only template rows. The findDetails
 * queries join-fetch the group and sources, including the script behind sourceScript, so one call
 * returns a fully readable template; findDetailsByCode also fetches sourceDataView, which
 * findDetailsById does not. Group listings sort by code, countByTemplateGroup counts without
 * loading entities, and methods of RuleTemplateNodeEntityRepositoryCustom are merged into the same
 * bean.
 */
package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.repository.internal.RuleTemplateNodeEntityRepositoryCustom;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RuleTemplateNodeEntity的DAO查询操作对象
 */
@Repository("_RuleTemplateNodeEntityRepository")
public interface RuleTemplateNodeEntityRepository extends JpaRepository<RuleTemplateNodeEntity, String>,
		JpaSpecificationExecutor<RuleTemplateNodeEntity>, RuleTemplateNodeEntityRepositoryCustom {
	/**
	 * 根据指定的业务范畴查找相关的该业务范畴下的所有节点模板
	 * 
	 * @param templateGroupId 给定的业务范畴的主属性
	 * @return 给定业务范畴下的所有节点模板对象
	 */
	@Query("select ruleTemplateNodeEntity from RuleTemplateNodeEntity ruleTemplateNodeEntity " +
			" left join fetch ruleTemplateNodeEntity.templateGroup ruleTemplateNodeEntity_templateGroup " +
			" where ruleTemplateNodeEntity_templateGroup.id = :id")
	public Set<RuleTemplateNodeEntity> findDetailsByTemplateGroup(@Param("id") String templateGroupId);

	/**
	 * 根据节点模板的主属性，查询出符合条件的所有节点模板
	 * 
	 * @param ids 给定的节点模板的主属性
	 * @return 所有给定节点模板的完整对象
	 */
	@Query("from RuleTemplateNodeEntity r " +
			" where r.id in (:ids) ")
	public Set<RuleTemplateNodeEntity> findByIds(@Param("ids") String[] ids);

	/**
	 * 根据主属性：id获取完整的RuleTemplateNodeEntity对象
	 * 
	 * @param id 主属性
	 * @return id对应的RuleTemplateNodeEntity对象
	 */
	@Query("from RuleTemplateNodeEntity r " +
			" left join fetch r.templateGroup g " +
			" left join fetch r.inputs " +
			" left join fetch r.outputs " +
			" left join fetch r.sourceServicable " +
			" left join fetch r.sourceAggregateDataView " +
			" left join fetch r.sourceScript ss " +
			" left join fetch ss.script " +
			" where r.id=:id ")
	public RuleTemplateNodeEntity findDetailsById(@Param("id") String id);

	/**
	 * 根据模板节点的编号，查询对应的模板节点对象
	 * 
	 * @param code 给定的编号
	 * @return 对应编号的模板节点对象
	 */
	@Query(" from RuleTemplateNodeEntity f" +
			" where f.code = :code ")
	public RuleTemplateNodeEntity findByCode(@Param("code") String code);

	/**
	 * 根据指定的编号，获取指定编号对应的单一的节点模板对象
	 * 
	 * @param code 给定的编号
	 * @return 指定的编号对应的节点模板对象
	 */
	@Query("from RuleTemplateNodeEntity r " +
			" left join fetch r.templateGroup g " +
			" left join fetch r.inputs " +
			" left join fetch r.outputs " +
			" left join fetch r.sourceServicable " +
			" left join fetch r.sourceAggregateDataView sadv " +
			" left join fetch r.sourceScript ss " +
			" left join fetch r.sourceDataView sdv " +
			" left join fetch ss.script " +
			" where r.code=:code ")
	public RuleTemplateNodeEntity findDetailsByCode(@Param("code") String code);

	/**
	 * 根据业务范畴主属性：id，查询该业务范畴下的所有Processor节点模板
	 * 
	 * @param templateGroupId 指定的业务范畴的主属性
	 * @return 该业务范畴下的所有节点模板列表
	 */
	@Query(" from RuleTemplateNodeEntity f where f.templateGroup.id = :templateGroup order by f.code ")
	public Set<RuleTemplateNodeEntity> findByTemplateGroup(@Param("templateGroup") String templateGroupId);

	/**
	 * 根据业务范畴主属性：id，以及节点模板的状态，查询该业务范畴下的所有Processor节点模板
	 * 
	 * @param templateGroupId 指定的业务范畴的主属性
	 * @param nodeStatus      给定的Processor节点模板对象的状态
	 * @return 该业务范畴下的所有节点模板列表
	 */
	@Query(" from RuleTemplateNodeEntity f where f.templateGroup.id = :templateGroup And f.nodeStatus = :nodeStatus order by f.code ")
	public Set<RuleTemplateNodeEntity> findByTemplateGroupAndStatus(@Param("templateGroup") String templateGroupId,
			@Param("nodeStatus") Integer nodeStatus);

	/**
	 * 根据指定的节点模板状态，来获取相关的所有节点模板列表
	 * 
	 * @param nodeStatus 给定的状态
	 * @return 指定的状态对应的所有节点模板列表
	 */
	@Query(
			"select distinct r from RuleTemplateNodeEntity r" +
			" left join fetch r.templateGroup g" +
			" where r.nodeStatus = :nodeStatus order by r.code ")
	public Set<RuleTemplateNodeEntity> findByStatus(@Param("nodeStatus") Integer nodeStatus);

	/**
	 * 获取一个指定类型和扩展类型的节点对象
	 * 
	 * @param type    给定的节点模板类型
	 * @param extType 给定节点模板的扩展类型
	 * @return 同时满足这两个条件的节点模板
	 */
	@Query(" from RuleTemplateNodeEntity f" +
			" where f.type =:type and f.extType = :extType ")
	public RuleTemplateNodeEntity findByExtType(@Param("type") Integer type, @Param("extType") Integer extType);

	/**
	 * 统计业务范畴下的节点的个数
	 * 
	 * @param templateGroupId 指定的业务范畴
	 * @return 该业务范畴下的节点个数
	 */
	@Query(" select count(*) from RuleTemplateNodeEntity f" +
			" where f.templateGroup.id = :templateGroup")
	public long countByTemplateGroup(@Param("templateGroup") String templateGroupId);

	/**
	 * Native SQL sets group_id to null on every template row in the group, detaching the templates
	 * instead of deleting them. For a group holding three templates, countByTemplateGroup on that
	 * id gives 3 before and 0 after, and findByTemplateGroup then gives an empty Set. A null id
	 * changes no row, because group_id = null is never true in SQL. The update skips the
	 * persistence context, so RuleTemplateNodeEntity objects already loaded still reference the
	 * group until reloaded, and the caller must provide a transaction.
	 */
	@Modifying
	@Query(value = 
			  "update engine_rule_template_node" + 
			  " set group_id = null" + 
			  " where group_id = :templateGroupId", 
			  nativeQuery = true)
	void unbindAllTemplateGroups(@Param("templateGroupId") String templateGroupId);
}
