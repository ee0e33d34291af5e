/*
 * Authenticates by account name and password alone. Any failed check throws from the shared base.
 */
package com.torvevio.platform.rbac.security.starter.service.security.authenticate;

import com.torvevio.platform.rbac.security.starter.service.security.LoginDetails;
import com.torvevio.platform.user.common.vo.UserVo;

import org.springframework.stereotype.Component;

@Component("simpleUserAndPasswordDecision")
public class SimpleUserAndPasswordDecision extends AbstractAuthenticationDecision {

  /**
   * 用户名（账号）+ 密码
   */
  @Override
  public UserVo authenticate(LoginDetails loginDetails) {
    // An account whose useStatus is not 1 fails here just like a wrong password.
    return super.validateUserNameAndPassword(loginDetails.getUsername(), loginDetails.getPassword());
  }

  @Override
  public DecisionTypes type() {
    return DecisionTypes.USERANDPASSWORD;
  }

}
