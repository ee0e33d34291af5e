/*
 * Records a successful login by having the user service update the last-login time for the tenant
 * and account in the login details, all inside one transaction. Failed logins are accepted and do
 * nothing.
 */
package com.torvevio.platform.user2.service.notifier;

import com.torvevio.platform.security.sdk.event.AuthenticatedEventListener;
import com.torvevio.platform.security.sdk.vo.LoginDetails;
import com.torvevio.platform.user2.sdk.service.user.UserVoService;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;

/**
 *	登录信息
 */
public class AuthenticatedEventListenerImpl implements AuthenticatedEventListener {
	@Autowired
	private UserVoService userService;
	
	@Override
	@Transactional	
	public void onAuthenticationSuccess(LoginDetails loginDetails, Authentication authentication) {
		// Both codes are passed on exactly as the login details hold them, with no null or blank
		// check here.
		String tenantCode = loginDetails.getTenantCode();
		String account = loginDetails.getAccount();
		userService.updateLastloginTimeByAccount(tenantCode, account);
	}

	@Override
	public void onAuthenticationFailed(LoginDetails loginDetails) {
		
	}
	

}
