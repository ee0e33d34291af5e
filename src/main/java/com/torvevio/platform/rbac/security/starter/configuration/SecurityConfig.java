/*
 * Configures session-based form login for the default starter. configure assembles the permitted
 * URL list from rbac.ignoreUrls, DEFAULT_IGNOREURLS and the login page, and installs
 * CustomFilterSecurityInterceptor at the standard interceptor's position. It also routes both
 * missing logins and denied access to one SimpleAccessDeniedHandler. The @Bean methods below
 * supply defaults for the fields above when the application defines none, and
 * configure(AuthenticationManagerBuilder) makes SimpleAuthenticationProvider the only provider. An
 * optional plugin adapter adjusts HttpSecurity last.
 */
package com.torvevio.platform.rbac.security.starter.configuration;

import com.torvevio.platform.rbac.security.starter.handle.SimpleAccessDeniedHandler;
import com.torvevio.platform.rbac.security.starter.handle.SimpleAuthenticationSuccessHandler;
import com.torvevio.platform.rbac.security.starter.service.security.CustomFilterInvocationSecurityMetadataSource;
import com.torvevio.platform.rbac.security.starter.service.security.CustomUserSecurityDetailsService;
import com.torvevio.platform.rbac.security.starter.service.security.SimpleAuthenticationDetailsSource;
import com.torvevio.platform.rbac.security.starter.service.security.SimpleAuthenticationProvider;
import com.torvevio.platform.rbac.server.configuration.NebulaWebSecurityConfigurerAdapter;
import com.torvevio.platform.security.local.service.CustomAccessDecisionManager;
import com.torvevio.platform.security.local.service.CustomFilterSecurityInterceptor;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.security.web.authentication.logout.HttpStatusReturningLogoutSuccessHandler;

/**
 * 默认的（本地会话）Spring Security配置：表单登录（七种登录方式，见SimpleAuthenticationProvider），
 * 按功能（competence）表判定URL的访问角色，登出
 */
@Configuration
@EnableWebSecurity
@ComponentScan(basePackages = {"com.torvevio.platform.rbac.security"})
public class SecurityConfig extends WebSecurityConfigurerAdapter {

  /**
   * 无论如何配置，都不进行权限验证的URL（校验码、验证码、登录失败页、swagger文档、错误页）
   */
  public static final String[] DEFAULT_IGNOREURLS = new String[] {"/v1/nebula/checkCodes/**", "/v1/nebula/validateCodes/**",
      "/v1/rbac/loginFail", "/error", "/swagger-ui.html", "/doc.html", "/webjars/**", "/swagger-resources/**", "/v2/api-docs"};

  // Defaults to empty, so the property is optional; the check in configure handles a null or empty
  // array.
  @Value("${rbac.ignoreUrls:}")
  private String[] ignoreUrls;
  @Value("${rbac.loginUrl:/v1/rbac/login}")
  private String loginUrl;
  @Value("${rbac.logoutUrl:/v1/rbac/logout}")
  private String logoutUrl;
  // Blank by default; only a non-blank value is added to the permitted URLs.
  @Value("${rbac.loginPageUrl:}")
  private String loginPageUrl;

  // The success handler, details source, metadata source and decision manager fall back to the
  // @Bean methods below when no other bean of the type exists.
  @Autowired
  private AuthenticationSuccessHandler authenticationSuccessHandler;
  @Autowired
  private AuthenticationFailureHandler authenticationFailureHandler;
  @Autowired
  private AuthenticationDetailsSource<HttpServletRequest, WebAuthenticationDetails> authenticationDetailsSource;
  @Autowired
  private SimpleAuthenticationProvider authenticationProvider;
  @Autowired
  private FilterInvocationSecurityMetadataSource securityMetadataSource;
  @Autowired
  private AccessDecisionManager accessDecisionManager;
  @Autowired(required = false)
  private NebulaWebSecurityConfigurerAdapter nebulaWebSecurityConfigurerAdapter;

