/*
 * Spring Data JPA repository for horizontal data auth entities with String ids, adding JPQL
 * lookups to the inherited CRUD and Specification methods. The queries use fetch joins so the
 * named associations come back loaded with each entity. findDetailsById adds distinct because
 * fetching the authRelations collection repeats the root row once per relation. Results are
 * selected by id, owning data auth, that auth's code, pre-rule code, or field name with data view
 * code.
 */
package com.torvevio.platform.core.repository.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 数据权限横向权限表的数据操作层
 *
 */
@Repository("_DataAuthHorizontalRepository")
public interface DataAuthHorizontalRepository extends JpaRepository<DataAuthHorizontalEntity, String>, JpaSpecificationExecutor<DataAuthHorizontalEntity> {

	/**
	 * 根据主键ID，查询横向权限的详情实体（包括关联的数据权限、横向关联关系、前置规则以及权限类型）
	 *
	 * @param id 主键ID
	 * @return 查询返回的横向权限实体对象
	 */
	@Query("select distinct ah from DataAuthHorizontalEntity ah " +
			" inner join fetch ah.dataAuth aha left join fetch ah.authRelations ahr " +
			" left join fetch ah.preRule ahp " +
			" left join fetch ah.authType at " +
			" where ah.id=:id ")
	public DataAuthHorizontalEntity findDetailsById(@Param("id") String id);

	/**
	 * 查询某一个数据权限下横向的子数据权限
	 *
	 * @param dataAuth 某一个数据权限实体
	 * @return 返回查询得到的横向权限实体集合
	 */
	@Query("select ah from DataAuthHorizontalEntity ah " +
			" left join fetch ah.preRule ahp" +
			" left join fetch ah.authType at" +
			" where ah.dataAuth = :dataAuth order by ah.sortIndex asc")
	public Set<DataAuthHorizontalEntity> findByAuth(@Param("dataAuth") DataAuthEntity dataAuth);

	/**
	 * 根据一个数据权限横向的权限CODE返回下面所有的数据权限
	 *
	 * @param code 权限数据代码
	 * @return 返回查询得到的横向权限实体对象集合
	 */
	@Query("select ah from DataAuthHorizontalEntity ah " +
			" left join fetch ah.dataAuth va" +
			" left join fetch ah.preRule ahp" +
			" left join fetch ah.authType at" +
			" where va.code = :code order by ah.sortIndex asc")
	public Set<DataAuthHorizontalEntity> findByCode(@Param("code") String code);

	/**
	 * 根据前置规则代码获取横向权限
	 * @param preRuleCode 前置规则代码
	 * @return 横向权限实体集合
	 */
	@Query("from DataAuthHorizontalEntity e " +
			" left join fetch e.authType authType " +
			" where e.preRule.code = :preRuleCode")
	public Set<DataAuthHorizontalEntity> findByPreRuleCode(@Param("preRuleCode") String preRuleCode);

	/**
	 * Inner joins drop horizontal auths without a data auth, or whose data auth has no data view;
	 * only dataAuth is fetched, while dataView is joined just to filter by its code.
	 */
	@Query("select e from DataAuthHorizontalEntity e " +
			" inner join fetch e.dataAuth e_dataAuth " +
			" inner join e_dataAuth.dataView e_dataAuth_dataView " +
			" where e.fieldName = :fieldName and e_dataAuth_dataView.code = :dataViewCode")
	public Set<DataAuthHorizontalEntity> findByFieldNameAndDataViewCode(@Param("fieldName") String fieldName,
			@Param("dataViewCode") String dataViewCode);
}
