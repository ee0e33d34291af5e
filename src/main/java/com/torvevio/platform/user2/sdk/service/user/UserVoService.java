package com.torvevio.platform.user2.sdk.service.user;

import com.torvevio.platform.user2.sdk.vo.UserVo;

import java.util.Set;

/**
 * <p>
 * Title: UserVoService.java
 * </p>
 * <p>
 * Description: 用户视图信息服务类
 * </p>
 */
public interface UserVoService {

  /**
   * 基础数据中用户模块提供了商城系统能力的调用能力，保存一个对象，并通过返回值，获取到对应的持久状态的对象
   * 
   * @param userInfo 需要保存的用户实体 VO 对象
   * @return 已经是持久状态的用户实体 VO 对象
   */
  UserVo create(UserVo userInfo);

  /**
   * 基础数据中用户模块提供了商城系统能力的调用能力，更新一个对象，并通过返回值，获取到对应的持久状态的对象
   * 
   * @param userInfo 需要更新的用户实体 VO 对象
   * @return 已经是持久状态的用户实体 VO 对象
   */
  UserVo update(UserVo userInfo);

  /**
   * 根据账户更新用户的上次登录时间
   * 
   * @param account
   * @param lastTime
   */
  void updateLastloginTimeByAccount(String account, String lastTime);

  /**
   * 根据手机号更新用户的上次登录时间
   * 
   * @param phone
   * @param lastTime
   */
  void updateLastloginTimeByPhone(String phone, String lastTime);

  /**
   * 根据租户编号、账户信息以及密码信息、验证码，完成账户的激活工作
   * 
   * @param tenantCode 租户编号
   * @param account    账户
   * @param password   密码
   * @param validate   验证码
   * @return 激活后的用户信息
   */
  UserVo active(String tenantCode, String account, String password, String validate);

  /**
   * 根据租户编号、账户信息以及密码信息，完成账户的激活工作
   * 
   * @param tenantCode
   *          租户编号
   * @param account
   *          账户
   * @param password
   *          密码
   * @return 激活后的用户信息
   */
  UserVo active(String tenantCode, String account, String password);

  /**
   * 根据id获取用户视图对象
   *
   * @param id
   *          用户的唯一id
   *
   * @return 用户对象
   */
  UserVo findById(String id);

  /**
   * 根据租户code和用户账户获取用户信息
   * 
   * @param tenantCode 租户编号
   * @param account    用户账号
   * @return 用户信息视图对象
   */
  UserVo findByTenantCodeAndAccount(String tenantCode, String account);

  /**
   * 根据租户code和用户名称获取用户信息
   * 
   * @param tenantCode 租户编号
   * @param userName   用户名称
   * @return 用户信息视图对象
   */
  UserVo findByTenantCodeAndUserName(String tenantCode, String userName);

  /**
   * 根据租户code和用户手机号获取用户信息
   * 
   * @param tenantCode 租户编号
   * @param phone      用户手机号
   * @return 用户信息视图对象
   */
  UserVo findByTenantCodeAndPhone(String tenantCode, String phone);

  /**
   * 根据租户code和用户账户获取用户列表
   * 
   * @param tenantCode 租户编号
   * @param keyword    账号或用户名称关键字
   * @return 用户信息视图对象
   */
  Set<UserVo> findByTenantCodeAndAccountLikeOrNameLike(String tenantCode, String keyword);

  /**
   * 根据租户code获取用户信息
   * 
   * @param tenantCode 租户编号
   * @return 用户信息视图对象
   */
  Set<UserVo> findByTenantCode(String tenantCode);

  /**
   * 根据账户信息以及状态信息获取当前账户所对应的用户信息集合
   * 
   * @param account 用户账号
   * @param status  状态信息
   * @return 指定账号满足状态信息的用户集合
   */
  Set<UserVo> findByAccountAndStatus(String account, Integer status);

  /**
   * 查找满足既定账号，并且非默认账号的用户集合信息，当前执行的是某些格式的检查操作
   * 
   * @param account        账号信息
   * @param defaultAccount 是否是默认账号的标识
   * @return 满足条件的用户集合信息
   */
  Set<UserVo> findByAccountAndDefaultAccount(String account, Boolean defaultAccount);

  /**
   * 查询指定手机号信息下的非删除状态的用户集合对象信息，如果返回结果为1则原始手机号的使用限制可以使用
   * 
   * @param phone  手机号信息
   * @param status 用户状态
   * @return 当前手机号在非删除用户中的使用次数
   */
  Set<UserVo> findByPhoneAndStatus(String phone, Integer status);
}
