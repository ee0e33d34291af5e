/*
 * Authenticates by account and password, then by the image check code bound to the session. The
 * first failed check throws.
 */
package com.torvevio.platform.rbac.security.starter.service.security.authenticate;

import com.torvevio.platform.rbac.security.starter.service.security.LoginDetails;
import com.torvevio.platform.user.common.vo.UserVo;

import org.springframework.stereotype.Component;

@Component("simpleUserAndPasswordAndCCodeDecision")
public class SimpleUserAndPasswordAndCCodeDecision extends AbstractAuthenticationDecision {

  /**
   * 用户名（账号）+ 密码，然后是与会话绑定的图形校验码
   */
  @Override
  public UserVo authenticate(LoginDetails loginDetails) {
    UserVo currentUser = super.validateUserNameAndPassword(loginDetails.getUsername(), loginDetails.getPassword());
    // Checked after the password, so a wrong password fails with ERROR_USER before the check code
    // is examined.
    super.validateCheckCode(loginDetails.getSessionId(), loginDetails.getCheckCode());
    return currentUser;
  }

  @Override
  public DecisionTypes type() {
    return DecisionTypes.USERANDPASSWORDANDCCODE;
  }

}
