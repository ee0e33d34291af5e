/*
 * Spring Data JPA repository for pre-rule entities, looked up by id, code, name with data auth
 * code and project name, or owning data auth code. Queries that fetch the preAuthItems collection
 * use distinct, so each rule appears once even though the join repeats it per item. The two
 * lookups by data auth code differ only in depth: findDetailsByDataAuthCode also fetches each
 * item's values.
 */
package com.torvevio.platform.core.repository.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 前置规则实体类的Repository
 *
 */
@Repository("_DataAuthPreRuleEntityRepository")
public interface DataAuthPreRuleEntityRepository extends JpaRepository<DataAuthPreRuleEntity, String>, JpaSpecificationExecutor<DataAuthPreRuleEntity> {

	/**
	 * 根据主键id，返回对应的数据实体，不含前置规则列举明细
	 *
	 * @param id 主键ID
	 * @return 查询返回的数据实体
	 */
	@Query("select distinct dataAuthPreRuleEntity from DataAuthPreRuleEntity dataAuthPreRuleEntity " +
			" left join fetch dataAuthPreRuleEntity.preAuthItems items " +
			" left join fetch dataAuthPreRuleEntity.dataAuth auth " +
			" where dataAuthPreRuleEntity.id=:id ")
	public DataAuthPreRuleEntity findDetailsById(@Param("id") String id);

	/**
	 * Same fetch shape as findDetailsById, selected by code instead; Spring Data returns null when
	 * no rule matches.
	 */
	@Query("select distinct dataAuthPreRuleEntity from DataAuthPreRuleEntity dataAuthPreRuleEntity " +
			" left join fetch dataAuthPreRuleEntity.preAuthItems items " +
			" left join fetch dataAuthPreRuleEntity.dataAuth auth " +
			" where dataAuthPreRuleEntity.code=:code ")
	public DataAuthPreRuleEntity findDetailsByCode(@Param("code") String code);

    /**
     * 根据名字、权限代码和项目名称查询 前置规则
     *
     * @param name
     *          名称
     * @param authCode
     *          权限代码
     * @param projectName
     *          项目名称
     * @return 前置规则实体
     */
	@Query(" from DataAuthPreRuleEntity f left join fetch f.dataAuth da where f.name = :name and da.code = :authCode and f.projectName = :projectName")
	public DataAuthPreRuleEntity findByNameAndAuthCodeAndProjectName(@Param("name") String name,
                                                                     @Param("authCode") String authCode,
                                                                     @Param("projectName") String projectName);

	/**
	 * Without fetch joins, only the rule row itself is loaded by this query.
	 */
	@Query(" from DataAuthPreRuleEntity f where f.code = :code")
	public DataAuthPreRuleEntity findByCode(@Param("code") String code);

	/**
	 * Although the join is left, the where clause on au.code keeps only rules that have a data
	 * auth; items and their authType are fetched, item values are not, and rules come sorted by
	 * sortIndex.
	 */
	@Query("select distinct f from DataAuthPreRuleEntity f " +
			" left join fetch f.dataAuth au left join fetch f.preAuthItems items " +
			" left join fetch items.authType at " +
			" where au.code = :code " +
			" order by f.sortIndex")
	public Set<DataAuthPreRuleEntity> findByDataAuthCode(@Param("code") String code);

	/**
	 * Adds a fetch of items.values to the query above, so rule, items, types and values all load
	 * in one query.
	 */
	@Query("select distinct f from DataAuthPreRuleEntity f " +
			" left join fetch f.dataAuth au left join fetch f.preAuthItems items " +
			" left join fetch items.authType at " +
			" left join fetch items.values va " +
			" where au.code = :code " +
			" order by f.sortIndex")
	public Set<DataAuthPreRuleEntity> findDetailsByDataAuthCode(@Param("code") String code);
}
