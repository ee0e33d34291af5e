package com.torvevio.platform.rbac2.server.starter.repository;

import com.torvevio.platform.rbac2.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac2.server.starter.repository.internal.RoleRepositoryCustom;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 角色持久层对象
 * 
 *
 */
@Repository
public interface RoleRepository extends RoleRepositoryCustom, JpaRepository<RoleEntity, String>, JpaSpecificationExecutor<RoleEntity> {

	/**
	 * Native delete of the role row matched by both tenant code and role code. A role with the
	 * same code under another tenant is left in place. Being plain SQL, it bypasses JPA cascades
	 * and entity callbacks. It does not touch engine_role_button_mapping or
	 * engine_role_competence_mapping, which refer to the role by role_id, so those rows must be
	 * cleared beforehand if they should not outlive the role. Any loaded RoleEntity for this role
	 * stays in the persistence context after the delete. A null tenantCode or roleCode matches
	 * nothing, so no row is removed.
	 */
	@Modifying
	@Query(value = "delete from engine_role where tenant_code = :tenantCode and role_code = :roleCode", nativeQuery = true)
    void deleteByTenantCodeAndRoleCode(@Param("tenantCode") String tenantCode,@Param("roleCode") String roleCode);

	/**
	 * 通过 tenantCode获取指定状态的角色列表
	 * 
	 * @param tenantCode 租户标识符
	 * @param useStatus  指定使用状态
	 * @return 指定使用状态的角色列表
	 */
	List<RoleEntity> findByTenantCodeAndTstatus(@Param("tenantCode") String tenantCode, @Param("useStatus") Integer useStatus);

	/**
	 * 通过 TenantCode 获取指定角色编码的实体对象
	 *
	 * @param tenantCode 租户编码
	 * @param roleCode   角色编码
	 * @return 指定的实体对象
	 */
	RoleEntity findByTenantCodeAndRoleCode(String tenantCode, String roleCode);

	/**
	 * 通过 tenantCode 获取指定角色名称的实体对象
	 *
	 * @param tenantCode 租户标识符
	 * @param roleName   角色名称
	 * @return 指定的角色对象
	 */
	RoleEntity findByTenantCodeAndRoleName(@Param("tenantCode") String tenantCode, @Param("roleName") String roleName);

	/**
	 * 根据权限定义查找对应角色实体对象
	 * 
	 * @param competenceId 权限定义id
	 * @return 权限定义对应的角色实体对象
	 */
	@Query("select distinct r from RoleEntity r  left join fetch r.buttons b  left join fetch r.competences c  where c.id = :competenceId ")
	List<RoleEntity> findByCompetenceId(@Param("competenceId") String competenceId);
	
	/**
	 * 根据权限定义id集合，查找对应的角色集合
	 * 
	 * @param competenceIds 权限定义id的集合
	 * @return 权限定义对应的角色实体对象
	 */
	@Query("select distinct r from RoleEntity r  left join fetch r.buttons b  left join fetch r.competences c  where c.id in (:competenceIds) ")
	List<RoleEntity> findByCompetenceIds(@Param("competenceIds") Set<String> competenceIds);

	/**
	 * 根据按钮id，查找对应的角色
	 * 
	 * @param buttonId 按钮id
	 * @return
	 */
	@Query("select distinct r from RoleEntity r  left join fetch r.buttons b  left join fetch r.competences c  where b.id = :buttonId ")
	List<RoleEntity> findByButtonId(@Param("buttonId") String buttonId);

	/**
	 * 根据ids集合查询角色实体对象
	 *
	 * @param ids
	 * @return
	 */
	@Query("from RoleEntity m where m.id in :ids")
	Set<RoleEntity> findByIds(@Param("ids") List<String> ids);

	/**
	 * 查询租户下的顶级角色
	 * @param tenantCode
	 * @return
	 */
	Set<RoleEntity> findByTenantCodeAndParentIsNull(@Param("tenantCode") String tenantCode);

	/**
	 * 根据父级角色id、所属租户查询角色
	 * @param tenantCode
	 * @param parentId
	 * @return
	 */
	@Query("from RoleEntity r where r.tenantCode = :tenantCode and r.parent.id = :parentId ")
    Set<RoleEntity> findByTenantCodeAndParent(@Param("tenantCode") String tenantCode, @Param("parentId") String parentId);

	/**
	 * 根据角色名字集合，查询符合条件角色
	 * @param tenantCode
	 * @param roleNames
	 * @return
	 */
	@Query("from RoleEntity r where r.tenantCode = :tenantCode and r.roleName in :roleNames ")
	Set<RoleEntity> findByTenantCodeAndRoleNames(@Param("tenantCode") String tenantCode, @Param("roleNames") Set<String> roleNames);

	/**
	 * 根据角色code集合，查询符合条件角色
	 * @param tenantCode
	 * @param roleCodes
	 * @return
	 */
	@Query("from RoleEntity r where r.tenantCode = :tenantCode and r.roleCode in :roleCodes ")
	Set<RoleEntity> findByTenantCodeAndRoleCodes(@Param("tenantCode") String tenantCode, @Param("roleCodes") Set<String> roleCodes);

	/**
	 * 通过Id查询角色
	 * @param id
	 * @return
	 */
	@Query("select distinct r from RoleEntity r  " +
			"left join fetch r.competences c  " +
			"left join fetch r.buttons b  where r.id = :id ")
	RoleEntity findDetailsById(@Param("id") String id);
}
