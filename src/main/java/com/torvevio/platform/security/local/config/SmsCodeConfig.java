/*
 * Provides default beans for the check-code service, the validate-code service and the SMS
 * service. Each bean is registered under a fixed name and only when no bean with that name exists
 * yet. An application can therefore replace any one of the three by declaring its own bean under
 * the same name, and the other two defaults are unaffected.
 */
package com.torvevio.platform.security.local.config;

import com.torvevio.platform.common.service.sms.SmsService;
import com.torvevio.platform.security.local.service.internal.CheckCodeServiceDefaultImpl;
import com.torvevio.platform.security.local.service.internal.SmsServiceAdapter;
import com.torvevio.platform.security.local.service.internal.ValidateCodeServiceDefaultImpl;
import com.torvevio.platform.security.sdk.service.ccode.CheckCodeService;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 *     短信相关配置
 * </p>
 */
@Configuration
public class SmsCodeConfig {

    @Bean(name = "checkCodeService")
    @ConditionalOnMissingBean(name = "checkCodeService")
    public CheckCodeService getCheckCodeService() {
        return new CheckCodeServiceDefaultImpl();
    }

    @Bean(name = "validateCodeService")
    @ConditionalOnMissingBean(name = "validateCodeService")
    public ValidateCodeService getValidateCodeService() {
        return new ValidateCodeServiceDefaultImpl();
    }

    @Bean(name = "smsService")
    @ConditionalOnMissingBean(name = "smsService")
    public SmsService getSmsService() {
        // The default SmsService is the adapter from the internal package, and it is used only
        // when no bean named "smsService" exists.
        return new SmsServiceAdapter();
    }

}
