package com.torvevio.platform.core.repository.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalRelationEntity;

import java.util.Set;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 横向权限关联关系的数据操作层
 *
 */
@Repository("_DataAuthHorizontalRelationRepository")
public interface DataAuthHorizontalRelationRepository extends JpaRepository<DataAuthHorizontalRelationEntity, String>, JpaSpecificationExecutor<DataAuthHorizontalRelationEntity> {

	/**
	 * 根据横向权限主键ID，寻找下面的横向关联关系的明细信息
	 *
	 * @param authHorizontal 横向权限主键ID
	 * @return 横向权限下面的横向关联关系实体集合
	 */
	@Query("select distinct e from DataAuthHorizontalRelationEntity e " +
			" left join fetch e.authHorizontal e_authHorizontal " +
			" where e_authHorizontal.id = :authHorizontal ")
	public Set<DataAuthHorizontalRelationEntity> findDetailsByAuthHorizontal(@Param("authHorizontal") String authHorizontal);

	/**
	 * 根据主键ID查询横向关联关系的明细
	 *
	 * @param id 横向关联关系主键ID
	 * @return 返回查询到的横向关联关系明细
	 */
	@Query("select distinct e from DataAuthHorizontalRelationEntity e " +
			" left join fetch e.authHorizontal e_authHorizontal " +
			" where e.id=:id ")
	public DataAuthHorizontalRelationEntity findDetailsById(@Param("id") String id);

	/**
	 * 根据横向权限主键ID，通过SQL的方式删除与横向权限之间的关联明细
	 *
	 * @param authHorizontalId 横向权限主键
	 */
	@Modifying
	@Transactional
	@Query(value = "delete from engine_dataview_auth_horizontal_relation where auth_horizontal = :authHorizontalId ", nativeQuery = true)
	public void deleteByAuthHorizontal(@Param("authHorizontalId") String authHorizontalId);
}
