/*
 * Completes a logout either with a redirect or with a success JSON body. The redirect target is
 * read from SimpleSecurityProperties on every call and is not kept in this handler.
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

/**
 * <p>
 *     登出成功处理：设定了登出后的跳转地址时重定向过去，否则返回成功（E0）
 * </p>
 */
public class SimpleLogoutSuccessHandler implements LogoutSuccessHandler, HandleOutPut {

    /**
     * Field injection: an instance created with new outside the container has a null field, and
     * onLogoutSuccess then throws a NullPointerException.
     */
    @Autowired
    private SimpleSecurityProperties simpleSecurityProperties;

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        String logoutSuccessRedirect = simpleSecurityProperties.getLogoutSuccessRedirect();
        // A whitespace-only value counts as unset.
        if (StringUtils.isNotBlank(logoutSuccessRedirect)) {
            // Context "/app" and "/index" give "/app/index". The return keeps the JSON body from
            // being written after the redirect.
            response.sendRedirect(request.getContextPath() + logoutSuccessRedirect);
            return;
        }
        // The status stays at the servlet default of 200.
        ResponseModel result = new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E0, null);
        writeResponse(response, result);
    }
}
