package com.torvevio.platform.user2.service.position;

import com.torvevio.platform.user2.entity.RolePositionMappingEntity;
import com.torvevio.platform.user2.sdk.dto.RolePositionMappingConditionDto;

import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 提供直接了当的角色岗位映射关系管理功能
 */
public interface RolePositionMappingService {

    /**
     * 将一批角色绑定到指定的岗位上面
     * @param positionId 需要绑定的岗位ID
     * @param roleIds 需要绑定到当前岗位上面的角色，数组
     */
     void bindRolePositions(String positionId, String[] roleIds);

    /**
     * 将指定角色绑定到指定的岗位上面
     * @param roleId 需要绑定的角色ID
     * @param positionId 需要绑定到的岗位ID，数组
     */
     void bindPositionRoles(String roleId, String[] positionId);

    /**
     * 根据岗位ID，将岗位绑定到新的角色列表
     * @param positionId 岗位主键
     * @param roleIds 角色键列表
     */
     void rebindRolePositions(String positionId, String[] roleIds);

    /**
     * 根据角色ID，将某一个角色重新绑定到指定的岗位上
     * @param roleId 需要重新绑定的角色主键
     * @param positionId 需要绑定的岗位主键列表
     */
     void rebindPositionRoles(String roleId, String[] positionId);

    /**
     * 解绑当前角色
     * @param roleId 角色ID
     */
     void unbindRole(String roleId);

    /**
     * 根据岗位ID和角色Id列表批量解绑
     * @param positionIds 岗位主键
     * @param roleIds 角色键列表
     */
     void unbindRolePositions(String positionIds, String[] roleIds);

    /**
     * 将指定角色从指定的岗位上面解绑
     * @param roleId 需要解绑的角色ID
     * @param positionId 需要解绑的岗位ID，数组
     */
     void unbindPositionRoles(String roleId, String[] positionId);

    /**
     * 在租户和角色编码条件下查询对应的数据
     * @param tenantCode 租户编码
     * @param roleCode 角色编码
     * @return 返回角色和岗位的映射关系
     */
    Set<RolePositionMappingEntity> findByTenantCodeAndRoleCode(String tenantCode, String roleCode);

    /**
     * 分页查询
     * @param pageable 分页参数
     * @param conditions 查询条件
     * @return 分页后结果
     */
    Page<RolePositionMappingEntity> findByConditions(Pageable pageable, RolePositionMappingConditionDto conditions);

}
