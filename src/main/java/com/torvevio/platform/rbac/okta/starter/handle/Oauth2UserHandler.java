package com.torvevio.platform.rbac.okta.starter.handle;

import com.torvevio.platform.user.common.vo.UserVo;

import org.springframework.security.oauth2.core.user.OAuth2User;

/**
 * 根据Oauth2结果，得到本地的用户
 *
 */
public interface Oauth2UserHandler {
	/**
	 * 根据Oauth2用户，得到本地的用户
	 */
	UserVo getLocalUser(OAuth2User oAuth2User);
}
