/*
 * Builds the CAS single sign-on filter chain. The manager from
 * configure(AuthenticationManagerBuilder), which holds only the CAS provider, serves both the
 * ticket filter and the role interceptor. Requests matching ignoreUrls pass. Any other request
 * without a login goes to the CAS entry point. After the standard check, a second
 * FilterSecurityInterceptor asks the metadata source which roles the URL needs. An optional plugin
 * adapter adjusts the same HttpSecurity last.
 */
package com.torvevio.platform.rbac.cas.starter.configuration;

import com.torvevio.platform.rbac.server.configuration.NebulaWebSecurityConfigurerAdapter;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.cas.ServiceProperties;
import org.springframework.security.cas.authentication.CasAuthenticationProvider;
import org.springframework.security.cas.web.CasAuthenticationEntryPoint;
import org.springframework.security.cas.web.CasAuthenticationFilter;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;

/**
 * 统一认证（CAS）的Spring Security过滤链：未登录的请求重定向到CAS登录页，CAS带回的票据在登录地址上校验，
 * 已登录的请求再按功能（competence）表判定访问角色；登出后重定向到CAS的登出地址
 */
@EnableWebSecurity
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

  @Autowired
  private CasProperties casProperties;
  @Autowired
  private ServiceProperties serviceProperties;
  @Autowired
  private CasAuthenticationEntryPoint casAuthenticationEntryPoint;
  @Autowired
  private CasAuthenticationProvider casAuthenticationProvider;
  @Autowired
  private FilterInvocationSecurityMetadataSource securityMetadataSource;
  @Autowired(required = false)
  private NebulaWebSecurityConfigurerAdapter nebulaWebSecurityConfigurerAdapter;

  /**
   * There is no default, so rbac.ignoreUrls must be set; a comma-separated value gives several
   * patterns.
   */
  @Value("${rbac.ignoreUrls}")
  private String[] ignoreUrls;

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    CasAuthenticationFilter casAuthenticationFilter = new CasAuthenticationFilter();
    casAuthenticationFilter.setAuthenticationManager(authenticationManager());
    casAuthenticationFilter.setServiceProperties(serviceProperties);
    // Only requests to the application's login path are handled as CAS ticket callbacks.
    casAuthenticationFilter.setFilterProcessesUrl(casProperties.getAppLoginUrl());

    // On appLogoutUrl the handler clears the security context and invalidates the session, then
    // the browser is sent to the CAS server logout address.
    LogoutFilter casLogoutFilter = new LogoutFilter(casProperties.getCasServerLogoutUrl(), new SecurityContextLogoutHandler());
    casLogoutFilter.setFilterProcessesUrl(casProperties.getAppLogoutUrl());

    // 按功能表判定角色：在“必须登录”的判定之后；没有对应角色的资源不再校验（见元数据的说明）
    RoleVoter roleVoter = new RoleVoter();
    // With an empty prefix the voter handles every attribute and compares role names directly with
    // authority names; attribute admin matches authority admin.
    roleVoter.setRolePrefix("");
    FilterSecurityInterceptor competenceInterceptor = new FilterSecurityInterceptor();
    competenceInterceptor.setSecurityMetadataSource(securityMetadataSource);
    // One matching role grants access; if none match, access is denied.
    competenceInterceptor.setAccessDecisionManager(new AffirmativeBased(Collections.singletonList(roleVoter)));
    competenceInterceptor.setAuthenticationManager(authenticationManager());
    // Both interceptors use the same once-per-request marker; with true, this one would see the
    // marker left by the standard interceptor and skip its check.
    competenceInterceptor.setObserveOncePerRequest(false);

    // Built-in logout is off, so only casLogoutFilter serves logout; no CSRF token is required on
    // any request.
    http.authorizeRequests()
        .antMatchers(ignoreUrls).permitAll()
        .anyRequest().authenticated()
        .and().exceptionHandling().authenticationEntryPoint(casAuthenticationEntryPoint)
        .and().addFilter(casAuthenticationFilter)
        .addFilterBefore(casLogoutFilter, LogoutFilter.class)
        .addFilterAfter(competenceInterceptor, FilterSecurityInterceptor.class)
        .logout().disable()
        .csrf().disable();

    //非必须调用插件化组件的配置支持
    if (nebulaWebSecurityConfigurerAdapter != null) {
      nebulaWebSecurityConfigurerAdapter.configure(http);
    }
  }

  @Override
  protected void configure(AuthenticationManagerBuilder auth) throws Exception {
    auth.authenticationProvider(casAuthenticationProvider);
  }
}
