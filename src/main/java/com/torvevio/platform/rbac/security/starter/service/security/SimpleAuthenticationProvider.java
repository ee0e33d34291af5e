/*
 * Authenticates a login by choosing one AuthenticationDecision strategy by numeric login type,
 * then turning the found user into a token with role authorities. The type comes from
 * LoginDetails, falls back to rbac.defaultLoginType, and must lie in 1 to 7. The first injected
 * decision whose type code matches does the credential check. A user without an id or without
 * roles is rejected, and a blank stored password is replaced by a random one.
 */
package com.torvevio.platform.rbac.security.starter.service.security;

import com.torvevio.platform.rbac.security.starter.service.security.authenticate.AuthenticationDecision;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

/**
 * 重写基础登录信息身份判定
 */
@Component
public class SimpleAuthenticationProvider
    implements AuthenticationProvider {
  private static final Logger LOGGER = LoggerFactory.getLogger(SimpleAuthenticationProvider.class);

  /**
   * 验证类型错误提示
   */
  private static final String ERROR_TYPE = "目前用户鉴权模式支持6中方式：" +
      "1、典型的用户名+密码方式；" +
      "2、典型的用户名 + 密码 + 校验码方式；" +
      "3、用户名 + 短信验证码 + 校验码方式； " +
      "4、手机号 + 密码方式；" +
      "5、手机号 + 短信验证码；" +
      "6、手机号 + 短信验证码 + 校验码方式；" +
      "7、业务系统自定的其它登录方式";

  private static final String ERROR_USER = "未发现指定的用户信息或其数据存储编号，也可能是因为指定的鉴权方式暂未实现";

  private static final String ERROR_ROLE = "未发现指定的用户带有任务角色信息，请检查用户权限设定";

  @Autowired
  private RoleService roleService;

  @Autowired
  private UserService userService;

  @Autowired
  private List<AuthenticationDecision> authenticationDecisions;

  /**
   * Defaults to 1 when the property is absent; it is used only when the request supplied no type.
   */
  @Value("${rbac.defaultLoginType:1}")
  private int defaultLoginType;

  @Override
  public Authentication authenticate(Authentication authentication)
      throws AuthenticationException {
    // Details must be a LoginDetails; other details types fail here with ClassCastException, since
    // supports accepts every token class.
    LoginDetails loginDetails = (LoginDetails) authentication.getDetails();
    LOGGER.debug("当前有用户正在进行经典登录鉴权 =  " + loginDetails.toString());
    Integer type = loginDetails.getType();
    if (type == null) {
      type = this.defaultLoginType;
    }

    // Checked outside the try, so an out-of-range type such as 9 raises IllegalArgumentException
    // with ERROR_TYPE instead of an authentication exception.
    Validate.isTrue(type > 0 && type <= 7, ERROR_TYPE);
    UserVo currentUser = null;
    try {
      for (AuthenticationDecision authenticationDecision : this.authenticationDecisions) {
        Integer currentCode = authenticationDecision.type().getCode();
        // Only the first match runs; if no decision has this code, currentUser stays null and the
        // request fails below with ERROR_USER.
        if (currentCode.equals(type)) {
          currentUser = authenticationDecision.authenticate(loginDetails);
          break;
        }
      }
    } catch (RuntimeException e) {
      // Runtime failures inside a decision are rewrapped so Spring Security treats them as
      // authentication failures, keeping the original message.
      throw new AuthenticationCredentialsNotFoundException(e.getMessage(), e);
    }

    if (currentUser == null || StringUtils.isBlank(currentUser.getId())) {
      throw new UsernameNotFoundException(ERROR_USER);
    }

    //查询用户的角色，没有任何角色则拒绝登录
    List<RoleVo> roles = null;
    roles = this.roleService.findAllByUserId(currentUser.getId(), 0);
    if (roles == null || roles.isEmpty()) {
      throw new BadCredentialsException(ERROR_ROLE);
    }
    //生成安全的角色信息内容
    List<SimpleGrantedAuthority> authorities = new ArrayList<SimpleGrantedAuthority>();
    for (RoleVo role : roles) {
      // Role names are upper-cased, so a role stored as admin is granted as ADMIN.
      SimpleGrantedAuthority authoritie = new SimpleGrantedAuthority(StringUtils.upperCase(role.getRoleName()));
      authorities.add(authoritie);
    }

    //当前用户密码为空时，设置为随机密码
    String password = currentUser.getPassword();
    if (StringUtils.isBlank(password)) {
      // The user returned by updatePassword replaces currentUser, so the token carries the new
      // random UUID password rather than the blank one.
      currentUser = userService.updatePassword(currentUser.getId(), UUID.randomUUID().toString());
    }
    //生成授权信息
    return new UsernamePasswordAuthenticationToken(
        currentUser.getAccount(),
        currentUser.getPassword(),
        authorities);
  }

  @Override
  public boolean supports(Class<?> authentication) {
    return true;
  }

}
