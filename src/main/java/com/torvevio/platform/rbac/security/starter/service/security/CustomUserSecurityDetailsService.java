/*
 * Loads a Spring Security user by account name for the standard UserDetailsService flow. An
 * account passes only if UserService finds it, its use status equals 1, and RoleService returns at
 * least one role for its id. Each role name becomes an authority unchanged, and the stored
 * password is handed back for Spring to compare.
 */
package com.torvevio.platform.rbac.security.starter.service.security;

import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * 基于声明式角色的授权策略
 */
public class CustomUserSecurityDetailsService
    implements UserDetailsService {
  @Autowired
  private UserService userService;

  @Autowired
  private RoleService roleService;

  @Override
  public UserDetails loadUserByUsername(String username)
      throws UsernameNotFoundException {
    UserVo currentUser = this.userService.findByAccount(username);
    //用户必须存在，并且也要是启用状态的
    if (currentUser == null || currentUser.getUseStatus() != 1) {
      throw new UsernameNotFoundException("没有发现指定的账号，或者账号状态不正确！");
    }

    //如果发现的账号信息，则分析其对应的角色是否也是可用的
    List<RoleVo> roles = null;
    // The second argument 0 is passed as given. Either check failing raises
    // UsernameNotFoundException, so callers see missing accounts and role-less accounts as the
    // same kind of lookup failure.
    roles = roleService.findAllByUserId(currentUser.getId(), 0);
    if (roles == null || roles.isEmpty()) {
      throw new UsernameNotFoundException("用户权限状态错误，请联系客服人员！");
    }
    //生成安全的角色信息内容
    List<SimpleGrantedAuthority> authorities = new LinkedList<SimpleGrantedAuthority>();
    for (RoleVo role : roles) {
      SimpleGrantedAuthority authoritie = new SimpleGrantedAuthority(role.getRoleName());
      authorities.add(authoritie);
    }

    return new User(username, currentUser.getPassword(), authorities);
  }

}
