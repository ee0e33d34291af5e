package com.torvevio.platform.user.common.service.userGroup;

import com.torvevio.platform.user.common.vo.UserGroupVo;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 用户组接口
 *
 */
public interface UserGroupService {

    /**
     * 创建用户组
     *
     * @param vo 用户组信息
     * @return 用户组信息
     */
    UserGroupVo create(UserGroupVo vo);

    /**
     * 修改用户组
     *
     * @param vo 用户组信息
     * @return 用户组信息
     */
    UserGroupVo update(UserGroupVo vo);

    /**
     * 修改用户组状态
     *
     * @param id 用户组ID
     * @return 用户组信息
     */
    UserGroupVo updateStatus(String id);

    /**
     * 绑定用户组和用户关系
     *
     * @param id      用户组ID
     * @param userIds 用户ID
     */
    void bindUser(String id, String[] userIds);

    /**
     * 解绑用户组和用户关系
     *
     * @param id      用户组ID
     * @param userIds 用户ID
     */
    void unBindUser(String id, String[] userIds);

    /**
     * 重新绑定用户组和用户关系
     *
     * @param id      用户组ID
     * @param userIds 用户ID
     */
    void reBindUser(String id, String[] userIds);

    /**
     * 按照用户组编号查询
     *
     * @param groupCode 用户组编号
     * @return 用户组信息
     */
    UserGroupVo findByCode(String groupCode);

    /**
     * 按照用户ID查询用户组
     *
     * @param userId 用户ID
     * @return 用户组信息
     */
    Set<UserGroupVo> findByUserId(String userId);

    /**
     * 用户组条件查询接口
     * @param name 用户组名称
     * @param code 用户组编号
     * @param tstatus 用户组状态
     * @param pageable 分页查询对象
     * @return 用户组信息
     */
    public Page<UserGroupVo> findByCondition(String name, String code, Integer tstatus,Pageable pageable);

    /**
     * 用户组详情
     * @param userGroupId 用户组ID
     * @return 用户组信息
     */
    UserGroupVo findDetailsById(String userGroupId);

    /**
     * 用户组查询
     * @param ids 用户组ID
     * @return
     */
    Set<UserGroupVo> findByIds(List<String> ids);

    /**
     * 根据名称查询用户组信息
     * @param groupName
     * @return
     */
    UserGroupVo findByGroupName(String groupName);

    /**
     * 根据编号查询用户组信息
     *
     * @param groupCodes
     * @return
     */
    List<UserGroupVo> findByGroupCodes(final List<String> groupCodes);

    /***
     * 查询所有用户组
     * @return
     */
    List<UserGroupVo> findAll();
}
