package com.torvevio.platform.user2.service.user;

import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.sdk.dto.UserConditionDto;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * @description: 用户服务类接口
 */
public interface UserService {
    /**
     * 创建用户
     *
     * @param user 待创建的用户
     * @return 创建完成的用户
     */
    UserEntity create(UserEntity user);

    /**
     * 更新用户
     *
     * @param user 待更新的用户
     * @return 更新完成的用户
     */
    UserEntity update(UserEntity user);

    /**
     * 激活用户
     *
     * @param tenantCode 租户code
     * @param account    要激活的用户账号
     * @param validCode  激活验证码
     */
    UserEntity active(String tenantCode, String account, String password, String validCode);

    /**
     * Activates a user like the overload above but takes no password, so activation can happen
     * without setting one; it also returns the activated user.
     */
    UserEntity active(String tenantCode, String account, String validCode);

    /**
     * Checks an account against an activation code and returns only true or false instead of a
     * user. Unlike both active overloads it takes no tenant code, so its signature does not limit
     * the check to one tenant.
     */
    boolean validActive(String account, String validCode);

    /**
     * 已令牌的方式实现修改密码
     *
     * @param account      账号
     * @param validCode    验证码
     * @param password     密码
     */
    void updatePasswordByValidCode(String account, String validCode, String password);

    /**
     * 通过用户id修改密码
     *
     * @param userId 用户id
     * @param password  密码
     */
    void updatePassword(String userId, String password);

    /**
     * 已旧密码的方式实现修改密码
     *
     * @param id 用户id
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     */
    void updatePassword(String id, String oldPassword, String newPassword);

    /**
     * 更新最后登录时间
     *
     * @param tenantCode     租户code
     * @param account        用户账号
     */
    void updateLastloginTime(String tenantCode, String account);


    /**
     * 启用用户某租户中的账号
     *
     * @param tenantCode 租户code
     * @param account    用户账号
     */
    void enabled(String tenantCode, String account);

    /**
     * 禁用
     *
     * @param tenantCode 租户code
     * @param account    用户账号
     */
    void disable(String tenantCode, String account);


    /**
     * 统计数量
     * @param tenantCode 租户code
     * @return  返回统计数量
     */
    long countByTenantCode(String tenantCode);

    /**
     * 按照主键查询用户
     *
     * @param id 主数据
     * @return 返回用户i
     */
    UserEntity findById(String id);
    /**
     * 按照主键查找用户信息
     */
    Set<UserEntity> findByIds(List<String> ids);

    /**
     * 按照主键查询用户详情，即详情中包括角色以及部门信息等
     *
     * @param id 主数据
     * @return 返回用户
     */
    UserEntity findDetailsById(String id);

    /**
     * 根据租户代码与用户名称查询
     *
     * @param tenantCode 租户代码
     * @param userName   用户名称
     * @return 返回查询的用户
     */
    UserEntity findByTenantCodeAndUserName(String tenantCode, String userName);

    /**
     * 根据用户的uid查询用户信息
     *
     * @param tenantCode 租户代码
     * @param account    用户账号
     * @return 返回查询的用户
     */
    UserEntity findByTenantCodeAndAccount(String tenantCode, String account);

    /**
     * 根据用户的uid查询用户信息
     *
     * @param tenantCode 租户代码
     * @param account    用户账号
     * @return 返回查询的用户
     */
    UserEntity findByTenantCodeAndAccountAndStatus(String tenantCode, String account, Integer status);

    /**
     * 功能描述: 查询使用状态的账户<br>
     *
     * @param tenantCode 用户租户
     * @param useStatus  用户状态
     * @return 用户集合
     */
    Set<UserEntity> findByTenantCodeAndUseStatus(String tenantCode, Integer useStatus);

    /**
     * 根据租户代码与手机查询
     *
     * @param tenantCode 租户代码
     * @param phone      手机
     * @return 返回查询的用户
     */
    UserEntity findByTenantCodeAndPhone(String tenantCode, String phone);

    /**
     * 根据租户用户的类型查询
     *
     * @param tenantCode 租户代码
     * @param account    用户账号
     * @param type       用户类型
     * @return 返回查询的用户
     */
    UserEntity findByTenantCodeAndAccountAndType(String tenantCode, String account, Integer type);

    /**
     * 根据关键字查询用户表
     */
    Set<UserEntity> findByTenantCodeAndAccountLikeOrNameLike(String tenantCode, String keyword);
    /**
     * 根据租户和账号集合查询用户表
     */
    Set<UserEntity> findByTenantCodeAndAccounts(String tenantCode, List<String> accounts);

    /**
     * 根据手机和状态查询用户
     */
    Set<UserEntity> findByPhoneAndStatus(String phone, Integer status);

    /**
     * 根据账号和状态查询用户
     */
    Set<UserEntity> findByAccountAndStatus(String account, Integer status);
    /**
     * 根据账号和缺省标识查询用户
     */
    Set<UserEntity> findByAccountAndDefaultAccount(String account, Boolean defaultAccount);

    /**
     * 根据机构ID查询用户信息
     */
    Set<UserEntity> findByOrgId(String orgId);

    /**
     * 根据职务ID查询用户信息
     */
    Set<UserEntity> findByPositionId(String positionId);

    /**
     * 根据相关属性值进行分页查询
     *
     * @param conditions 查询条件Dto
     * @param pageable   分页信息
     * @return 返回查询到的分页结果
     */
    Page<UserEntity> findByConditions(UserConditionDto conditions, Pageable pageable);

    /**
     * 根据相关属性值进行检索，直接返回相关结果集
     *
     * @param conditions 检索条件
     * @return 返回检索结果集
     */
    List<UserEntity> findByConditions(UserConditionDto conditions);


    /**查询租户下的所有用户
     */
    Set<UserEntity> findByTenantCode(String tenantCode);

    /**
     * 根据租户和角色code查询用户信息
     */
    Set<UserEntity> findByTenantCodeAndRoleCode(String tenantCode, String roleCode);
}
