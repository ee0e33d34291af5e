package com.torvevio.platform.user2.service.organization;

import com.torvevio.platform.user2.entity.RoleOrgMappingEntity;

import java.util.Set;

/**
 * <p>
 * 角色、组织机构映射Service
 * </p>
 *
 */
public interface RoleOrgMappingService {

    /**
     * 将指定的角色绑定到某一个或一些组织机构之上
     *
     * @param roleId 角色ID
     * @param orgIds 组织机构ID
     */
    void bindRoleOrgs(String roleId, String[] orgIds);

    /**
     * 将指定角色之前原有的所有映射全部删除，然后重新将当前角色和新指定的组织机构绑定
     *
     * @param roleId 角色ID
     * @param orgIds 需要绑定角色的组织机构ID
     */
    void rebindRoleOrgs(String roleId, String[] orgIds);

    /**
     * 将指定角色从一些或者某一个组织机构之下解绑
     *
     * @param roleId 角色ID
     * @param orgIds 需要解绑的角色的组织机构ID
     */
    void unbindRoleOrgs(String roleId, String[] orgIds);

    /**
     * 将某一个或一些的角色绑定到某一个指定的组织机构之上
     *
     * @param orgId   需要绑定角色的组织机构ID
     * @param roleIds 角色ID
     */
    void bindOrgRoles(String orgId, String[] roleIds);

    /**
     * 将需要绑定角色的组织机构的之前原有的所有映射全部删除，然后重新将新指定的角色和该组织机构绑定
     *
     * @param orgId   需要绑定角色的组织机构ID
     * @param roleIds 角色ID
     */
    void rebindOrgRoles(String orgId, String[] roleIds);

    /**
     * 将某一些角色从指定的组织机构之下解绑
     *
     * @param orgId   需要绑定角色的组织机构ID
     * @param roleIds 角色ID
     */
    void unbindOrgRoles(String orgId, String[] roleIds);

    /**
     * 查询指定租户下面，包含指定角色编码的机构角色映射
     *
     * @param tenantCode 租户编码
     * @param roleCodes  角色编码
     * @return 查询到的组织机构和角色映射的对象集合
     */
    Set<RoleOrgMappingEntity> findByTenantCodeAndRoleCodes(String tenantCode, String[] roleCodes);
}
