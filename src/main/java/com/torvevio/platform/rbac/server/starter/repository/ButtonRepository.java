package com.torvevio.platform.rbac.server.starter.repository;

import com.torvevio.platform.rbac.server.starter.entity.ButtonEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 按钮的仓储访问
 *
 */
@Repository("ButtonRepository")
public interface ButtonRepository extends JpaRepository<ButtonEntity, String>, JpaSpecificationExecutor<ButtonEntity> {

  /**
   * 解绑按钮与权限之间的实体实体关系
   *
   * @param buttonId
   *          待解绑的按钮ID
   * @param competenceId
   *          待解绑的权限ID
   */
  @Modifying
  @Query(value = "delete from engine_button_competence_mapping where button_id = :buttonId and competence_id = :competenceId", nativeQuery = true)
  public void unbindCompetence(@Param(value = "buttonId") String buttonId, @Param(value = "competenceId") String competenceId);

  /**
   * 解绑按钮与权限之间的实体实体关系
   *
   * @param id
   *          待解绑的按钮ID
   */
  @Modifying
  @Query(value = "delete from engine_button_competence_mapping where button_id = :id", nativeQuery = true)
  public void unbindCompetenceById(@Param(value = "id") String id);

  /**
   * 建立按钮与权限之间的绑定关系
   *
   * @param buttonId
   *          待绑定的按钮ID
   * @param competenceId
   *          待绑定的权限ID
   */
  @Modifying
  @Query(value = "insert into engine_button_competence_mapping(button_id,competence_id) values (:buttonId,:competenceId)", nativeQuery = true)
  public void bindCompetence(@Param(value = "buttonId") String buttonId, @Param(value = "competenceId") String competenceId);

  /**
   * 建立按钮与角色之间的绑定关系
   *
   * @param roleId
   *          待绑定的角色id
   * @param buttonId
   *          待绑定的按钮id
   */
  @Modifying
  @Query(value = "insert into engine_role_button_mapping(role_id,button_id) values (:roleId,:buttonId)", nativeQuery = true)
  public void bindButton(@Param(value = "roleId") String roleId, @Param(value = "buttonId") String buttonId);

  /**
   * 解除按钮与角色之间的绑定关系
   * @param roleId
   *    待解绑的角色id
   * @param buttonId
   *    待解绑的按钮id
   */
  @Modifying
  @Query(value = "delete from engine_role_button_mapping where role_id = :roleId and button_id = :buttonId", nativeQuery = true)
  public void unbindButton(@Param(value = "roleId") String roleId, @Param(value = "buttonId") String buttonId);

  /**
   * 通过按钮id解绑定
   * @param id
   *    按钮id
   */
  @Modifying
  @Query(value = "delete from engine_role_button_mapping where button_id = :id", nativeQuery = true)
  public void unbindRoleById(@Param(value = "id") String id);


  /**
   * 统计按钮与权限之间的绑定关系
   *
   * @param buttonId
   *          按钮id
   * @param competenceId
   *          权限id
   * @return 返回绑定的关系记录数
   */
  @Query(value = "select count(*) from engine_button_competence_mapping where button_id = :buttonId and competence_id = :competenceId", nativeQuery = true)
  public long countByCompetenceIdAndButtonId(@Param(value = "buttonId") String buttonId, @Param(value = "competenceId") String competenceId);

  /**
   * 统计指定code值的按钮的实体数量
   *
   * @param code
   *          待查询的code值
   * @param projectName
   *          待查询的projectName值
   * @return 符合条件的按钮实体数量
   */
  @Query("select count(*) from ButtonV1Entity b where b.code = :code and b.projectName=:projectName ")
  public long countByCodeAndProjectName(@Param(value = "code") String code, @Param(value = "projectName") String projectName);

  /**
   * 统计指定的code值并且非指定id的记录数
   *
   * @param code
   *          待查询的code值
   * @param id
   *          待排除的id
   * @return 符合条件的记录数
   */
  @Query("select count(*) from ButtonV1Entity b where b.code = :code and b.id <> :id")
  public long countByCodeWithoutId(@Param(value = "code") String code, @Param(value = "id") String id);

  /**
   * 统计角色与按钮之间是否存在指定的联系
   *
   * @param roleId
   *          待查询的角色ID
   * @param buttonId
   *          待查询的按钮ID
   * @return 符合条件的数量
   */
  @Query(value = "select count(*) from engine_role_button_mapping where role_id = :roleId and button_id = :buttonId", nativeQuery = true)
  public long countByRoleIdAndButtonId(@Param(value = "roleId") String roleId, @Param(value = "buttonId") String buttonId);

  /**
   * 查询指定ID的按钮实体的详细信息
   *
   * @param id
   *          待查询的按钮id
   * @return 查询到的按钮实体对象
   */
  @Query("select b from ButtonV1Entity b inner join fetch b.competence c left join fetch b.competences cs left join fetch b.roles r where b.id = :id")
  public ButtonEntity findDateilsById(@Param(value = "id") String id);

  /**
   * 查询与指定角色ID一致的所有按钮实体
   *
   * @param roleId
   *          待查询的角色id
   * @param projectName
   *          待查询的项目名称
   * @return 返回该角色下的所有按钮
   */
  @Query("select distinct b from ButtonV1Entity b inner join b.roles r where r.id = :roleId and b.projectName=:projectName ")
  public Set<ButtonEntity> findByRoleIdAndProjectName(@Param(value = "roleId") String roleId, @Param(value = "projectName") String projectName);

  /**
   * 查询指定的code值的按钮实体记录
   *
   * @param code
   *          待查询的code值
   * @param projectName
   *          待查询的project
   * @return 符合条件的按钮实体对象
   */
  ButtonEntity findByCodeAndProjectName(String code, String projectName);

  /**
   * 查询与指定权限ID一致的按钮实体
   *
   * @param competenceId
   *          待查询的权限ID
   * @return 所有关联到指定权限ID的按钮实体列表
   */
  @Query("select b from ButtonV1Entity b inner join b.competence c where c.id = :competenceId order by b.createTime desc")
  public Set<ButtonEntity> findByCompetenceId(@Param(value = "competenceId") String competenceId);

  /**
   * 根据角色编码和projectName查询按钮
   *
   * @param roleCode
   *          待查询的roleCode
   * @param projectName
   *          待查询的projectName
   * @return 符合条件的按钮集合
   */
  @Query("select b from ButtonV1Entity b inner join b.roles r where r.roleCode = :roleCode and b.projectName=:projectName order by b.createTime desc")
  public Set<ButtonEntity> findByRoleCodeAndProjectName(@Param(value = "roleCode") String roleCode, @Param(value = "projectName") String projectName);

  /**
   * 根据权限ID及指定的角色编码查询对应的按钮实体集合
   *
   * @param roleCode
   *          待查询的角色编码
   * @param competenceId
   *          待查询的权限id
   * @return 符合条件的按钮集合
   */
  @Query("select b from ButtonV1Entity b inner join b.roles r inner join b.competence c where r.roleCode = :roleCode and c.id = :competenceId order by b.createTime desc")
  public Set<ButtonEntity> findByRoleCodeAndCompetenceId(@Param(value = "roleCode") String roleCode,
                                                         @Param(value = "competenceId") String competenceId);
}
