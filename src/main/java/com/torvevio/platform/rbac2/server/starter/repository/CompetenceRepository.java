package com.torvevio.platform.rbac2.server.starter.repository;

import com.torvevio.platform.rbac2.server.starter.entity.CompetenceEntity;
import com.torvevio.platform.rbac2.server.starter.repository.internal.CompetenceRepositoryCustom;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 权限定义持久层接口
 * 
 *
 */
@Repository
public interface CompetenceRepository extends CompetenceRepositoryCustom, JpaRepository<CompetenceEntity, String>, JpaSpecificationExecutor<CompetenceEntity> {

	/**
	 * 创建角色与权限定义的关联
	 * 
	 * @param roleId       角色id
	 * @param competenceId 权限定义id
	 */
	@Modifying
	@Query(value = "insert into engine_role_competence_mapping(role_id,competence_id) values (:roleId,:competenceId)", nativeQuery = true)
	void bindRole(@Param("roleId") String roleId, @Param("competenceId") String competenceId);

	/**
	 * 删除角色与权限定义的关联
	 * 
	 * @param roleId       角色id
	 * @param competenceId 权限定义id
	 */
	@Modifying
	@Query(value = "delete from engine_role_competence_mapping where role_id = :roleId and competence_id = :competenceId", nativeQuery = true)
	void unbindRole(@Param("roleId") String roleId, @Param("competenceId") String competenceId);
	
	/**
	 * 根据使用类型与管理系统类型标记获取权限定义实体对象
	 * 
	 * @param viewItem
	 * @return
	 */
	@Query("from CompetenceEntity ce " +
			"left join fetch ce.parent cep " +
			"where ce.viewItem = :viewItem " +
			"order by ce.sortIndex ")
	List<CompetenceEntity> findByViewItem(@Param("viewItem")Integer viewItem);
	

	/**
	 * 根据使用类型与管理系统类型标记获取权限定义实体对象
	 * 
	 * @param viewItem
	 * @return
	 */
	@Query("from CompetenceEntity ce " +
			"left join fetch ce.parent cep " +
			"where ce.viewItem = :viewItem and ce.tstatus = :tstatus " +
			"order by ce.sortIndex")
	List<CompetenceEntity> findByViewItemAndStatus(@Param("viewItem")Integer viewItem, @Param("tstatus")Integer useStatus);

	/**
     * 根据使用类型与管理系统类型标记获取权限定义实体对象,并且是第一层级
     *
     * @param viewItem
     * @return
     */
    @Query("select c from CompetenceEntity c where c.viewItem = :viewItem and c.tstatus = :tstatus and c.parent is null order by c.sortIndex asc ")
    List<CompetenceEntity> findByViewItemAndTstatusAndParentNull(@Param("viewItem") Integer viewItem,@Param("tstatus")Integer tstatus);

    /**
     * 根据使用类型与管理系统类型标记获取权限定义实体对象,并且是第一层级
     *
     * @param viewItem
     * @return
     */
    @Query("select c from CompetenceEntity c where c.viewItem = :viewItem and c.parent is null order by c.sortIndex asc ")
    List<CompetenceEntity> findByViewItemAndParentNull(@Param("viewItem") Integer viewItem);

	/**
	 * 根据资源标识符，查找实体对象
	 * 
	 * @param resource 资源标识符
	 * @return 返回符合要求的实体对象
	 */
	List<CompetenceEntity> findByResourceAndTstatus(String resource,Integer tstatus);

	/**
	 * 模糊查询资源标识
	 * @param resource
	 * @return
	 */
	@Query("from CompetenceEntity ce where ce.resource like concat('%',:resource,'%') and ce.tstatus = :tstatus")
	List<CompetenceEntity> findByResourceAndTstatusLike(@Param("resource")String resource,@Param("tstatus")Integer tstatus);
	
	/**
	 * 根据资源标识符，查找实体对象
	 * 
	 * @param resource 资源标识符
	 * @return 返回符合要求的实体对象
	 */
	List<CompetenceEntity> findByResource(String resource);

	/**
	 * 根据操作描述，查询对应权限定义实体对象
	 * 
	 * @param commentId 操作的描述
	 * @return 权限定义实体对象
	 */
	List<CompetenceEntity> findByComment(String commentId);

	/**
	 * 根据角色名称，查找对应权限定义实体对象
	 * 
	 * @param roleNames 角色名称
	 * @return 权限定义实体对象
	 */
	@Query(" select distinct c from CompetenceEntity c left join fetch c.parent p left join fetch c.roles r " +
			"where r.roleName in (:roleNames) and c.viewItem = :viewItem and c.tstatus = :status " +
			"order by c.sortIndex")
	List<CompetenceEntity> findByViewItemAndRoleNamesAndStatus(@Param("viewItem") Integer viewItem, @Param("roleNames") String[] roleNames ,@Param("status")Integer status);

	/**
	 * 根据角色名称，查找对应权限定义实体对象
	 *
	 * @param roleNames 角色名称
	 * @return 权限定义实体对象
	 */
	@Query(" select distinct c from CompetenceEntity c left join fetch c.parent p left join fetch c.roles r " +
			"where r.roleName in (:roleNames) and c.viewItem = :viewItem " +
			"order by c.sortIndex")
	List<CompetenceEntity> findByViewItemAndRoleNames(@Param("viewItem") Integer viewItem, @Param("roleNames") String[] roleNames);

	/**
	 * 根据父节点查找子项权限定义
	 * 
	 * @param parentId 父节点id
	 * @return 当前父节点下的所有权限定义子项
	 */
	@Query("select distinct c from CompetenceEntity c left join fetch c.buttons buttons where c.parent.id = :parentId order by c.sortIndex")
	List<CompetenceEntity> findByParentId(@Param("parentId") String parentId);
	
