/*
 * Sets up Spring Security for the platform. configure(HttpSecurity) builds the filter chain from
 * SimpleSecurityProperties. It swaps a custom interceptor into the standard authorization slot,
 * lets CORS preflight and a permit list of URLs through, requires authentication for everything
 * else, and then passes the same HttpSecurity to an optional plugin adapter.
 * configure(AuthenticationManagerBuilder) registers the provider behind the manager that the
 * interceptor uses. The bean methods supply default handlers, encoders, a decision manager, a
 * metadata source and a details source. Each one steps aside when a bean of its return type
 * already exists, and the autowired fields receive whichever bean is present.
 */
package com.torvevio.platform.security.local.config;

import com.torvevio.platform.common.filters.AppFilter;
import com.torvevio.platform.common.filters.TenantFilter;
import com.torvevio.platform.security.local.crypto.password.Aes2PasswordEncoder;
import com.torvevio.platform.security.local.service.CustomAccessDecisionManager;
import com.torvevio.platform.security.local.service.CustomFilterInvocationSecurityMetadataSource;
import com.torvevio.platform.security.local.service.CustomFilterSecurityInterceptor;
import com.torvevio.platform.security.local.service.SimpleAuthenticationDetailsSource;
import com.torvevio.platform.security.local.service.SimpleAuthenticationProvider;
import com.torvevio.platform.security.local.service.handle.SimpleAccessDeniedHandler;
import com.torvevio.platform.security.local.service.handle.SimpleAuthenticationFailureHandler;
import com.torvevio.platform.security.local.service.handle.SimpleAuthenticationSuccessHandler;
import com.torvevio.platform.security.local.service.handle.SimpleLogoutSuccessHandler;
import com.torvevio.platform.security.sdk.config.NebulaWebSecurityConfigurerAdapter;
import com.torvevio.platform.security.sdk.config.SimpleSecurityProperties;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;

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
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.CorsUtils;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * <p>
 *     Spring Security权限基本配置定义类
 * </p>
 */
@Configuration
@EnableWebSecurity
@ComponentScan(basePackages = {"com.torvevio.platform.security"})
public class SecurityConfigAutoConfiguration extends WebSecurityConfigurerAdapter {

    // Supplies the ignore URLs, the login and logout processing URLs, the login page and the
    // logout redirect read in configure, and it is also handed to the access denied handler.
    @Autowired
    private SimpleSecurityProperties simpleSecurityProperties;

    @Autowired
    private AuthenticationSuccessHandler authenticationSuccessHandler;

    @Autowired
    private AuthenticationFailureHandler authenticationFailureHandler;

    @Autowired
    private LogoutSuccessHandler logoutSuccessHandler;

    @Autowired
    private AuthenticationDetailsSource<HttpServletRequest, WebAuthenticationDetails> authenticationDetailsSource;

    @Autowired
    private AccessDecisionManager accessDecisionManager;

    @Autowired
    private SimpleAuthenticationProvider authenticationProvider;

    @Autowired
    private FilterInvocationSecurityMetadataSource securityMetadataSource;

    // Optional, so the field stays null when no such bean exists and configure skips the plugin
    // step.
    @Autowired(required = false)
    private NebulaWebSecurityConfigurerAdapter nebulaWebSecurityConfigurerAdapter;

    // Placed before UsernamePasswordAuthenticationFilter in the chain, while tenantFilter below is
    // placed after it.
    @Autowired
    private AppFilter appFilter;

