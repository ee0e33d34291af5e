package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.CompetenceEntity;
import com.torvevio.platform.formengine.starter.repository.internal.CompetenceRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 权限仓库
 * 
 */
@Repository("CompetenceRepository")
public interface CompetenceRepository extends JpaRepository<CompetenceEntity, String>, JpaSpecificationExecutor<CompetenceEntity>, CompetenceRepositoryCustom {

	/**
	 * 绑定权限和角色
	 *
	 * @param roleId       角色id
	 * @param competenceId 权限id
	 */
	@Modifying
	@Query(value = "insert into engine_role_competence_mapping(role_id,competence_id) values (:roleId,:competenceId)", nativeQuery = true)
	void bindCompetence(@Param("roleId") String roleId, @Param("competenceId") String competenceId);

	/**
	 * 解绑权限和角色
	 *
	 * @param roleId       角色id
	 * @param competenceId 权限id
	 */
	@Modifying
	@Query(value = "delete from engine_role_competence_mapping where role_id = :roleId and competence_id = :competenceId", nativeQuery = true)
	void unbindCompetence(@Param("roleId") String roleId, @Param("competenceId") String competenceId);

	/**
	 * 根据视图项查询所有权限
	 * 
	 * @param viewItem 视图项
	 * @return 权限列表
	 */
	@Query("from CompetenceEntity ce left join fetch ce.parent cep where ce.viewItem = :viewItem  order by ce.sortIndex ")
	List<CompetenceEntity> findByViewItem(@Param("viewItem") Integer viewItem);

	/**
	 * 根据视图项、状态查询权限
	 * 
	 * @param viewItem 视图项
	 * @param tstatus  状态
	 * @return 权限列表
	 */
	@Query("from CompetenceEntity ce left join fetch ce.parent cep where ce.viewItem = :viewItem and ce.tstatus = :tstatus order by ce.sortIndex")
	List<CompetenceEntity> findByViewItemAndStatus(@Param("viewItem") Integer viewItem, @Param("tstatus") Integer tstatus);

	/**
	 * 根据模板根节点id查询权限
	 * 
	 * @param resource 模板根节点id
	 * @param tstatus  状态
	 * @return 权限列表
	 */
	List<CompetenceEntity> findByResourceAndTstatus(String resource, Integer tstatus);

	/**
	 * 根据资源查询所有权限
	 * 
	 * @param resource 资源名称/选项（编码）
	 * @return 权限列表
	 */
	List<CompetenceEntity> findByResource(String resource);

	/**
	 * 根据视图项、角色名称和状态查询权限
	 *
	 * @param viewItem 视图项
	 * @param roleNames 角色名称
	 * @param status 状态
	 * @return 权限列表
	 */
	@Query("select distinct c from CompetenceEntity c left join fetch c.parent p left join fetch c.roles r where r.roleName in (:roleNames) and c.viewItem = :viewItem and c.tstatus = :status order by c.sortIndex")
	List<CompetenceEntity> findByViewItemAndRoleNamesAndStatus(@Param("viewItem") Integer viewItem, @Param("roleNames") String[] roleNames, @Param("status") Integer status);

	/**
	 * 根据视图项和角色名称查询权限
	 *
	 * @param viewItem 视图项
	 * @param roleNames 角色名称
	 * @return 权限列表
	 */
	@Query("select distinct c from CompetenceEntity c left join fetch c.parent p left join fetch c.roles r where r.roleName in (:roleNames) and c.viewItem = :viewItem order by c.sortIndex")
	List<CompetenceEntity> findByViewItemAndRoleNames(@Param("viewItem") Integer viewItem, @Param("roleNames") String[] roleNames);

	/**
	 * 根据父级id查询
	 *
	 * @param parentId 权限父级id
	 * @return 排序后的权限列表
	 */
	@Query("from CompetenceEntity c where c.parent.id = :parentId order by c.sortIndex")
	List<CompetenceEntity> findByParentId(@Param("parentId") String parentId);

	/**
	 * 角色和权限关联个数
	 *
	 * @param roleId 角色id
	 * @param competenceId 权限id
	 * @return count
	 */
	@Query(value = "select count(*) from engine_role_competence_mapping where role_id = :roleId and competence_id = :competenceId", nativeQuery = true)
	Integer countByRoleIdAndCompetenceId(@Param("roleId") String roleId, @Param("competenceId") String competenceId);

}
