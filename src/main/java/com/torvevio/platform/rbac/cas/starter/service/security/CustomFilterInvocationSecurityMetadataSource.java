/*
 * Works out which role names may access each web request. getAttributes returns an empty list at
 * the first point where it finds nothing: an ignored URL, no handler mapping fitting the request,
 * or no competence for the fitting mappings' names. Otherwise it adds the roles of every
 * competence whose methods text contains the request's HTTP method, so the list can still end up
 * empty.
 */
package com.torvevio.platform.rbac.cas.starter.service.security;

import com.torvevio.platform.rbac.server.service.CompetenceService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.CompetenceVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class CustomFilterInvocationSecurityMetadataSource implements FilterInvocationSecurityMetadataSource {

    @Autowired
    private CompetenceService competenceService;
    @Autowired
    private RoleService roleService;
    /**
     * Requests matching these patterns get an empty attribute list before any lookup is made.
     */
    @Value("${rbac.ignoreUrls}")
    private String[] ignoreUrls;

    /**
     * Supplies every registered request mapping with its conditions, so this class can find which
     * mappings the request fits and read their names.
     */
    @Autowired
    private RequestMappingHandlerMapping frameworkEndpointHandler;

    @Override
    public Collection<ConfigAttribute> getAttributes(Object object) throws IllegalArgumentException {
        // 获取访问资源需要的角色
        List<ConfigAttribute> configs = new ArrayList<>();

        // 获取请求的URL地址
        FilterInvocation filterInvocation = (FilterInvocation) object;
        HttpServletRequest httpRequest = filterInvocation.getHttpRequest();

        // 判断当前URL是否为忽略的路径
        for (String ignoreUrl : ignoreUrls) {
            // A matcher built from a pattern alone ignores the HTTP method, so an ignored pattern
            // frees the path for every method.
            AntPathRequestMatcher requestMatcher = new AntPathRequestMatcher(ignoreUrl);
            if (requestMatcher.matches(httpRequest)) {
                return configs;
            }
        }

        // 获取所有的注册的RequestMapping信息
        // getMatchingCondition reads the lookup path the handler mapping caches in the request (Spring 5.3); a filter resolves it first
        this.frameworkEndpointHandler.getUrlPathHelper().resolveAndCacheLookupPath(httpRequest);
        Map<RequestMappingInfo, HandlerMethod> pathMapping = this.frameworkEndpointHandler.getHandlerMethods();
        Set<RequestMappingInfo> requestMappings = pathMapping.keySet();
        // 用来装载所有请求符合的权限路径
        List<RequestMappingInfo> matchingResults = Lists.newArrayList();
        for (RequestMappingInfo requestMappingInfo : requestMappings) {
            RequestMappingInfo current = requestMappingInfo.getMatchingCondition(httpRequest);
            // condition匹配之后再判断方法
            if (current != null) {
                matchingResults.add(current);
            }
        }
        // 如果为空返回
        if (matchingResults.isEmpty()) {
            return configs;
        }
        // 通过RequestMapping属性name，即资源名称匹配对应的权限信息
        List<CompetenceVo> currentCompetences = Lists.newArrayList();
        for (RequestMappingInfo requestMappingInfo : matchingResults) {
            String resource = requestMappingInfo.getName();
            List<CompetenceVo> dbCompetences = this.competenceService.findByResource(resource, 1);
            if (dbCompetences == null || dbCompetences.isEmpty()) {
                continue;
            }
            currentCompetences.addAll(dbCompetences);
        }
        // 当前权限信息为空直接返回
        if (currentCompetences.isEmpty()) {
            return configs;
        }

        // 判断当前请求方式是否存在于当前的权限信息中
        String currentMethod = httpRequest.getMethod();
        for (CompetenceVo competence : currentCompetences) {
            String methods = competence.getMethods();
            // This is a plain substring test on the methods text: with GET,POST both GET and POST
            // requests pass, and a competence that does not mention the method adds no roles.
            if (methods.indexOf(currentMethod) == -1) {
                continue;
            }
            List<RoleVo> roles = roleService.findByCompetenceId(competence.getId());
            if (roles == null || roles.isEmpty()) {
                continue;
            }
            for (RoleVo role : roles) {
                // Each role name becomes one attribute unchanged; a role reached through two
                // competences appears twice, as duplicates are not removed.
                SecurityConfig securityConfig = new SecurityConfig(role.getRoleName());
                configs.add(securityConfig);
            }
        }

        // 返回当前操作的权限信息，返回为空的时候默认不校验权限
        return configs;
    }

    @Override
    public Collection<ConfigAttribute> getAllConfigAttributes() {
        // Returning null gives the interceptor nothing to validate at startup; all attributes come
        // from getAttributes per request.
        return null;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        // It accepts any class, but getAttributes casts its argument to FilterInvocation, so only
        // filter invocations can be served.
        return true;
    }
}
