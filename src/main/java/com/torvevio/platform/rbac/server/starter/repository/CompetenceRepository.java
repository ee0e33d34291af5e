package com.torvevio.platform.rbac.server.starter.repository;

import com.torvevio.platform.rbac.server.starter.entity.CompetenceEntity;
import com.torvevio.platform.rbac.server.starter.repository.internal.CompetenceRepositoryCustom;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 权限实体的仓储访问
 *
 */
@Repository("CompetenceRepository")
public interface CompetenceRepository extends JpaRepository<CompetenceEntity, String>, JpaSpecificationExecutor<CompetenceEntity>, CompetenceRepositoryCustom {

  /**
   * 建立角色与权限之间的绑定关系
   *
   * @param roleId
   *          待绑定的角色ID
   * @param competenceId
   *          待绑定的权限ID
   */
  @Modifying
  @Query(value = "insert into engine_role_competence_mapping(role_id,competence_id) values (:roleId,:competenceId)", nativeQuery = true)
  public void bindCompetence(@Param(value = "roleId") String roleId, @Param(value = "competenceId") String competenceId);

  /**
   * 解绑角色与权限之间的绑定关系
   *
   * @param roleId
   *          待解除绑定的角色ID
   * @param competenceId
   *          待解除绑定的权限ID
   */
  @Modifying
  @Query(value = "delete from engine_role_competence_mapping where role_id = :roleId and competence_id = :competenceId", nativeQuery = true)
  public void unbindCompetence(@Param(value = "roleId") String roleId, @Param(value = "competenceId") String competenceId);

  /**
   * 查询指定视图的所有权限实体列表
   *
   * @param viewItem
   *          待查询的是否视图
   * @return 符合条件的所有权限实体列表
   */
  @Query("from CompetenceV1Entity ce left join fetch ce.parent cep where ce.viewItem = :viewItem order by ce.sortIndex ")
  public List<CompetenceEntity> findByViewItem(@Param(value = "viewItem") Integer viewItem);

  /**
   * 查询指定是否视图和是否启用的权限实体列表
   *
   * @param viewItem
   *          待查询的是否视图
   * @param tstatus
   *          待查询的是否启用
   * @return 所有符合条件的实体对象列表
   */
  @Query("from CompetenceV1Entity ce left join fetch ce.parent cep where ce.viewItem = :viewItem and ce.tstatus = :tstatus order by ce.sortIndex")
  public List<CompetenceEntity> findByViewItemAndStatus(@Param(value = "viewItem") Integer viewItem, @Param(value = "tstatus") Integer tstatus);

  /**
   * 查询指定资源标志地址和启用状态的权限实体列表
   *
   * @param resource
   *          资源标志地址
   * @param tstatus
   *          待查询的是否启用
   * @return 所有符合条件的实体对象列表
   */
  public List<CompetenceEntity> findByResourceAndTstatus(String resource, Integer tstatus);

  /**
   * 按资源标志地址模糊查询指定启用状态的权限实体列表
   *
   * @param resource
   *          资源标志地址
   * @param tstatus
   *          待查询的是否启用
   * @return 所有符合条件的实体对象列表
   */
  @Query("from CompetenceV1Entity ce where ce.resource like concat('%',:resource,'%') and ce.tstatus = :tstatus")
  public List<CompetenceEntity> findByResourceAndTstatusLike(@Param(value = "resource") String resource, @Param(value = "tstatus") Integer tstatus);

  /**
   * 通过后台服务地址查询权限实体列表
   *
   * @param resource
   *          待查询的后台服务地址
   * @return 符合条件的所有后台服务地址列表
   */
  public List<CompetenceEntity> findByResource(String resource);

  /**
   * 根据注释查询对应的权限配置实体
   *
   * @param comment
   *          注释
   * @return 所有符合条件的实体列表
   */
  public List<CompetenceEntity> findByComment(String comment);

  /**
   * 查询指定视图、角色名称集合、启用/禁用、指定项目名称中的权限对象
   *
   * @param viewItem
   *          权限是否作为视图
   * @param roleNames
   *          待查询的角色名称集合
   * @param status
   *          是否启用/禁用
   * @param projectName
   *          待查询的项目名称
   * @return 返回符合条件的权限集合
   */
  @Query("select distinct c from CompetenceV1Entity c left join fetch c.parent p left join fetch c.roles r where r.roleName in (:roleNames) and c.viewItem = :viewItem and c.tstatus = :status and c.projectName=:projectName order by c.sortIndex")
  public List<CompetenceEntity> findByViewItemAndRoleNamesAndStatusAndProjectName(@Param(value = "viewItem") Integer viewItem, @Param(value = "roleNames") String[] roleNames,
                                                                                  @Param(value = "status") Integer status, @Param(value = "projectName") String projectName);

  /**
   * 查询指定视图、角色名称集合中的权限对象
   *
   * @param viewItem
   *          权限是否作为视图
   * @param roleNames
   *          待查询的角色名称集合
   * @return 返回符合条件的权限集合
   */
  @Query("select distinct c from CompetenceV1Entity c left join fetch c.parent p left join fetch c.roles r where r.roleName in (:roleNames) and c.viewItem = :viewItem order by c.sortIndex")
  public List<CompetenceEntity> findByViewItemAndRoleNames(@Param(value = "viewItem") Integer viewItem, @Param(value = "roleNames") String[] roleNames);

