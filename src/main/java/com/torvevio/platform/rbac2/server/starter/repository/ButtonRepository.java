/*
 * Manages button definitions and their links to competences and roles through Spring Data JPA,
 * keyed by a String id. The link methods run native SQL directly against two mapping tables, one
 * pairing buttons with competences and one pairing roles with buttons, while the finder queries
 * use JPQL fetch joins to load a button together with its top competence, competences and roles in
 * one select. Because these fetch joins multiply rows, the queries use distinct to collapse them
 * into one entity per button. The bind methods insert without checking for an existing link, so
 * the count queries on the same mapping tables let a caller test for a link first. Every
 * @Modifying query needs a transaction opened by the caller. Being native statements, these
 * queries also leave any ButtonEntity already loaded in the persistence context unchanged.
 */
package com.torvevio.platform.rbac2.server.starter.repository;

import com.torvevio.platform.rbac2.server.starter.entity.ButtonEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 按钮操作持久层对象
 * 
 *
 */
@Repository
public interface ButtonRepository extends JpaRepository<ButtonEntity, String>, JpaSpecificationExecutor<ButtonEntity> {

	/**
	 * 创建权限与按钮的关联
	 * 
	 * @param competenceId 权限定义id
	 * @param buttonId     按钮id
	 */
	@Modifying
	@Query(value = "insert into engine_button_competence_mapping(button_id,competence_id) values (:buttonId,:competenceId)", nativeQuery = true)
	void bindCompetence(@Param("buttonId") String buttonId, @Param("competenceId") String competenceId);

	/**
	 * 根据按钮id与权限定义的id，删除两者的关联
	 * 
	 * @param buttonId     按钮id
	 * @param competenceId 权限定义id
	 */
	@Modifying
	@Query(value = "delete from engine_button_competence_mapping where button_id = :buttonId and competence_id = :competenceId", nativeQuery = true)
	void unbindCompetence(@Param("buttonId") String buttonId, @Param("competenceId") String competenceId);

	/**
	 * Deletes every competence link of the given button in one statement, whatever competence each
	 * link names, unlike unbindCompetence, which removes a single pair. A button with no links
	 * deletes zero rows and raises no error. Role links in the role-button table are untouched, so
	 * clearing a button completely also takes unbindAllRoleByButtonId. The competences collection
	 * of a ButtonEntity already loaded in this persistence context still lists the removed links
	 * until it is reloaded.
	 */
	@Modifying
	@Query(value = "delete from engine_button_competence_mapping where button_id = :buttonId", nativeQuery = true)
	void unbindAllByButtonId(@Param("buttonId") String buttonId);

	/**
	 * 创建角色与按钮的关联
	 * 
	 * @param roleId   角色id
	 * @param buttonId 按钮id
	 */
	@Modifying
	@Query(value = "insert into engine_role_button_mapping(role_id,button_id) values (:roleId,:buttonId)", nativeQuery = true)
	void bindRole(@Param("roleId") String roleId, @Param("buttonId") String buttonId);

	/**
	 * 删除角色与按钮的关联
	 * 
	 * @param roleId   角色id
	 * @param buttonId 按钮id
	 */
	@Modifying
	@Query(value = "delete from engine_role_button_mapping where role_id = :roleId and button_id = :buttonId", nativeQuery = true)
	void unbindRole(@Param("roleId") String roleId, @Param("buttonId") String buttonId);

	/**
	 * Removes all role links of the given button from the role-button mapping table, matching on
	 * button_id alone, so every role loses this button at once. Competence links stay in place, so
	 * this is the counterpart to unbindAllByButtonId. A button with no role links changes nothing.
	 * Roles already loaded in the current persistence context keep showing the button in their
	 * buttons collection until they are reloaded.
	 */
	@Modifying
	@Query(value = "delete from engine_role_button_mapping where button_id = :buttonId", nativeQuery = true)
	void unbindAllRoleByButtonId(@Param("buttonId") String buttonId);

	/**
	 * 检查按钮与权限定义是否绑定
	 * 
	 * @param buttonId     按钮id
	 * @param competenceId 权限定义id
	 * @return 绑定则大于0，否则等于0
	 */
	@Query(value = "select count(*) from engine_button_competence_mapping where button_id = :buttonId and competence_id = :competenceId", nativeQuery = true)
	long countByCompetenceIdAndButtonId(@Param("buttonId") String buttonId, @Param("competenceId") String competenceId);

	/**
	 * 为已有数据的编码做审核检验
	 * @param code 按钮的字符编码
	 * @return
	 */
	@Query("select count(b.id) from ButtonEntity b where b.code = :code")
	long countByCode(@Param("code") String code);
	
