package com.torvevio.platform.user2.service.user;

import com.torvevio.platform.user2.entity.RoleUserMappingEntity;
import com.torvevio.platform.user2.sdk.dto.RoleUserMappingConditionDto;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 角色与用户相关绑定服务接口
 */
public interface RoleUserMappingService {
    /**
     * 一个用户需要进行多个角色的绑定
     * @param tenantCode 租户code
     * @param userId 用户ID
     * @param roleIds 角色IDs
     */
    void bindUserRoles(String tenantCode, String userId, String[] roleIds);
    /**
     * 覆盖当前用户已有的角色，根据数组给定的值，重新给角色定义
     * @param tenantCode 租户code
     * @param userId 用户ID
     * @param roleIds 角色IDs
     */
    void reBindUserRoles(String tenantCode, String userId, String[] roleIds);

    /**
     * 覆盖当前角色已有的用户，根据数组给定的值，重新给用户定义
     * @param tenantCode 租户code
     * @param roleId 角色ID
     * @param userIds 用户集合
     */
    void reBindRoleUsers(String tenantCode, String roleId, List<String> userIds);

    /**
     * 将角色解绑定
     * @param userId 用户ID
     * @param roleId 角色id
     */
    void unBindRole(String userId, String roleId);

    /**
     * 根据查询条件查询相关的角色与用户的关系
     * @param pageable 分页排序
     * @param conditions  查询条件
     */
    Page<RoleUserMappingEntity> findByConditions(Pageable pageable, RoleUserMappingConditionDto conditions);
}
