/*
 * Registers fallback beans for the check-code, Redis mutex, validate-code and SMS services, each
 * built with its no-argument constructor. A bean method runs only when the context has no bean
 * under the exact name in its condition, so an application supplies its own implementation by
 * declaring a bean with that name.
 */
package com.torvevio.platform.rbac.server.configuration;

import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.common.service.redis.RedisMutexServiceDefaultImpl;
import com.torvevio.platform.rbac.server.service.ccode.CheckCodeService;
import com.torvevio.platform.rbac.server.service.ccode.CheckCodeServiceDefaultImpl;
import com.torvevio.platform.rbac.server.service.sms.SmsService;
import com.torvevio.platform.rbac.server.service.sms.SmsServiceAdapter;
import com.torvevio.platform.rbac.server.service.vcode.ValidateCodeServiceDefaultImpl;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 验证码校验服务
 * 
 */
@Configuration
public class CodeConfig {

	/**
	 * The condition checks the name only, not the type. The default is itself named after its
	 * method, getCheckCodeService, so a replacement of the same type under any other name leaves
	 * two beans of that type.
	 */
	@Bean
	@ConditionalOnMissingBean(name = "checkCodeService")
	public CheckCodeService getCheckCodeService() {
		return new CheckCodeServiceDefaultImpl();
	}
	
	@Bean
	@ConditionalOnMissingBean(name = "redisMutexService")
	public RedisMutexService getRedisMutexService() {
		return new RedisMutexServiceDefaultImpl();
	}
	
	@Bean
	@ConditionalOnMissingBean(name = "validateCodeService")
	public ValidateCodeService getValidateCodeService() {
		return new ValidateCodeServiceDefaultImpl();
	}

	@Bean
	@ConditionalOnMissingBean(name = "smsService")
	public SmsService getSmsService(){
		return new SmsServiceAdapter();
	}
}