	/**
	 * 根据父节点、权限定义状态查找所有子项权限定义
	 * 
	 * @param parentId 父节点id
	 * @param tstatus 权限定义状态
	 * @return 当前父节点下的所有权限定义
	 */
	@Query("from CompetenceEntity c where c.parent.id = :parentId and c.tstatus = :tstatus order by c.sortIndex")
	List<CompetenceEntity> findByParentIdAndStatus(@Param("parentId") String parentId,@Param("tstatus") Integer status);

	/**
	 * 根据操作描述、管理系统标记、父节点id，查找权限定义实体对象
	 * 
	 * @param comment      操作描述
	 * @param viewItem    管理系统类型
	 * @param parentId     父节点
	 * @return 指定的权限定义实体对象
	 */
	@Query("select c from CompetenceEntity c inner join c.parent cp where c.comment = :comment and c.viewItem = :viewItem and cp.id = :parentId")
	CompetenceEntity findByCommentAndViewItemAndParent(@Param("comment") String comment, @Param("viewItem") int viewItem, @Param("parentId") String parentId);

	/**
	 * 查找根节点，或指定管理系统下的根节点权限定义
	 * 
	 * @param comment     操作的描述
	 * @param viewItem    管理系统类型
	 * @return
	 */
	@Query("select c from CompetenceEntity c where c.comment = :comment and c.viewItem = :viewItem and c.parent.id is null ")
	CompetenceEntity findByCommentAndViewItemAndNullParent(@Param("comment") String comment, @Param("viewItem") int viewItem);

	/**
	 * 根据按钮定义id，查询底部分配的所有权限定义实体对象
	 * 
	 * @param buttonId 按钮定义id
	 * @return 按钮下分配的所有权限定义对象
	 */
	@Query("select c from CompetenceEntity c inner join c.buttons b where b.id = :buttonId ")
	Set<CompetenceEntity> findByButtonId(@Param("buttonId") String buttonId);
	
	/**
	 * 根据资源描述与操作符本身，查找对应的权限定义实体
	 * 
	 * @param resource 资源描述
	 * @param methods 操作符本身
	 * @return 资源描述与操作符本身对应的权限定义实体，如果没有则返回null
	 */
	CompetenceEntity findByResourceAndMethods(String resource, String methods);
	
	/**
	 * 通过注释与管理系统类型，查找权限定义实体对象
	 * 
	 * @param comment
	 * @param viewItem
	 * @return
	 */
	@Query("select distinct c from  CompetenceEntity c where c.viewItem = :viewItem and c.comment = :comment")
	List<CompetenceEntity> findByCommentAndViewItem(@Param("comment") String comment, @Param("viewItem") Integer viewItem);
	
	/**
	 * 根据角色id，查询可供选择的权限定义
	 * 
	 * @param roleId
	 * @return
	 */
	@Query("select distinct c from CompetenceEntity c left  join fetch c.parent left join fetch c.roles r where r.id = :roleId order by c.sortIndex")
	List<CompetenceEntity> findByRoleId(@Param("roleId") String roleId);
	
	/**
	 * 根据角色id，查找顶级权限定义
	 * 
	 * @param roleId
	 * @return
	 */
	@Query("select distinct c from CompetenceEntity c  inner join c.roles r where r.id = :roleId and c.parent is null  order by c.sortIndex asc ")
	List<CompetenceEntity> findByRoleIdAndParentNot(@Param("roleId") String roleId);

	/**
	 * 根据控件项查询控件项个数
	 * @param viewItem
	 * @return
	 */
	@Query("select count(c.id) from CompetenceEntity c where c.viewItem = :viewItem")
	long countByViewItem(@Param("viewItem") int viewItem);
	
	/**
	 * 根据code检验是否存在数据
	 * @param code 权限定义字符代码
	 * @return
	 */
	@Query("select count(c.id) from CompetenceEntity c where c.code = :code")
	long countByCode(@Param("code") String code);
	
	/**
	 * 检查角色与权限定义是否存在关联
	 * 
	 * @param roleId 角色id
	 * @param competenceId 权限定义id
	 * @return 如果存在关联返回的数量必定大于0，如果不存在关联则等于0
	 */
	@Query(value = "select count(*) from engine_role_competence_mapping where role_id = :roleId and competence_id = :competenceId", nativeQuery = true)
	long countByRoleIdAndCompetenceId(@Param("roleId") String roleId, @Param("competenceId") String competenceId);

	/**
	 * 根据角色id，查询是否存在顶层权限定义
	 * 
	 * @param roleId
	 * @return
	 */
	@Query("select count(c.id) from CompetenceEntity c inner join c.roles r where r.id = :roleId and c.parent is null")
	long countByRoleIdAndParentNot(@Param("roleId") String roleId);

	/**
	 * 根据控件项查询控件是否已存在
	 * @param comment
	 * @param viewItem
	 * @return
	 */
	@Query("select count(c.id) from CompetenceEntity c where c.viewItem = :viewItem and c.comment = :comment")
	long countByCommentAndViewItem(@Param("comment") String comment, @Param("viewItem") Integer viewItem);

	/**
	 * 根据控件项查询控件是否已存在
	 * @param comment
	 * @param viewItem
	 * @return
	 */
	@Query("select count(c.id) from CompetenceEntity c where c.viewItem = :viewItem and c.comment = :comment and c.id <> :id ")
	long countByCommentAndViewItemAndExceptId(@Param("id") String id, @Param("comment") String comment, @Param("viewItem") Integer viewItem);
}
