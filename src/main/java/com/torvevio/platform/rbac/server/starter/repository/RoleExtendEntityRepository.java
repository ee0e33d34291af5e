package com.torvevio.platform.rbac.server.starter.repository;

import com.torvevio.platform.rbac.server.starter.entity.RoleExtendEntity;
import com.torvevio.platform.rbac.server.starter.repository.internal.RoleExtendEntityRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 返回角色扩展表的数据仓库访问对象
 *
 */
@Repository("_RoleExtendEntityRepository")
public interface RoleExtendEntityRepository extends JpaRepository<RoleExtendEntity, String>,
        JpaSpecificationExecutor<RoleExtendEntity>,
        RoleExtendEntityRepositoryCustom {
    /**
     * 通过id查询方法
     *
     * @param id
     *          待查询的id
     * @return 返回查询出的角色扩展表实体信息
     */
    @Query("select distinct r from RoleExtendEntity r  where r.id=:id ")
    RoleExtendEntity findDetailsById(@Param("id") String id);

    /**
     * 通过角色代码查询对应的角色对象
     *
     * @param roleCode
     *          待查询的角色代码
     * @return 返回角色扩展表实体
     */
    @Query("from RoleExtendEntity f left join fetch f.roleEntity re where re.roleCode = :roleCode ")
    RoleExtendEntity findByRoleCode(@Param("roleCode") String roleCode);

    /**
     * 通过角色名查询角色扩展表实体
     *
     * @param roleName
     *          待查询的角色名
     * @return 返回角色扩展表实体
     */
    @Query("from RoleExtendEntity re left join fetch re.roleEntity r where r.roleName = :roleName")
    RoleExtendEntity findByRoleName(@Param(value = "roleName") String roleName);
}