    @Autowired
    private TenantFilter tenantFilter;

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // authenticationManager() is built from configure(AuthenticationManagerBuilder), so the
        // provider registered there backs this interceptor. The chain below installs the
        // interceptor with addFilterAt in the slot of the standard FilterSecurityInterceptor.
        CustomFilterSecurityInterceptor filterSecurityInterceptor = new CustomFilterSecurityInterceptor(securityMetadataSource, accessDecisionManager, authenticationManager());
        CorsConfigurationSource configurationSource = corsConfigurationSource();
        // One handler instance serves as both the authentication entry point for unauthenticated
        // requests and the access denied handler for authenticated ones.
        SimpleAccessDeniedHandler simpleAccessDeniedHandler = new SimpleAccessDeniedHandler(simpleSecurityProperties);
        String[] ignoreUrls = simpleSecurityProperties.getIgnoreUrls();
        String loginUrl = simpleSecurityProperties.getLoginUrl();
        String logoutUrl = simpleSecurityProperties.getLogoutUrl();
        String loginPageUrl = simpleSecurityProperties.getLoginPageUrl();
        String logoutSuccessRedirect = simpleSecurityProperties.getLogoutSuccessRedirect();
        // The permit list is assembled in order: configured ignore URLs first, then
        // DEFAULT_IGNOREURLS, then the logout redirect and login page when set. For example, with
        // ignoreUrls null, logoutSuccessRedirect blank and loginPageUrl "/login.html", it holds
        // the defaults plus "/login.html".
        ArrayList<String> currentIgnoreUrls = new ArrayList<>();
        // A null or empty array is skipped, because Lists.newArrayList rejects a null varargs
        // array.
        if(ignoreUrls != null && ignoreUrls.length > 0) {
            currentIgnoreUrls.addAll(Lists.newArrayList(ignoreUrls));
        }
        currentIgnoreUrls.addAll(Lists.newArrayList(SimpleSecurityProperties.DEFAULT_IGNOREURLS));
        // Blank values are skipped so that only real paths become permitAll patterns.
        if(StringUtils.isNotBlank(logoutSuccessRedirect)) {
            currentIgnoreUrls.add(logoutSuccessRedirect);
        }
        // The login page is added only when set. In the chain below, preflight requests are
        // matched first, the permit list second, and every other request must be authenticated.
        // The form login page stays fixed at "/v1/rbac/loginFail" whatever loginPageUrl holds,
        // while the processing and logout URLs come from the properties.
        if(StringUtils.isNotBlank(loginPageUrl)) {
            currentIgnoreUrls.add(loginPageUrl);
        }

        //通用权限配置
        http.addFilterAt(filterSecurityInterceptor, FilterSecurityInterceptor.class)
                .cors().configurationSource(configurationSource)
                .and().headers().frameOptions().disable()
                .and().sessionManagement()
                .enableSessionUrlRewriting(true)
                .and()
                .authorizeRequests()
//        支持跨域预检请求
                .requestMatchers(CorsUtils::isPreFlightRequest).permitAll()
                .antMatchers(currentIgnoreUrls.toArray(new String[0])).permitAll()
                .anyRequest().authenticated()
                .and()
                .exceptionHandling()
                .authenticationEntryPoint(simpleAccessDeniedHandler)
                .accessDeniedHandler(simpleAccessDeniedHandler)
                .and()
                .formLogin()
                .loginPage("/v1/rbac/loginFail")
                .loginProcessingUrl(loginUrl)
                .successHandler(authenticationSuccessHandler)
                .failureHandler(authenticationFailureHandler)
                .authenticationDetailsSource(authenticationDetailsSource)
                .permitAll()
                .and()
                .logout()
                .logoutUrl(logoutUrl)
                .logoutSuccessHandler(logoutSuccessHandler)
                .permitAll()
                .and()
                .csrf()
                .disable()
                .addFilterBefore(appFilter, UsernamePasswordAuthenticationFilter.class)  //此处一定要合适地设置其作用域在权限前置过滤器之前才能生效
                .addFilterAfter(tenantFilter,UsernamePasswordAuthenticationFilter.class);

