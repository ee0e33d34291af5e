/*
 * Wires CAS single sign-on. The service properties define the callback URL, and the entry point
 * redirects unauthenticated users to the CAS login page with that URL. A CAS 2.0 validator checks
 * tickets against the server, and the provider combines these with a lookup that maps the CAS user
 * name to a local account. The beans for the local user service, password encoder and security
 * metadata source are defaults that yield to any bean of the same type defined elsewhere.
 */
package com.torvevio.platform.rbac.cas.starter.configuration;

import com.torvevio.platform.rbac.cas.starter.service.security.CasUserService;
import com.torvevio.platform.rbac.cas.starter.service.security.CustomFilterInvocationSecurityMetadataSource;
import com.torvevio.platform.rbac.cas.starter.service.security.CustomUserSecurityDetailsService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.cas.ServiceProperties;
import org.springframework.security.cas.authentication.CasAssertionAuthenticationToken;
import org.springframework.security.cas.authentication.CasAuthenticationProvider;
import org.springframework.security.cas.web.CasAuthenticationEntryPoint;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;

/**
 * 统一认证（CAS）的组件：登录入口（重定向到CAS登录页）、票据校验、由CAS账号加载本地用户
 */
@Configuration
public class CasSecurityConfig {

  @Bean
  public ServiceProperties serviceProperties(CasProperties casProperties) {
    ServiceProperties serviceProperties = new ServiceProperties();
    serviceProperties.setService(casProperties.getAppServerUrl() + casProperties.getAppLoginUrl());
    // With false, only tickets that arrive at the service URL are processed, not tickets on
    // arbitrary URLs.
    serviceProperties.setAuthenticateAllArtifacts(false);
    return serviceProperties;
  }

  @Bean
  public CasAuthenticationEntryPoint casAuthenticationEntryPoint(CasProperties casProperties, ServiceProperties serviceProperties) {
    CasAuthenticationEntryPoint entryPoint = new CasAuthenticationEntryPoint();
    // The redirect target defaults to cas.server.url + "/login" unless cas.server.login-url is
    // set.
    entryPoint.setLoginUrl(casProperties.getCasServerLoginUrl());
    entryPoint.setServiceProperties(serviceProperties);
    return entryPoint;
  }

  @Bean
  public TicketValidator casTicketValidator(CasProperties casProperties) {
    // The server URL is used as the prefix for the CAS 2.0 ticket validation endpoint.
    return new Cas20ServiceTicketValidator(casProperties.getCasServerUrl());
  }

  @Bean
  public CasAuthenticationProvider casAuthenticationProvider(ServiceProperties serviceProperties, TicketValidator casTicketValidator,
      AuthenticationUserDetailsService<CasAssertionAuthenticationToken> casAuthenticationUserDetailsService) {
    CasAuthenticationProvider provider = new CasAuthenticationProvider();
    provider.setServiceProperties(serviceProperties);
    provider.setTicketValidator(casTicketValidator);
    provider.setAuthenticationUserDetailsService(casAuthenticationUserDetailsService);
    // The provider uses this fixed key to recognise the authentication tokens it issued.
    provider.setKey("casAuthenticationProviderKey");
    return provider;
  }

  /**
   * 票据校验通过后，按CAS账号（第三方账号）找到本地用户，再按本地账号生成安全用户信息
   */
  @Bean
  public AuthenticationUserDetailsService<CasAssertionAuthenticationToken> casAuthenticationUserDetailsService(
      CasUserService casUserService, UserDetailsService userDetailsService) {
    // The token name is the CAS account name. A CAS account with no local user fails with
    // UsernameNotFoundException. Otherwise, authorities come from the local user details service,
    // loaded by local account.
    return token -> {
      UserVo localUser = casUserService.findByThird(token.getName());
      if (localUser == null) {
        throw new UsernameNotFoundException("没有发现统一认证账号对应的本地用户：" + token.getName());
      }
      return userDetailsService.loadUserByUsername(localUser.getAccount());
    };
  }

  /**
   * 默认：第三方账号即本地账号
   */
  @Bean
  @ConditionalOnMissingBean
  public CasUserService casUserService(UserService userService) {
    // The method reference implements CasUserService by looking up the CAS name directly as a
    // local account. Define another CasUserService bean to map names differently.
    return userService::findByAccount;
  }

  /**
   * 密码加密（本地用户服务使用；与默认安全配置的passwordEncoder相同）
   */
  @Bean(name = "passwordEncoder")
  @ConditionalOnMissingBean
  public PasswordEncoder passwordEncoder() {
    // Pbkdf2PasswordEncoder is used with its library default settings, so stored hashes must have
    // been produced the same way.
    return new Pbkdf2PasswordEncoder();
  }

  @Bean(name = "userDetailsService")
  @ConditionalOnMissingBean
  public UserDetailsService userDetailsService() {
    // This is the service used at 514 to load local users, unless another UserDetailsService bean
    // exists.
    return new CustomUserSecurityDetailsService();
  }

  @Bean(name = "customFilterInvocationSecurityMetadataSource")
  @ConditionalOnMissingBean
  public FilterInvocationSecurityMetadataSource customFilterInvocationSecurityMetadataSource() {
    return new CustomFilterInvocationSecurityMetadataSource();
  }
}
