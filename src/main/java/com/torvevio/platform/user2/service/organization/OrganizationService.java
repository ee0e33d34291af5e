package com.torvevio.platform.user2.service.organization;

import com.torvevio.platform.user2.entity.OrganizationEntity;

import java.util.Set;

/**
 * <p>
 * 组织机构Service
 * </p>
 *
 */
public interface OrganizationService {

    /**
     * 创建一个组织机构
     *
     * @param organization 机构对象
     * @return 返回创建好的机构对象
     */
    OrganizationEntity create(OrganizationEntity organization);

    /**
     * 更新一个组织机构
     *
     * @param organization 机构对象
     * @return 机构对象
     */
    OrganizationEntity update(OrganizationEntity organization);

    /**
     * 启用一批组织机构
     *
     * @param organizationIds 组织机构的ID
     * @return 具体启用了哪些组织机构
     */
    public Set<OrganizationEntity> enables(String[] organizationIds);

    /**
     * 停用一批组织机构
     *
     * @param organizationIds 停用一批机构
     * @return 具体停用了哪些组织机构
     */
    public Set<OrganizationEntity> disables(String[] organizationIds);

    /**
     * 组织机构绑定上级组织机构
     *
     * @param organizationId 组织机构的ID
     * @param parentId       组织机构的上级机构ID
     */
    void bindParent(String organizationId, String parentId);

    /**
     * 重新绑定组织机构上级组织机构
     *
     * @param organizationId 组织机构的ID
     * @param parentId       组织机构的上级机构ID
     */
    void rebindParent(String organizationId, String parentId);

    /**
     * 删除绑定组织机构之间的上下级关系
     *
     * @param orgId 待解绑的组织机构ID
     */
    void unbindParent(String orgId);

    /**
     * 将一批用户绑定到指定的组织机构之上
     *
     * @param orgId   组织机构的ID
     * @param userIds 用户的ID
     */
    void bindUsers(String orgId, String[] userIds);

    /**
     * 将新的用户绑定到指定的组织机构之上，会将之前的用户解绑
     *
     * @param orgId   组织机构的ID
     * @param userIds 用户的ID
     */
    void rebindUsers(String orgId, String[] userIds);

    /**
     * 将一批用户从指定的组织机构之下解绑
     *
     * @param orgId   组织机构的ID
     * @param userIds 用户的ID
     */
    void unbindUsers(String orgId, String[] userIds);

    /**
     * 将一批行政区划绑定到指定的组织机构之上
     *
     * @param orgId     组织机构的ID
     * @param regionIds 行政区划的ID
     */
    void bindRegions(String orgId, String[] regionIds);

    /**
     * 将新的行政区划绑定到指定的组织机构之上，会将之前的行政区划解绑
     *
     * @param orgId     组织机构的ID
     * @param regionIds 行政区划的ID
     */
    void rebindRegions(String orgId, String[] regionIds);

    /**
     * 将一批行政区划从指定的组织机构之下解绑
     *
     * @param orgId     组织机构的ID
     * @param regionIds 行政区划的ID
     */
    void unbindRegions(String orgId, String[] regionIds);

    /**
     * 根据组织机构ID查询未绑定的组织机构信息
     *
     * @param id 组织机构的ID
     * @return 返回前端期待的数据格式
     */
    Object[] findUnbindOrgById(String id);
}
