package com.torvevio.platform.core.repository.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthVerticalRelationEntity;

import java.util.Set;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 数据维度中的特征值与材质值可匹配的数据权限仓库
 *
 */
@Repository("_DataAuthVerticalRelationRepository")
public interface DataAuthVerticalRelationRepository extends JpaRepository<DataAuthVerticalRelationEntity, String>, JpaSpecificationExecutor<DataAuthVerticalRelationEntity> {
	/**
	 * 通过授权维度的ID查询满足该ID的授权值与材质的对应关系组
	 * @param authVerticalId 						授权维度ID
	 * @return 										返回满足为该授权维度ID对应的“授权维度与材质的对应关系组”
	 */
	@Query("select distinct e from DataAuthVerticalRelationEntity e  left join fetch e.authVertical e_authVertical  where e_authVertical.id = :authVerticalId ")
	public Set<DataAuthVerticalRelationEntity> findDetailsByAuthVertical(@Param("authVerticalId") String authVerticalId);

	/**
	 * 通过授权维度与材质的ID查询此对象
	 * @param id 						授权维度与材质的ID
	 * @return 							返回满足此ID的对应关系对象
	 */
	@Query("select distinct e from DataAuthVerticalRelationEntity e  left join fetch e.authVertical e_authVertical  where e.id=:id ")
	public DataAuthVerticalRelationEntity findDetailsById(@Param("id") String id);

	/**
	 * 根据授权维度ID删除满足条件的授权维度材质对应关系
	 * @param authVerticalId 	授权维度的ID
	 */
	@Modifying
	@Transactional
	@Query(value = "delete from engine_dataview_auth_vertical_relation where auth_vertical = :authVerticalId ", nativeQuery = true)
	public void deleteByAuthVertical(@Param("authVerticalId") String authVerticalId);
	
}