  /**
   * 查询指定父ID的所有权限实体列表
   *
   * @param parentId
   *          待查询父ID
   * @return 所有父ID为指定ID的子项的列表
   */
  @Query("from CompetenceV1Entity c where c.parent.id = :parentId order by c.sortIndex")
  public List<CompetenceEntity> findByParentId(@Param(value = "parentId") String parentId);

  /**
   * 统计指定角色和权限ID之间的关系数量
   *
   * @param roleId
   *          待查询的角色ID
   * @param competenceId
   *          待查询的权限ID
   */
  @Query(value = "select count(*) from engine_role_competence_mapping where role_id = :roleId and competence_id = :competenceId", nativeQuery = true)
  public Integer countByRoleIdAndCompetenceId(@Param(value = "roleId") String roleId, @Param(value = "competenceId") String competenceId);

  /**
   * 统计指定备注和指定类型的权限记录数量
   *
   * @param comment
   *          备注
   * @param viewItem
   *          类型
   * @return 返回查询到的统计数量
   */
  @Query("select count(*) from  CompetenceV1Entity c where c.viewItem = :viewItem and c.comment = :comment ")
  public long countByCommentAndViewItem(@Param(value = "comment") String comment, @Param(value = "viewItem") Integer viewItem);

  /**
   * 查找除了这id以外的备注和类型一样的权限名称数量
   *
   * @param id
   *          权限id
   * @param comment
   *          权限名称
   * @param projectName
   *          项目名称
   * @param viewItem
   *          权限类型
   * @return 返回符合要求的权限数量
   */
  @Query("select count(*) from  CompetenceV1Entity c where c.viewItem = :viewItem and c.comment = :comment and c.projectName=:projectName and c.id <> :id ")
  public long countByCommentAndViewItemAndProjectNameExceptId(@Param(value = "id") String id, @Param(value = "comment") String comment, @Param(value = "projectName") String projectName,
                                                              @Param(value = "viewItem") Integer viewItem);

  /**
   * 查找权限名称、类型一样并且父id一样的权限
   *
   * @param comment
   *          权限名称
   * @param viewItem
   *          类型
   * @param parentId
   *          父id
   * @return 返回权限信息
   */
  @Query("select c from CompetenceV1Entity c inner join c.parent cp where c.comment = :comment and c.viewItem = :viewItem and cp.id = :parentId")
  public CompetenceEntity findByCommentAndViewItemAndParent(@Param(value = "comment") String comment, @Param(value = "viewItem") int viewItem, @Param(value = "parentId") String parentId);

  /**
   * 查找权限名称一样并且为顶级的权限
   *
   * @param comment
   *          权限名称
   * @param viewItem
   *          类型
   * @return 返回权限信息
   */
  @Query("select c from CompetenceV1Entity c where c.comment = :comment and c.viewItem = :viewItem and c.parent = null ")
  public CompetenceEntity findByCommentAndViewItemAndNullParent(@Param(value = "comment") String comment, @Param(value = "viewItem") int viewItem);

  /**
   * 查询与指定按钮关联的权限
   *
   * @param buttonId
   *          待查询的按钮ID
   * @return 返回权限信息
   */
  @Query("select c from CompetenceV1Entity c inner join c.buttons b where b.id = :buttonId ")
  public Set<CompetenceEntity> findByButtonId(@Param(value = "buttonId") String buttonId);

  /**
   * 通过地址和请求方式以及项目名称确定权限信息
   *
   * @param resource
   *          地址
   * @param methods
   *          请求方式
   * @param projectName
   *          项目名称
   * @return 权限信息
   */
  CompetenceEntity findByResourceAndMethodsAndProjectName(String resource, String methods, String projectName);

  /**
   * 统计指定视图的权限数量
   *
   * @param viewItem
   *          权限是否作为视图
   * @return 返回查询到的数量
   */
  @Query("select count(*) from CompetenceV1Entity c where c.viewItem = :viewItem")
  public long countByViewItem(@Param(value = "viewItem") int viewItem);

  /**
   * 查询指定权限编码和项目名称的记录
   *
   * @param code
   *          待查询的权限代码
   * @param projectName
   *          待查询的项目名称
   * @return 返回查询到的数量
   */
  public long countByCodeAndProjectName(String code, String projectName);

  /**
   * 查询指定视图和项目名称的记录
   *
   * @param viewItem
   *          待查询的视图
   * @param projectName
   *          待查询的项目名称
   * @return 返回查询到的数量
   */
  @Query("select count(*) from CompetenceV1Entity c where c.viewItem = :viewItem and c.projectName=:projectName ")
  public long countByViewItemAndProjectName(@Param(value = "viewItem") int viewItem, @Param(value = "projectName") String projectName);

  /**
   * 查询指定视图和标记的记录
   *
   * @param comment
   *          待查询的标记
   * @param viewItem
   *          待查询的视图
   * @return 返回查询到的权限信息列表
   */
  @Query("select distinct c from  CompetenceV1Entity c where c.viewItem = :viewItem and c.comment = :comment ")
  public List<CompetenceEntity> findByCommentAndViewItem(@Param(value = "comment") String comment, @Param(value = "viewItem") Integer viewItem);

  /**
   * 根据角色ID查询与其关联的权限列表
   *
   * @param roleId
   *          待查询的角色ID
   * @return 返回所有关联的权限列表
   */
  @Query("select distinct c from CompetenceV1Entity c left  join fetch c.parent left join fetch c.roles r where r.id = :roleId order by c.sortIndex")
  public List<CompetenceEntity> findByRoleId(@Param(value = "roleId") String roleId);
}
