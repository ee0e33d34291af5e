/*
 * Single-method contract that maps an authenticated Spring Security OAuth2User principal to the
 * RBAC server's UserVo.
 */
package com.torvevio.platform.rbac.okta.starter.handle;

import com.torvevio.platform.rbac.server.vo.UserVo;

import org.springframework.security.oauth2.core.user.OAuth2User;

public interface OnNewUserHandler {
    /**
     * 处理新用户信息同步默认信息到rbac
     */
    public UserVo handle(OAuth2User oAuth2User);
}
