package com.torvevio.platform.user2.repository;

import com.torvevio.platform.user2.entity.PositionLevelEntity;
import com.torvevio.platform.user2.repository.internal.PositionLevelRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 职位等级
 * 
 */
@Repository("PositionLevelRepository")
public interface PositionLevelRepository extends JpaRepository<PositionLevelEntity, String>, JpaSpecificationExecutor<PositionLevelEntity>, PositionLevelRepositoryCustom {

	/**
	 * 根据租户标识与职位等级编码精确查找
	 * 
	 * @param tenantCode
	 * @param code
	 * @return
	 */
	@Query("select pl from PositionLevelEntity pl where pl.tenantCode = :tenantCode and pl.code = :code")
	PositionLevelEntity findByTenantCodeAndCode(@Param("tenantCode") String tenantCode, @Param("code") String code);
	
	/**
	 * 根据租户标识与职位等级名称查找职位等级实体对象
	 * 
	 * @param tenantCode
	 * @param name
	 * @return
	 */
	@Query("select pl from PositionLevelEntity pl where pl.tenantCode = :tenantCode and pl.name = :name")
	PositionLevelEntity findByTenantCodeAndName(@Param("tenantCode") String tenantCode, @Param("name") String name);

}
