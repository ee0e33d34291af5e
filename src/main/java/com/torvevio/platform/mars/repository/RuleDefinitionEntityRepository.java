/*
 * Spring Data JPA repository for rule definitions keyed by a String id. Spring builds each method
 * at runtime from its JPQL and merges in the methods of RuleDefinitionEntityRepositoryCustom.
 * findByCodeAndVersion and findAllByProjectName load only the definition rows. The findDetails
 * methods join-fetch associations, so callers can read them with no further load. A definition is
 * found either by id or by the pair of code and cverion, the property name exactly as the query
 * uses it.
 */
package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleDefinitionEntity;
import com.torvevio.platform.mars.repository.internal.RuleDefinitionEntityRepositoryCustom;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RuleDefinitionEntity的DAO查询操作对象
 */
@Repository("_RuleDefinitionEntityRepository")
public interface RuleDefinitionEntityRepository extends JpaRepository<RuleDefinitionEntity, String>,
		JpaSpecificationExecutor<RuleDefinitionEntity>, RuleDefinitionEntityRepositoryCustom {
	/**
	 * 根据主属性：id获取完整的RuleDefinitionEntity对象
	 *
	 * @param id 主属性
	 * @return id对应的RuleDefinitionEntity对象
	 */
	@Query("from RuleDefinitionEntity r " +
			" left join fetch r.nodes " +
			" where r.id=:id ")
	public RuleDefinitionEntity findDetailsById(@Param("id") String id);

	/**
	 * Loads a whole rule graph in one statement: the nodes, each node's template, inputs, outputs,
	 * nexts with both end nodes, the lock, aggregation and timer extensions, and the template's
	 * sources. The joined collections repeat the definition row once per combination, and distinct
	 * folds those rows back into one object so the single-object return can succeed. No match
	 * returns null; two different definitions with the same code and version raise an
	 * incorrect-result-size error.
	 */
	@Query("select distinct r from RuleDefinitionEntity r " +
			" left join fetch r.nodes n " +
			" left join fetch n.templateNode ntn " +
			" left join fetch n.inputs ins " +
			" left join fetch n.outputs ous " +
			" left join fetch n.nexts nexts " +
			" left join fetch n.ruleLockExt rle " +
			" left join fetch n.ruleAggregationExt rae " +
			" left join fetch n.ruleTimerExt rte " +
			" left join fetch nexts.fromNode nextsf " +
			" left join fetch nexts.toNode nextst " +
			" left join fetch ntn.sourceAggregateDataView sadv " +
			" left join fetch ntn.sourceDataView sdv " +
			" left join fetch ntn.sourceScript sc " +
			" left join fetch ntn.sourceServicable ss " +
			" where r.code=:code and r.cverion=:cversion")
	public RuleDefinitionEntity findDetailsByCodeAndVersion(@Param("code") String code,
	@Param("cversion") String cversion);

	/**
	 * 根据编号和版本号获取符合要求的单一的RuleDefinitionEntity对象
	 * 
	 * @param code     编号
	 * @param cversion 版本号
	 * @return 符合条件的RuleDefinitionEntity对象
	 */
	@Query("from RuleDefinitionEntity r " +
			" where r.code=:code and r.cverion=:cversion ")
	public RuleDefinitionEntity findByCodeAndVersion(@Param("code") String code, @Param("cversion") String cversion);

	/**
	 * Sorts newest first by createTime; a project with no definitions yields an empty Set, not
	 * null.
	 */
	@Query("from RuleDefinitionEntity r where r.projectName=:projectName order by r.createTime desc")
	public Set<RuleDefinitionEntity> findAllByProjectName(@Param("projectName") String projectName);
}
