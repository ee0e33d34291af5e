/*
 * Supplies tenant handling for requests authenticated through Spring Security. onBuildTenantInfo
 * reads the LoginDetails on the current Authentication and stores its tenant code in
 * TenantContextHolder. The two skip checks use URL lists from SimpleSecurityProperties to decide
 * whether a request bypasses tenant or app filtering. A request is skipped only when it matches an
 * ignore URL and does not match the corresponding exception list. The matchers are rebuilt from
 * the properties on every call.
 */
package com.torvevio.platform.security.local.notifier;

import com.torvevio.platform.common.event.RequestTenantInfoEventListener;
import com.torvevio.platform.common.util.tenant.TenantContextHolder;
import com.torvevio.platform.common.vo.AbstractTenantInfo;
import com.torvevio.platform.security.sdk.config.SimpleSecurityProperties;
import com.torvevio.platform.security.sdk.vo.LoginDetails;
import com.torvevio.platform.security.sdk.vo.SimpleTenantInfo;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.CollectionUtils;

/**
 * 在基于Authentication的情况下获取当前租戶信息
 */
public class TenantRequestEventListenerForSecurity implements RequestTenantInfoEventListener {

    @Autowired
    private SimpleSecurityProperties simpleSecurityProperties;

    /**
     * Returns null when there is no context, no Authentication or no details. Otherwise the tenant
     * code reaches callers through TenantContextHolder, and the returned SimpleTenantInfo is made
     * with its no-argument constructor.
     */
    @Override
    public AbstractTenantInfo onBuildTenantInfo(HttpServletRequest request, HttpServletResponse response) {

        // 获取当前用户凭证
        SecurityContext securityContext = SecurityContextHolder.getContext();
        if (securityContext == null) {
            return null;
        }

        Authentication authentication = securityContext.getAuthentication();
        if (authentication == null) {
            return null;
        }

        // Assumes the authentication details are a LoginDetails, so any other details type throws
        // ClassCastException.
        LoginDetails loginDetails = (LoginDetails) authentication.getDetails();
        if (loginDetails == null) {
            return null;
        }

        TenantContextHolder.setTenant(loginDetails.getTenantCode());

        return new SimpleTenantInfo();
    }

    @Override
    public boolean shouldNotTenantInfoFilter(HttpServletRequest request) {
        String[] ignoreUrls = simpleSecurityProperties.getIgnoreUrls();
        String[] ignoreUrlsButFilterTenantCode = simpleSecurityProperties.getIgnoreUrlsButFilterTenantCode();

        // With no ignore URLs nothing is skipped. Returning early also keeps OrRequestMatcher from
        // being built on an empty list, which it rejects.
        if (ArrayUtils.isEmpty(ignoreUrls)) {
            return false;
        }
        List<RequestMatcher> ignoreUrlmatchers = new ArrayList<RequestMatcher>();
        List<RequestMatcher> ignoreUrlsButFilterTenantCodeMatchers = new ArrayList<RequestMatcher>();
        for (String pattern : ignoreUrls) {
            // Passing a null method makes each pattern match requests of any HTTP method.
            ignoreUrlmatchers.add(new AntPathRequestMatcher(pattern, null));
        }
        if (!ArrayUtils.isEmpty(ignoreUrlsButFilterTenantCode)) {
            for (String pattern : ignoreUrlsButFilterTenantCode) {
                ignoreUrlsButFilterTenantCodeMatchers.add(new AntPathRequestMatcher(pattern, null));
            }
        }
        OrRequestMatcher matcher = new OrRequestMatcher(ignoreUrlmatchers);
        OrRequestMatcher butFilterTenantCodeMatcher = null;
        // The exception matcher is built only when patterns exist, for the same empty-list reason.
        // A null matcher means no ignored URL is forced back into filtering.
        if (!CollectionUtils.isEmpty(ignoreUrlsButFilterTenantCodeMatchers)) {
            butFilterTenantCodeMatcher = new OrRequestMatcher(ignoreUrlsButFilterTenantCodeMatchers);
        }

        if (matcher.matches(request)) {
            return butFilterTenantCodeMatcher == null || !butFilterTenantCodeMatcher.matches(request);
        }
        return false;
    }

    /**
     * Makes the same decision as shouldNotTenantInfoFilter, but uses the app-code exception list
     * from the properties in place of the tenant-code list.
     */
    @Override
    public boolean shouldNotAppFilter(HttpServletRequest request) {
        String[] ignoreUrls = simpleSecurityProperties.getIgnoreUrls();
        String[] ignoreUrlsButFilterAppCode = simpleSecurityProperties.getIgnoreUrlsButFilterAppCode();
        if (ArrayUtils.isEmpty(ignoreUrls)) {
            return false;
        }
        List<RequestMatcher> ignoreUrlmatchers = new ArrayList<RequestMatcher>();
        List<RequestMatcher> ignoreUrlsButFilterAppCodeMatchers = new ArrayList<RequestMatcher>();
        for (String pattern : ignoreUrls) {
            ignoreUrlmatchers.add(new AntPathRequestMatcher(pattern, null));
        }
        if (!ArrayUtils.isEmpty(ignoreUrlsButFilterAppCode)) {
            for (String pattern : ignoreUrlsButFilterAppCode) {
                ignoreUrlsButFilterAppCodeMatchers.add(new AntPathRequestMatcher(pattern, null));
            }
        }
        OrRequestMatcher matcher = new OrRequestMatcher(ignoreUrlmatchers);
        OrRequestMatcher butFilterAppCodeMatcher = null;
        if (!CollectionUtils.isEmpty(ignoreUrlsButFilterAppCodeMatchers)) {
            butFilterAppCodeMatcher = new OrRequestMatcher(ignoreUrlsButFilterAppCodeMatchers);
        }

        if (matcher.matches(request)) {
            return butFilterAppCodeMatcher == null || !butFilterAppCodeMatcher.matches(request);
        }
        return false;
    }
}
