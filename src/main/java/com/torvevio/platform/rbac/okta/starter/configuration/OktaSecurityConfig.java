/*
 * Sets up OAuth2 / OpenID Connect login in which every request needs authentication. configure
 * builds one RestTemplate for the token endpoint and one for user info, both with the
 * UserAgentRequestInterceptor and the OAuth2 error handler, and plugs them into the token client
 * and the two user services. The localUser and localOidcUser wrappers load the user through those
 * services and pass it to Oauth2UserHandler.getLocalUser before returning it. An optional plugin
 * adapter adjusts HttpSecurity last.
 */
package com.torvevio.platform.rbac.okta.starter.configuration;

import com.torvevio.platform.rbac.okta.starter.handle.Oauth2UserHandler;
import com.torvevio.platform.rbac.okta.starter.handle.SimpleOauth2UserHandler;
import com.torvevio.platform.rbac.okta.starter.okta.UserAgentRequestInterceptor;
import com.torvevio.platform.rbac.server.configuration.NebulaWebSecurityConfigurerAdapter;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.security.oauth2.client.endpoint.DefaultAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.client.http.OAuth2ErrorResponseErrorHandler;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.http.converter.OAuth2AccessTokenResponseHttpMessageConverter;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.web.client.RestTemplate;

/**
 * Okta（OAuth2 / OpenID Connect）登录：未登录的请求转到授权服务器登录，登录完成后由Oauth2UserHandler
 * 把授权服务器的用户对应到本地用户（没有时创建）。客户端与授权服务器在 spring.security.oauth2.client.* 中配置
 */
@Configuration
@EnableWebSecurity
public class OktaSecurityConfig extends WebSecurityConfigurerAdapter {

  @Autowired
  private Oauth2UserHandler oauth2UserHandler;

  @Autowired(required = false)
  private NebulaWebSecurityConfigurerAdapter nebulaWebSecurityConfigurerAdapter;

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    // 访问授权服务器（令牌、用户信息）的请求都带上User-Agent
    RestTemplate tokenRestTemplate = new RestTemplate(Arrays.asList(new FormHttpMessageConverter(), new OAuth2AccessTokenResponseHttpMessageConverter()));
    // Turns an OAuth2 error body from the authorization server into an
    // OAuth2AuthorizationException rather than a plain HTTP error.
    tokenRestTemplate.setErrorHandler(new OAuth2ErrorResponseErrorHandler());
    tokenRestTemplate.getInterceptors().add(new UserAgentRequestInterceptor());
    DefaultAuthorizationCodeTokenResponseClient tokenResponseClient = new DefaultAuthorizationCodeTokenResponseClient();
    tokenResponseClient.setRestOperations(tokenRestTemplate);

    // Default converters are enough here, since the user-info answer is plain JSON.
    RestTemplate userInfoRestTemplate = new RestTemplate();
    userInfoRestTemplate.setErrorHandler(new OAuth2ErrorResponseErrorHandler());
    userInfoRestTemplate.getInterceptors().add(new UserAgentRequestInterceptor());
    DefaultOAuth2UserService oauth2UserService = new DefaultOAuth2UserService();
    oauth2UserService.setRestOperations(userInfoRestTemplate);
    OidcUserService oidcUserService = new OidcUserService();
    // The OIDC service delegates its user-info call to the plain service, so that call carries the
    // interceptor too.
    oidcUserService.setOauth2UserService(oauth2UserService);

    // userService handles logins without an ID token; oidcUserService handles logins whose scopes
    // include openid.
    http.authorizeRequests().anyRequest().authenticated()
        .and().oauth2Login()
        .tokenEndpoint().accessTokenResponseClient(tokenResponseClient)
        .and().userInfoEndpoint()
        .userService(this.localUser(oauth2UserService))
        .oidcUserService(this.localOidcUser(oidcUserService));

    //非必须调用插件化组件的配置支持
    if (nebulaWebSecurityConfigurerAdapter != null) {
      nebulaWebSecurityConfigurerAdapter.configure(http);
    }
  }

  /**
   * Failures from loadUser propagate and fail the login. getLocalUser's return value is ignored,
   * so the principal stays the provider's user rather than a local one.
   */
  private OAuth2UserService<OAuth2UserRequest, OAuth2User> localUser(DefaultOAuth2UserService delegate) {
    return request -> {
      OAuth2User oAuth2User = delegate.loadUser(request);
      this.oauth2UserHandler.getLocalUser(oAuth2User);
      return oAuth2User;
    };
  }

  /**
   * Works the same as localUser for OIDC logins, where the ID token's claims are part of the
   * returned user.
   */
  private OAuth2UserService<OidcUserRequest, OidcUser> localOidcUser(OidcUserService delegate) {
    return request -> {
      OidcUser oidcUser = delegate.loadUser(request);
      this.oauth2UserHandler.getLocalUser(oidcUser);
      return oidcUser;
    };
  }

  /**
   * This bean is registered only when no other Oauth2UserHandler bean exists; the field above
   * receives whichever one is present.
   */
  @Bean
  @ConditionalOnMissingBean
  public Oauth2UserHandler oauth2UserHandler() {
    return new SimpleOauth2UserHandler();
  }

  /**
   * 密码加密（本地用户服务创建用户时使用；与默认安全配置的passwordEncoder相同）
   */
  @Bean(name = "passwordEncoder")
  @ConditionalOnMissingBean
  public PasswordEncoder passwordEncoder() {
    // Uses a random salt per encode, so the same password gives different hashes and checks must
    // go through matches.
    return new Pbkdf2PasswordEncoder();
  }
}
