/*
 * Spring Data JPA repository for data-authority entities keyed by String id, with each lookup
 * written as explicit JPQL in @Query, which takes precedence over the method name. Queries cover
 * code-uniqueness counts and lookups by code, by service name and by data view. Several use join
 * fetch so the data view arrives loaded with the entity.
 */
package com.torvevio.platform.core.repository.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Besides the declared queries, JpaRepository supplies CRUD and paging, and
 * JpaSpecificationExecutor supplies criteria-based queries. countByCode fits a uniqueness check on
 * create. countByCodeExcludeId does the same on update: it skips the row with the given id, so a
 * result of 0 means no other row holds the code.
 */
@Repository("DataAuthRepository")
public interface DataAuthRepository extends JpaRepository<DataAuthEntity, String>, JpaSpecificationExecutor<DataAuthEntity> {
	
	/**
	 * 检查编码是否重复
	 * @param code	权限编码
	 * @return		返回统计重复结果的数量
	 */
	@Query(value = "select count(*) from DataAuthEntity a where a.code = :code")
	public long countByCode(@Param("code") String code);
	
	/**
	 * 排除自己的ID，检查编码是否重复
	 * @param code	
	 * @param id
	 * @return
	 */
	@Query(value = "select count(*) from DataAuthEntity a where a.code = :code and a.id <> :id")
	public long countByCodeExcludeId(@Param("code") String code, @Param("id") String id);
	
	/**
	 * 查询权限全明细
	 * @param code	权限编码
	 * @return		权限实体对象
	 */
	@Query("select a from DataAuthEntity a  left join fetch a.dataView adv  where a.code = :code")
	public DataAuthEntity findDetailsByCode(@Param("code") String code);
	
	/**
	 * 根据服务名查询数据权限，按创建时间倒序
	 * @param serivceableName
	 * @return
	 */
	@Query("from DataAuthEntity a where a.serivceableName = :serivceableName order by a.createTime desc")
	public Set<DataAuthEntity> findByServiceableName(@Param("serivceableName") String serivceableName);
	
	/**
	 * 根据数据视图编码获取所有的对应视图的数据权限验证方式
	 * @param dataViewCode		数据视图编码
	 * @return
	 */
	@Query("select a from DataAuthEntity a inner join a.dataView dv where dv.code = :dataViewCode order by a.createTime desc")
	public Set<DataAuthEntity> findByDataViewCode(@Param("dataViewCode") String dataViewCode);
	
	/**
	 * 根据数据视图编码以及权限验证方式编码获取指定数据视图实例的验证方式
	 * @param dataViewCode		数据视图编码
	 * @param code				权限验证方式编码
	 * @return					返回满足一下条件的最新的验证实例
	 */
	@Query("select a from DataAuthEntity a  inner join fetch a.dataView dv  where dv.code = :dataViewCode  and a.code = :code  order by a.createTime desc")
	public DataAuthEntity findDetailsByDataViewCodeAndAuthCode(@Param("dataViewCode") String dataViewCode, @Param("code") String code);
	
	/**
	 * 根据数据服务Serivce方法名以及验证方式编码获取验证方式
	 * @param servicableName	数据服务Serivce方法名
	 * @param code				权限验证方式编码
	 * @return					返回满足条件的最新的验证实例
	 */
	@Query("select a from DataAuthEntity a  where a.serivceableName = :servicableName  and a.code = :code  order by a.createTime desc")
	public DataAuthEntity findDetailsByServicableNameAndAuthCode(@Param("servicableName") String servicableName, @Param("code") String code);
	
	/**
	 * 根据数据视图ID获取所有的对应视图的可选验证方式
	 * @param dataviewIds	视图ID数组
	 * @return				返回验证方式明细
	 */
	@Query("select a from DataAuthEntity a  inner join fetch a.dataView adv  where adv.id in :dataviewIds")
	public Set<DataAuthEntity> findDetailsByDataViewIds(@Param("dataviewIds") String[] dataviewIds);
}