  /**
   * 登录页面地址，未登录或无权访问时随响应一起返回
   */
  public String getLoginPageUrl() {
    return loginPageUrl;
  }

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    // authenticationManager() is built from configure(AuthenticationManagerBuilder), so the
    // manager handed to the interceptor holds only SimpleAuthenticationProvider.
    CustomFilterSecurityInterceptor filterSecurityInterceptor = new CustomFilterSecurityInterceptor(securityMetadataSource, accessDecisionManager, authenticationManager());
    // The same instance serves as entry point and access-denied handler below, and it receives
    // this configuration, which exposes getLoginPageUrl.
    SimpleAccessDeniedHandler simpleAccessDeniedHandler = new SimpleAccessDeniedHandler(this);
    ArrayList<String> currentIgnoreUrls = new ArrayList<>();
    if (ignoreUrls != null && ignoreUrls.length > 0) {
      currentIgnoreUrls.addAll(Lists.newArrayList(ignoreUrls));
    }
    currentIgnoreUrls.addAll(Lists.newArrayList(DEFAULT_IGNOREURLS));
    if (StringUtils.isNotBlank(loginPageUrl)) {
      currentIgnoreUrls.add(loginPageUrl);
    }

    // addFilterAt puts the custom interceptor at the standard FilterSecurityInterceptor's order,
    // and disabling frame options drops the X-Frame-Options header. Because an entry point is set
    // explicitly, unauthenticated requests get simpleAccessDeniedHandler instead of a redirect to
    // loginPage. formLogin permits its login page, processing URL and failure URL, and details
    // from authenticationDetailsSource reach the provider through Authentication.getDetails().
    // Logout answers 200 without a redirect, and with CSRF off it matches logoutUrl for any HTTP
    // method.
    http.addFilterAt(filterSecurityInterceptor, FilterSecurityInterceptor.class)
        .headers().frameOptions().disable()
        .and().authorizeRequests()
        .antMatchers(currentIgnoreUrls.toArray(new String[0])).permitAll()
        .anyRequest().authenticated()
        .and().exceptionHandling()
        .authenticationEntryPoint(simpleAccessDeniedHandler)
        .accessDeniedHandler(simpleAccessDeniedHandler)
        .and().formLogin()
        .loginPage("/v1/rbac/loginFail")
        .loginProcessingUrl(loginUrl)
        .successHandler(authenticationSuccessHandler)
        .failureHandler(authenticationFailureHandler)
        .authenticationDetailsSource(authenticationDetailsSource)
        .permitAll()
        .and().logout()
        .logoutUrl(logoutUrl)
        .logoutSuccessHandler(new HttpStatusReturningLogoutSuccessHandler())
        .permitAll()
        .and().csrf().disable();

    //非必须调用插件化组件的配置支持
    if (nebulaWebSecurityConfigurerAdapter != null) {
      // Runs after everything above, so the plugin's changes apply on top of it.
      nebulaWebSecurityConfigurerAdapter.configure(http);
    }
  }

  @Override
  protected void configure(AuthenticationManagerBuilder auth) throws Exception {
    // This is the only provider, so every form login posted to loginUrl is checked by it.
    auth.authenticationProvider(authenticationProvider);
  }

  @Bean("simpleAuthenticationSuccessHandler")
  @ConditionalOnMissingBean
  public AuthenticationSuccessHandler getAuthenticationSuccessHandler() {
    return new SimpleAuthenticationSuccessHandler();
  }

  /**
   * 密码加密（与登录校验、用户服务中的passwordEncoder为同一个）
   */
  @Bean(name = "passwordEncoder")
  @ConditionalOnMissingBean
  public PasswordEncoder passwordEncoder() {
    // Each encode gets a random salt, so stored hashes differ for equal passwords and must be
    // checked with matches.
    return new Pbkdf2PasswordEncoder();
  }

  @Bean(name = "customAccessDecisionManager")
  @ConditionalOnMissingBean
  public AccessDecisionManager getCustomAccessDecisionManager() {
    return new CustomAccessDecisionManager();
  }

  @Bean(name = "customFilterInvocationSecurityMetadataSource")
  @ConditionalOnMissingBean
  public FilterInvocationSecurityMetadataSource getCustomFilterInvocationSecurityMetadataSource() {
    return new CustomFilterInvocationSecurityMetadataSource();
  }

  @Bean(name = "authenticationDetailsSource")
  @ConditionalOnMissingBean
  public AuthenticationDetailsSource<HttpServletRequest, WebAuthenticationDetails> getAuthenticationDetailsSource() {
    return new SimpleAuthenticationDetailsSource();
  }

  @Bean(name = "userDetailsService")
  @ConditionalOnMissingBean
  public UserDetailsService getUserDetailsService() {
    // Exposed as a bean for other components; this class does not use it directly.
    return new CustomUserSecurityDetailsService();
  }
}
