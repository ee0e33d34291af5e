package com.torvevio.platform.user2.service.userGroup;

import com.torvevio.platform.user2.entity.UserGroupEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 用户组的服务类
 */
public interface UserGroupService {

    /**
     * 新建用户组
     *
     * @param userGroup 用户组
     */
    UserGroupEntity create(UserGroupEntity userGroup);

    /**
     * 更新用户组
     *
     * @param userGroup 用户组
     */
    UserGroupEntity update(UserGroupEntity userGroup);

    /**
     * 根据id修改用户组的状态
     */
    UserGroupEntity updateStatus(String id);

    /**
     * 批量用户绑定用户组
     *
     * @param groupId 用户组id
     * @param userIds 用户id
     */
    void bindUser(String groupId, String[] userIds);

    /**
     * 修改用户绑定用户组(重新绑定)
     *
     * @param groupId 用户组id
     * @param userIds 用户id
     */
    void reBindUser(String groupId, String[] userIds);

    /**
     * 根据用户组id和用户id解绑用户组
     *
     * @param groupId 用户组id
     * @param userIds 用户id
     */
    void unBindUser(String groupId, String[] userIds);

    /**
     * 根据code查询到用户组信息
     *
     * @param code 用户组code
     * @return 用户组信息
     */
    UserGroupEntity findByCode(String code);

    /**
     * 根据用户id查询到用户组信息
     *
     * @param userId 用户id
     * @return 用户组信息
     */
    Set<UserGroupEntity> findByUserId(String userId);
    /**
     * 根据主键查询到用户组信息详情
     *
     * @param id     主键
     * @return 返回该用户组详情
     */
    UserGroupEntity findDetailsById(String id);
    /**
     * 根据主键查询到用户组信息
     *
     * @param id     主键集合
     * @return 用户组信息
     */
    Set<UserGroupEntity> findByIds(List<String> id);
    /**
     * 根据名称查询到用户组信息
     * @return 返回该用户组
     */
    UserGroupEntity findByGroupName(String name);

    /**
     * 根据用户组code进行查询用户组
     */
    List<UserGroupEntity> findByGroupCodes(List<String> groupCodes);

    /**
     * 根据名称 编码 状态进行条件查询 (分页)
     * @param groupName 用户组名称
     * @param groupCode 用户组编码
     * @param status 状态
     * @param pageable 分页
     * @return 分页数据
     */
    Page<UserGroupEntity> findByCondition(String groupName, String groupCode, Integer status, Pageable pageable);

    /**
     * 查询所有用户组
     */
    List<UserGroupEntity> findAll();
}
