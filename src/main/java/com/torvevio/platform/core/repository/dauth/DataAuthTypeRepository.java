package com.torvevio.platform.core.repository.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthTypeEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 数据验证方式的数据仓库
 *
 */
@Repository("_DataAuthTypeRepository")
public interface DataAuthTypeRepository extends JpaRepository<DataAuthTypeEntity, String>, JpaSpecificationExecutor<DataAuthTypeEntity> {
	/**
	 * 根据权限类型名称查询权限类型信息
	 * @param name				验证方式名称
	 * @param projectName		项目名称
	 * @return					返回满足名称条件的实例
	 */
	@Query("from DataAuthTypeEntity d where d.name = :name and d.projectName =:projectName")
	public DataAuthTypeEntity findByNameAndProjectName(@Param("name") String name,@Param("projectName") String projectName);
	
	/**
	 * 
	 * @param code	验证方式编号
	 * @return
	 */
	@Query("from DataAuthTypeEntity d where d.code = :code")
	public DataAuthTypeEntity findByCode(@Param("code") String code);

	/**
	 * 根据默认扩展方式编号修改该编码对应的数据验证方式实例的排序号以及状态，1为无效，0为有效
	 * @param code				验证方式编号
	 * @param sortIndex			排序号
	 */
	@Modifying
	@Query(nativeQuery = true, value = "update engine_data_auth_type set tstatus = 1,sort_index = :sortIndex where expand = 1 and code = :code")
	public void updateStatusByCodeAndSortIndex(@Param("code") String code,@Param("sortIndex") Integer sortIndex);
	
	/**
	 * 通过名字统计名字和项目名字的实例数量
	 * @param name				验证方式名称
	 * @param projectName		项目名称
	 * @return					返回匹配上的“名称以及项目名称”相同的实例数量
	 */
	@Query(nativeQuery = true, value = "select count(*) from engine_data_auth_type where name = :name and project_name = :projectName")
	public int countByNameAndProjectName(@Param("name") String name,@Param("projectName") String projectName);
	
	/**
	 * 通过验证方式编号统计数据验证方式实例数量
	 * @param code				验证方式编号
	 * @return					返回满足验证方式编码的个数
	 */
	@Query(nativeQuery = true, value = "select count(*) from engine_data_auth_type where code = :code")
	public int countByCode(@Param("code") String code);
	
	/**
	 * 通过项目名称将默认的拓展属性为1的数据权限类型均修改为无效状态1
	 * @param projectName	项目名
	 */
	@Modifying
	@Query( nativeQuery = true , value = "update engine_data_auth_type set tstatus = 1 where expand = 1 and project_name = :projectName")
	public void deleteAllByProjectNameLogic(@Param("projectName") String projectName);
	
	/**
	 * 通过拓展属性统计类型的实体的个数
	 * @param expandValue	拓展属性值
	 * @return				返回满足拓展属性值的实例个数
	 */
	@Query(value = "select count(*) from engine_data_auth_type where expand_value = :expandValue", nativeQuery = true)
	public int countByExpandValue(@Param("expandValue") Integer expandValue);

	/**
	 * 删除所有拓展属性为0的内置验证方式
	 */
	@Modifying
	@Query("delete from DataAuthTypeEntity d where d.expand = 0")
	public void deleteAllInnerAuthType();
	
}
