/*
 * Maps an OAuth2 login to a local user by treating the OAuth2 name as the account. If no user has
 * that account, it creates one with the name as both account and user name, a random UUID password
 * and an empty phone, and returns the created record.
 */
package com.torvevio.platform.rbac.okta.starter.handle;

import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.core.user.OAuth2User;

/**
 * 默认的oauth2处理方式，根据account，判断该用户是否存在，如果不存在，则创建用户
 *
 */
public class SimpleOauth2UserHandler implements Oauth2UserHandler {
	
	@Autowired
	private UserService userService;

	@Override
	public UserVo getLocalUser(OAuth2User oAuth2User) {
		UserVo localUser = userService.findByAccount(oAuth2User.getName());
		if(localUser == null) {
			localUser = new UserVo();
			localUser.setAccount(oAuth2User.getName());
			localUser.setUserName(oAuth2User.getName());
			// The password is a fresh random UUID string, not derived from anything the OAuth2
			// user supplies.
			localUser.setPassword(UUID.randomUUID().toString());
			localUser.setPhone("");
			localUser = userService.create(localUser);
		}
		return localUser;
	}

}
