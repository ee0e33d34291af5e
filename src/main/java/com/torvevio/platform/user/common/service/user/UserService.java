package com.torvevio.platform.user.common.service.user;

import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 用户信息操作接口
 *
 */
public interface UserService {

    /**
     * 创建用户信息
     *
     * @param vo 用户信息
     * @return 用户信息
     */
    UserVo create(UserVo vo);

    /**
     * 更新用户信息
     *
     * @param vo 用户信息
     * @return 用户信息
     */
    UserVo update(UserVo vo);

    /**
     * 修改用户密码
     * 
     * @param account
     * @param password
     * @return
     */
    UserVo updatePassword(String account, String password);

    /**
     * 修改用户密码
     * 
     * @param account
     * @param oldPassword
     * @param password
     * @return
     */
    UserVo updatePassword(String account, String oldPassword, String password);

    /**
     * 更新用户登录时间
     *
     * @param account 账号
     */
    void updateLastloginTime(String account);

    /**
     * 启用用户
     *
     * @param id 用户编号
     * @return 用户信息
     */
    UserVo enabled(String id);

    /**
     * 禁用用户
     *
     * @param id 用户编号
     * @return 用户信息
     */
    UserVo disable(String id);

    /**
     * 按ID查询用户信息
     *
     * @param userId 用户ID
     * @return 用户信息
     */
    UserVo findDetailsById(String userId);

    /**
     * 按账号查询用户
     *
     * @param userName 用户名
     * @return 用户信息
     */
    UserVo findByAccount(String userName);

    /**
     * 模糊查询用户
     *
     * @param keyword "keyword":用户名称|账号|手机号
     * @return 用户信息
     */
    List<UserVo> findByAccountLikeOrNameLike(String keyword);

    /**
     * 按照电话号码查询用户
     *
     * @param phone 电话号码
     * @return 用户信息
     */
    UserVo findByPhone(String phone);

    /**
     * 按下级用户ID查询上级用户
     *
     * @param userId 用户ID
     * @return 用户信息
     */
    UserVo findByUserId(String userId);

    /**
     * 按照用户ID批量查询用户
     *
     * @param userIds 用户ID
     * @return 用户信息
     */
    Set<UserVo> findByIds(List<String> userIds);

    /**
     * 按照组织编号查询用户
     * 
     * @param orgId
     * @return
     */
    Set<UserVo> findByOrgId(String orgId);

    /**
     * 根据岗位获取用户信息
     * 
     * @param positionId
     * @return
     */
    public Set<UserVo> findByPositionId(final String positionId);

    /**
     * 按条件分页查询用户
     * 
     * @param vo
     * @param pageable
     * @return
     */
    public Page<UserVo> findByConditions(UserVo vo, Pageable pageable);

    /**
     * 根据直系关系的用户信息查找用户
     *
     * @param account  用户账户
     * @param typeStru    如果是1，则查询上级用户，如果是0，则查询下级用户
     * @return 符合条件的直系关系的用户信息
     */
    public List<UserVo> findByAccountAndTypeStruDescendant(final String account, final Integer typeStru);


    /**
     * 根据注入信息，查询用户列表
     *
     * @param pageable
     * @param params
     * @return
     */
    Page<UserVo> findByConditions(final Pageable pageable, final InvokeParams params);

}
