/*
 * Decides, for each filtered web request, which role names may access it, returning either
 * SecurityConfig role attributes or a single ANONYMOUS marker. The checks run in a fixed order,
 * and the first one that settles the case returns. In order they are: configured and default
 * ignore patterns, no matching Spring MVC handler, an exempt role on the caller, caller roles
 * unknown to the role store (cloud mode only), and no competence defined for the matched patterns.
 * Only when competences exist are their bound roles collected for the HTTP method in use. If none
 * remain, access is refused by exception. Role and competence lookups hit the services on every
 * call, and nothing is cached here.
 */
package com.torvevio.platform.rbac.security.starter.service.security;

import com.torvevio.platform.rbac.server.service.CompetenceService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.CompetenceVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 请求权限判断
 */
public class CustomFilterInvocationSecurityMetadataSource
    implements
    FilterInvocationSecurityMetadataSource {
  /**
   * Shared marker returned for each request that needs no role check.
   */
  private static final SecurityConfig ANONYMOUS_CONFIG = new SecurityConfig("ANONYMOUS");

  @Autowired
  private CompetenceService competenceService;
  @Autowired
  private RoleService roleService;

  /**
   * Empty by default. The defaults from SecurityConfig.DEFAULT_IGNOREURLS are appended in
   * getAttributes regardless.
   */
  @Value("${rbac.ignoreUrls:}")
  private String[] ignoreUrls;
  @Value("${rbac.ignoreMethodCheckRoles}")
  private String[] ignoreMethodCheckRoles;
  @Value("${rbac.isCloudServer:false}")
  private Boolean isCloudServer;

  @Autowired
  private RequestMappingHandlerMapping frameworkEndpointHandler;

  @Override
  public Collection<ConfigAttribute> getAttributes(Object object)
      throws IllegalArgumentException {
    List<ConfigAttribute> configs = new ArrayList<>();
    FilterInvocation filterInvocation = (FilterInvocation) object;
    HttpServletRequest httpRequest = filterInvocation.getHttpRequest();
    // Rebuilt on every call, with the configured patterns first and then the defaults. Each one
    // becomes a new AntPathRequestMatcher.
    ArrayList<String> currentIgnoreUrls = new ArrayList<String>();
    if (ignoreUrls != null && ignoreUrls.length > 0) {
      currentIgnoreUrls.addAll(Lists.newArrayList(ignoreUrls));
    }
    currentIgnoreUrls.addAll(Lists.newArrayList(com.torvevio.platform.rbac.security.starter.configuration.SecurityConfig.DEFAULT_IGNOREURLS));
    for (String ignoreUrl : currentIgnoreUrls) {
      AntPathRequestMatcher requestMatcher = new AntPathRequestMatcher(ignoreUrl);
      if (requestMatcher.matches(httpRequest)) {
        //放行的资源，则直接认定为匿名访问，不带任何的权限信息
        configs.add(ANONYMOUS_CONFIG);
        return configs;
      }
    }

    //从 Spring 映射信息中获取所有已注册的资源信息
    // getMatchingCondition reads the lookup path the handler mapping caches in the request (Spring 5.3); a filter resolves it first
    this.frameworkEndpointHandler.getUrlPathHelper().resolveAndCacheLookupPath(httpRequest);
    Map<RequestMappingInfo, HandlerMethod> pathMapping = frameworkEndpointHandler.getHandlerMethods();
    Set<RequestMappingInfo> requestMappings = pathMapping.keySet();
    List<RequestMappingInfo> matchingResults = Lists.newArrayList();
    for (RequestMappingInfo requestMappingInfo : requestMappings) {
      // Returns null when this mapping's conditions do not match the request. Otherwise it returns
      // a narrowed copy holding only the matching patterns.
      RequestMappingInfo current = requestMappingInfo.getMatchingCondition(httpRequest);
      if (current != null) {
        matchingResults.add(current);
      }
    }
    //如果没有匹配的请求，则直接认定是访问静态资源，或者其它没有命中的服务
    //将这样的请求认定为匿名访问，则跳过后面的权限判定了
    if (matchingResults.isEmpty()) {
      configs.add(ANONYMOUS_CONFIG);
      return configs;
    }

    //否则的话，就是请求的地址，是已定义的请求地址，那么需要进行判定
    //从当前的授权上下文中获取绑定的角色列表（为空，则直接抛错）
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // Reached only for requests that hit a registered handler, so a missing authentication means
    // refusal rather than anonymous access.
    if (authentication == null) {
      throw new AccessDeniedException("not author!");
    }
    //取出当前的权限
    Collection<? extends GrantedAuthority> currentRoles = authentication.getAuthorities();
    // Names come from each authority's toString, so comparisons with ignoreMethodCheckRoles and
    // the role store use that text form.
    Set<String> currentRoleNames = currentRoles.stream().map(Object::toString).collect(Collectors.toSet());

    //如果该角色是不需要状态校验的角色之一，则直接跳出，不再继续校验了
    if (ignoreMethodCheckRoles != null && currentRoles != null && !currentRoles.isEmpty()) {
      for (String currentRoleName : currentRoleNames) {
        // Case-insensitive, so a role ADMIN matches a configured admin.
        if (StringUtils.equalsAnyIgnoreCase(currentRoleName, ignoreMethodCheckRoles)) {
          //放行的资源，则直接认定为匿名访问，不带任何的权限信息
          configs.add(ANONYMOUS_CONFIG);
          return configs;
        }
      }
    }

    // 服务化部署时，当前角色在库中不存在则按匿名访问处理
    if(isCloudServer) {
      // If none of the caller's role names exists in the role store, the request is treated as
      // anonymous.
      Set<RoleVo> realRoles = this.roleService.findByRoleNames(currentRoleNames);
      if (CollectionUtils.isEmpty(realRoles)) {
        configs.add(ANONYMOUS_CONFIG);
        return configs;
      }
    }

    //查询各匹配路径模式对应的权限
    List<CompetenceVo> currentCompetences = Lists.newArrayList();
    for (RequestMappingInfo requestMappingInfo : matchingResults) {
      // Patterns come from the narrowed match, so a mapping with several paths contributes only
      // those matching this request.
      Set<String> resources = requestMappingInfo.getPatternsCondition().getPatterns();
      if (resources == null || resources.isEmpty()) {
        continue;
      }

      //一个路径中，可能有多个匹配模式
      for (String resource : resources) {
        List<CompetenceVo> dbCompetences = this.competenceService.findByResource(resource, 1);
        if (dbCompetences == null || dbCompetences.isEmpty()) {
          continue;
        }
        currentCompetences.addAll(dbCompetences);
      }
    }
    //没有定义权限的资源按匿名访问处理
    if (currentCompetences.isEmpty()) {
      configs.add(ANONYMOUS_CONFIG);
      return configs;
    }

    //如果存在有可能的授权，那么就获取其绑定的角色
    String currentMethod = httpRequest.getMethod();
    for (CompetenceVo competence : currentCompetences) {
      String methods = competence.getMethods();
      // Substring test: for example, methods 'GET,POST' accepts a POST request. A competence
      // without the current method adds no roles.
      if (methods.indexOf(currentMethod) == -1) {
        continue;
      }
      List<RoleVo> roles = this.roleService.findByCompetenceId(competence.getId());
      if (roles == null || roles.isEmpty()) {
        continue;
      }

      // A role bound to several matching competences is added once per competence.
      for (RoleVo role : roles) {
        SecurityConfig securityConfig = new SecurityConfig(role.getRoleName());
        configs.add(securityConfig);
      }
    }

    // Competences exist, but none grants this method through any role, so the request is refused.
    if (configs.isEmpty()) {
      throw new AccessDeniedException("not author!");
    }

    return configs;
  }

  @Override
  public Collection<ConfigAttribute> getAllConfigAttributes() {
    // Nothing is listed in advance; attributes are computed only per request in getAttributes.
    return Collections.emptyList();
  }

  @Override
  public boolean supports(Class<?> clazz) {
    // Accepts any secure object class, although getAttributes casts its argument to
    // FilterInvocation.
    return true;
  }

}
