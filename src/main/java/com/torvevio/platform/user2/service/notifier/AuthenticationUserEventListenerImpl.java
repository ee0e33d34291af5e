/*
 * Answers a request for a user's role codes by loading the user by tenant code and account and
 * returning every role code that user holds.
 */
package com.torvevio.platform.user2.service.notifier;

import com.torvevio.platform.security.sdk.event.AuthenticationUserEventListener;
import com.torvevio.platform.user2.sdk.service.user.UserVoService;
import com.torvevio.platform.user2.sdk.vo.UserVo;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class AuthenticationUserEventListenerImpl implements AuthenticationUserEventListener {
	
	@Autowired
	private UserVoService userVoService;

	@Override
	public Set<String> onRequestRoleCodes(String tenantCode, String account) {
		UserVo uservo = userVoService.findByTenantCodeAndAccount(tenantCode, account);
		// Returns null rather than an empty set, both when no user matches and when the user has
		// no role codes, so a caller must read null as no roles.
		if (uservo == null) {
			return null;
		}
		Set<String> allRoleCodes = uservo.getAllRoleCodes();
		if(CollectionUtils.isEmpty(allRoleCodes)) return null;
		return allRoleCodes;
	}

}
