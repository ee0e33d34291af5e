/*
 * Builds a LoginDetails from each login request as the authentication details, which the provider
 * casts and the metadata source later reads back for the tenant code.
 */
package com.torvevio.platform.security.local.service;

import com.torvevio.platform.security.sdk.vo.LoginDetails;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * LoginDetails Builder
 */
public class SimpleAuthenticationDetailsSource implements AuthenticationDetailsSource<HttpServletRequest, WebAuthenticationDetails> {

	@Override
	public WebAuthenticationDetails buildDetails(HttpServletRequest context) {
		return new LoginDetails(context);
	}

}