        //非必须调用插件化组件的配置支持
        if(nebulaWebSecurityConfigurerAdapter != null) {
            // Runs after all the defaults above on the same HttpSecurity, so the plugin's settings
            // are applied on top of them.
            nebulaWebSecurityConfigurerAdapter.configure(http);
        }
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // This provider is the only one registered, so every login attempt, including the
        // authentication checks made by the custom interceptor, goes through it.
        auth.authenticationProvider(authenticationProvider);
    }

    @Bean("simpleAuthenticationSuccessHandler")
    @ConditionalOnMissingBean
    public AuthenticationSuccessHandler getAuthenticationSuccessHandler() {
        // Injected into authenticationSuccessHandler and used by formLogin when no other
        // AuthenticationSuccessHandler bean exists.
        return new SimpleAuthenticationSuccessHandler();
    }

    @Bean("simpleAuthenticationFailureHandler")
    @ConditionalOnMissingBean
    public AuthenticationFailureHandler getAuthenticationFailureHandler() {
        // Injected into authenticationFailureHandler and used by formLogin on failed logins when
        // no other AuthenticationFailureHandler bean exists.
        return new SimpleAuthenticationFailureHandler();
    }

    /**
     * <p>
     *     登出成功处理
     * </p>
     */
    @Bean("simpleLogoutSuccessHandler")
    @ConditionalOnMissingBean
    public LogoutSuccessHandler getLogoutSuccessHandler() {
        return new SimpleLogoutSuccessHandler();
    }

    /**
     * <p>
     *     密码加密
     * </p>
     */
    @Bean(name = "passwordEncoder")
    @ConditionalOnMissingBean
    public PasswordEncoder passwordEncoder() {
        // PBKDF2 is a one-way hash, unlike the reversible aes2PasswordEncoder bean below.
        return new Pbkdf2PasswordEncoder();
    }

    /**
     * <p>
     *     统一密码加密方式
     *     对密码进行加密的方式是可逆的
     * </p>
     */
    @Bean(name = "aes2PasswordEncoder")
    @ConditionalOnMissingBean
    public Aes2PasswordEncoder aes2PasswordEncoder(@Value("${nebula.security.aes2-secret:abcdefgh12345678}") String secret) {
        // The secret is read from nebula.security.aes2-secret, with an inline fallback used when
        // the property is unset.
        return new Aes2PasswordEncoder(secret);
    }

    /**
     * <p>
     *     自定义权限验证管理器
     * </p>
     */
    @Bean(name = "customAccessDecisionManager")
    @ConditionalOnMissingBean
    public AccessDecisionManager getCustomAccessDecisionManager() {
        // Becomes the accessDecisionManager field that the custom interceptor consults for each
        // request.
        return new CustomAccessDecisionManager();
    }

    /**
     * <p>
     *     自定义权限元数据
     * </p>
     */
    @Bean(name = "customFilterInvocationSecurityMetadataSource")
    @ConditionalOnMissingBean
    public FilterInvocationSecurityMetadataSource getCustomFilterInvocationSecurityMetadataSource() {
        // Becomes the securityMetadataSource field that supplies the interceptor with the
        // attributes required for each request.
        return new CustomFilterInvocationSecurityMetadataSource();
    }

    /**
     * <p>
     *     自定义认证用户详情来源
     * </p>
     */
    @Bean(name = "authenticationDetailsSource")
    @ConditionalOnMissingBean
    public AuthenticationDetailsSource<HttpServletRequest, WebAuthenticationDetails> getAuthenticationDetailsSource() {
        // Becomes the authenticationDetailsSource field that formLogin uses to build the details
        // attached to each login attempt.
        return new SimpleAuthenticationDetailsSource();
    }

    // Builds the source passed to cors() in configure. Allowed origins, methods and headers are
    // all "*", and credentials are not allowed.
    private CorsConfigurationSource corsConfigurationSource() {
        CorsConfiguration configuration = new CorsConfiguration();
        //允许任何域名使用
        configuration.setAllowedOriginPatterns(Arrays.asList("*"));
        //允许任何方法（post、get等）
        configuration.setAllowedMethods(Arrays.asList("*"));
        //允许任何请求头
        configuration.setAllowedHeaders(Arrays.asList("*"));
        //不允许跨域携带凭证
        configuration.setAllowCredentials(false);
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/**", configuration);
        return source;
    }

}
