/*
 * One object serves both as the entry point for requests without authentication and as the handler
 * for authenticated requests refused access. The filter chain can therefore register it in both
 * roles. Both paths write their body through HandleOutPut.
 */
package com.torvevio.platform.security.local.service.handle;

import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.security.sdk.config.SimpleSecurityProperties;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;

/**
 * <p>
 *     未认证（没有会话）和已认证但没有访问权限两种情况的统一处理：<br/>
 *     未认证时，如果设定了登录页面则重定向到登录页面，否则返回401（E401）；没有访问权限时返回403（E403）
 * </p>
 */
public class SimpleAccessDeniedHandler implements AccessDeniedHandler, AuthenticationEntryPoint, HandleOutPut {

    /**
     * Read on each commence call, so the login page setting is looked up per request.
     */
    private final SimpleSecurityProperties simpleSecurityProperties;

    public SimpleAccessDeniedHandler(SimpleSecurityProperties simpleSecurityProperties) {
        this.simpleSecurityProperties = simpleSecurityProperties;
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
        String loginPageUrl = simpleSecurityProperties.getLoginPageUrl();
        // A null, empty or whitespace-only URL disables the redirect.
        if (StringUtils.isNotBlank(loginPageUrl)) {
            // The setting is appended to the context path: context "/app" and "/login.html" give
            // "/app/login.html". The return keeps a JSON body from being written after the
            // redirect.
            response.sendRedirect(request.getContextPath() + loginPageUrl);
            return;
        }
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        // The model carries a timestamp, null data, the E401 code and the triggering exception.
        ResponseModel result = new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E401, authException);
        writeResponse(response, result);
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException, ServletException {
        // This path never redirects, even when a login page is set.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        ResponseModel result = new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E403, accessDeniedException);
        writeResponse(response, result);
    }
}
