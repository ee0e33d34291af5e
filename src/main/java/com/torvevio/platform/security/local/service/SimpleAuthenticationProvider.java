/*
 * Authenticates a login against pluggable decision strategies and then loads the user's roles. The
 * login type comes from the LoginDetails, or from the configured default. It must lie in 1 to 7
 * and selects the first strategy whose type code equals it. After that strategy succeeds and the
 * tenant code, account and password are all non-blank, the user event listener supplies role
 * codes. These are upper-cased into the authorities of the returned token.
 */
package com.torvevio.platform.security.local.service;

import com.torvevio.platform.security.sdk.config.SimpleSecurityProperties;
import com.torvevio.platform.security.sdk.event.AuthenticationDecisionStrategy;
import com.torvevio.platform.security.sdk.event.AuthenticationUserEventListener;
import com.torvevio.platform.security.sdk.vo.LoginDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 自定义的落地的权限认证实现类
 */
@Component
public class SimpleAuthenticationProvider implements AuthenticationProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleAuthenticationProvider.class);
	/**
	 * 当前登录授权模式
	 */
	private static final String ERROR_TYPE = "目前用户鉴权模式支持6中方式：1、典型的账户名+密码方式；2、典型的账户名 + 密码 + 校验码方式；"
			+ "3、用户名 + 短信验证码 + 校验码方式； 4、手机号 + 密码方式；5、手机号 + 短信验证码；6、手机号 + 短信验证码 + 校验码方式；"
			+ "7、业务系统自定的其它登录方式";
	/**
	 * 错误提示信息
	 */
	private static final String ERROR_USER = "未发现指定的用户信息或其数据存储编号，也可能是因为指定的鉴权方式暂未实现";

	/**
	 * Message used when the listener returns no role codes for a user who passed the strategy
	 * check.
	 */
	private static final String ERROR_ROLE = "未发现指定的用户带有任何角色信息，请检查用户权限设定";

	/**
	 * 登录鉴权策略实现类
	 */
	@Autowired(required = false)
	private List<AuthenticationDecisionStrategy> authenticationDecisions;

	/**
	 * 安全访问处理的属性配置项
	 */
	@Autowired
	private SimpleSecurityProperties simpleSecurityProperties;

	/**
	 * 事件监听器
	 */
	@Autowired
	private AuthenticationUserEventListener authenticationEventListener;

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		// 如果发现当前应用的认证策略为空的话，则抛出认证异常，表示当前应用系统不能
		// 采用任何方式进行登录验证
		if (CollectionUtils.isEmpty(authenticationDecisions)) {
			throw new AuthenticationCredentialsNotFoundException("本应用系统/微服务，禁止任何形式的登录(没有任何登录策略)!!");
		}

		// Details must be LoginDetails, as SimpleAuthenticationDetailsSource builds them; any
		// other type fails this cast.
		LoginDetails loginDetails = (LoginDetails) authentication.getDetails();
		LOGGER.debug("当前有用户正在进行经典登录鉴权 =  " + loginDetails.toString());
		Integer type = loginDetails.getType();
		if (null == type) {
			type = this.simpleSecurityProperties.getDefaultLoginType();
		}
		// Example: type 8 or 0 fails with an IllegalArgumentException carrying ERROR_TYPE, while a
		// null type with a configured default of 2 passes as 2.
		Validate.isTrue(type.intValue() > 0 && type.intValue() <= 7, ERROR_TYPE);

		// 启用登录策略，找到当前的登录策略之后，实现登入验证
		boolean success = false;
		try {
			// Only the first strategy with a matching code runs; if none matches, success stays
			// false and the user is reported not found below.
			for (AuthenticationDecisionStrategy authenticationDecisionStrategy : this.authenticationDecisions) {
				Integer currentCode = authenticationDecisionStrategy.type().getCode();
				if (false == currentCode.equals(type)) {
					continue;
				}
				success = authenticationDecisionStrategy.onAuthenticate(loginDetails);
				break;
			}
		} catch (RuntimeException e) {
			// Any runtime failure inside a strategy is logged and rethrown as an authentication
			// exception with the same message and cause.
			LOGGER.error(e.getMessage(), e);
			throw new AuthenticationCredentialsNotFoundException(e.getMessage(), e);
		}

		// Even a successful strategy is rejected unless it leaves the tenant code, account and
		// password filled on the details.
		if (false == success || StringUtils.isAnyBlank(loginDetails.getTenantCode(), loginDetails.getAccount(), loginDetails.getPassword())) {
			throw new UsernameNotFoundException(ERROR_USER);
		}

		// 鉴权成功之后，获取该用户所有角色的信息明细
		if (null == this.authenticationEventListener) {
			throw new BadCredentialsException("未配置nebula-security组件的实现模块，请检查配置!!");
		}
		// Roles are looked up by tenant code and account, the same pair checked for blanks above.
		Set<String> roleCodes = this.authenticationEventListener.onRequestRoleCodes(loginDetails.getTenantCode(), loginDetails.getAccount());
		if (CollectionUtils.isEmpty(roleCodes)) {
			throw new BadCredentialsException(ERROR_ROLE);
		}
		List<SimpleGrantedAuthority> authorities = new ArrayList<>();
		SimpleGrantedAuthority authoritie = null;
		for (String roleCode : roleCodes) {
			// Upper-casing, for example "admin" to "ADMIN", yields the form the metadata source
			// compares case-insensitively against bypass roles.
			authoritie = new SimpleGrantedAuthority(StringUtils.upperCase(roleCode));
			authorities.add(authoritie);
		}
		// The three-argument constructor marks the token authenticated, with the account as
		// principal and the password as credentials.
		return new UsernamePasswordAuthenticationToken(loginDetails.getAccount(), loginDetails.getPassword(), authorities);
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Claims every authentication type, so any token handed to the authentication manager may
		// reach this provider.
		return true;
	}

}