	/**
	 * 编辑模式下的编码检验（去除自身的编码检验）
	 * @param code 按钮的字符编码
	 * @param id 按钮实体对象主键
	 * @return
	 */
	@Query("select count(b.id) from ButtonEntity b where b.code = :code and b.id <> :id")
	long countByCodeWithoutId(@Param("code") String code, @Param("id") String id);
	
	/**
	 * 检查按钮与角色是否绑定
	 * 
	 * @param roleId   角色id
	 * @param buttonId 按钮id
	 * @return 绑定则大于0，否则等于0
	 */
	@Query(value = "select count(*) from engine_role_button_mapping where role_id = :roleId and button_id = :buttonId", nativeQuery = true)
	long countByRoleIdAndButtonId(@Param("roleId") String roleId, @Param("buttonId") String buttonId);

	/**
	 * 查询明细
	 *
	 * @param id
	 * @return
	 */
	@Query("select distinct b from ButtonEntity b " +
			" left join fetch b.topCompetence tc " +
			" left join fetch b.competences c " +
			" left join fetch b.roles r " +
			" where b.id = :id order by b.createTime desc ")
	ButtonEntity findDateilsById(@Param("id") String id);
	
	/**
	 * 根据角色识别id，查找对应按钮定义
	 * 
	 * @param roleId 角色id
	 * @return
	 */
	@Query("select distinct b from ButtonEntity b left join fetch b.roles r where r.id = :roleId ")
	Set<ButtonEntity> findByRoleId(@Param("roleId") String roleId);
	
	/**
	 * 根据按钮定义的code，查找按钮定义详细信息
	 * 
	 * @param code 按钮定义编码
	 * @return
	 */
	@Query("select distinct b from ButtonEntity b " +
			" left join fetch b.topCompetence tc " +
			" left join fetch b.competences c " +
			" left join fetch b.roles r " +
			" where b.code = :code ")
	ButtonEntity findByCode(@Param("code") String code);

	
	/**
	 * 根据顶层权限id，查询按钮定义
	 * 
	 * @param topCompetenceId
	 * @return
	 */
	@Query("select distinct b from ButtonEntity b " +
			" left join fetch b.topCompetence tc " +
			" left join fetch b.competences c " +
			" left join fetch b.roles r " +
			" where tc.id = :topCompetenceId order by b.createTime desc ")
	Set<ButtonEntity> findByTopCompetenceId(@Param("topCompetenceId") String topCompetenceId);
	
	/**
	 * 根据顶层权限id，查询按钮定义
	 * 
	 * @param topCompetenceIds 顶层权限id集合
	 * @return
	 */
	@Query("select distinct b from ButtonEntity b " +
			" left join fetch b.topCompetence tc " +
			" left join fetch b.competences c " +
			" left join fetch b.roles r " +
			" where tc.id in (:topCompetenceIds) order by b.createTime desc ")
	Set<ButtonEntity> findByTopCompetenceIds(@Param("topCompetenceIds") Set<String> topCompetenceIds);

	/**
	 * 根据角色的角色编码，查询按钮定义
	 *
	 * @param roleCodes 角色编码
	 * @param tenantCode
	 * @return 的按钮定义
	 */
	@Query("select distinct b from ButtonEntity b " +
			" left join fetch b.topCompetence tc " +
			" left join fetch b.competences c " +
			" left join fetch b.roles r " +
			" where r.roleCode in (:roleCodes) and r.tenantCode = :tenantCode order by b.createTime desc")
	Set<ButtonEntity> findByRoleCodesAndTenantCode(@Param("roleCodes") List<String> roleCodes,@Param("tenantCode") String tenantCode);


	/**
	 * 根据角色的编码以及顶级权限定义id，查询按钮定义
	 *
	 * @param roleCode 角色编码
	 * @param tenantCode 租户代码
	 * @return 按钮定义
	 */
	@Query("select distinct b from ButtonEntity b " +
			" left join fetch b.topCompetence tc " +
			" left join fetch b.competences c " +
			" left join fetch b.roles r " +
			" where r.roleCode = :roleCode and tc.id = :topCompetenceId and r.tenantCode = :tenantCode  order by b.createTime desc ")
	Set<ButtonEntity> findByRoleCodeAndTopCompetenceIdAndTenantCode(@Param("roleCode") String roleCode,
                                                                    @Param("topCompetenceId") String topCompetenceId,
                                                                    @Param("tenantCode") String tenantCode);



}
