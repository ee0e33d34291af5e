/*
 * Adapts the user module's user service to this package's UserVo and implements only
 * findByAccount. That method looks up the account and copies the result through
 * NebulaToolkitService. Every other override throws IllegalArgumentException whose message names
 * the method, so unimplemented calls fail at the point of use.
 */
package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.rbac.server.vo.UserVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * 程序中rbac的用户服务：建立在user v1 的用户服务之上，只实现数据权限（关联值的查询）用到的方法，
 * 其余方法如适配器一样抛出未实现异常
 */
@Service
public class UserServiceDefaultImpl extends AbstractUserServiceAdapter {

  @Autowired
  private com.torvevio.platform.user.common.service.user.UserService userService;
  @Autowired
  private NebulaToolkitService nebulaToolkitService;

  /**
   * 按账号查询用户（数据权限中账号种类的关联值）
   */
  @Override
  public UserVo findByAccount(String account) {
    // Copies into UserVo, with HashSet and ArrayList as the extra class arguments, the same as the
    // organization and position adapters.
    return this.nebulaToolkitService.copyObjectByWhiteList(this.userService.findByAccount(account), UserVo.class, HashSet.class, ArrayList.class);
  }

  @Override
  public void updateLastloginTime(String userId) {
    // No login time is stamped; the call throws instead.
    throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.updateLastloginTime接口");
  }

  @Override
  public UserVo findDetailsById(String userId) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.findDetailsById接口");
  }

  @Override
  public List<UserVo> findByAccountLikeOrNameLike(String value) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.findByAccountLikeOrNameLike接口");
  }

  @Override
  public Page<UserVo> findByConditions(String value, String name, Integer status, String[] orgIds, Pageable pageable) {
    // None of the filter, organization or paging arguments is read.
    throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.findByConditions接口");
  }

  @Override
  public UserVo findByUserId(String userId) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.findByUserId接口");
  }

  @Override
  public Set<UserVo> findByIds(List<String> userIds) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.findByIds接口");
  }

  @Override
  public Set<UserVo> findByOrgCodeAndRoleCode(String orgCode, String roleCode) {
    // Both codes are ignored, and the call always throws.
    throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.findByOrgCodeAndRoleCode接口");
  }

  @Override
  public List<UserVo> findAll() {
    // There is no full listing through this service; the call throws.
    throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.findAll接口");
  }
}
