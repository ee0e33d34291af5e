package com.torvevio.platform.security.sdk;

/**
 * 基于当前登录者的身份信息，重新构建可在服务间传递的jwt令牌（放在请求头"jwt"中）
 */
public interface AuthenticationJwtTokenService {

  /**
   * 以当前安全上下文中的登录信息重新生成jwt
   * @return jwt令牌
   */
  String rebuildJwt();
}
