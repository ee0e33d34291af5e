/*
 * Turns Spring Security's two rejection callbacks into a ResponseModel written through
 * HandleOutPut's writeResponse. commence covers requests that reach a protected resource without
 * authentication, and handle covers authenticated requests that are refused access. Both stamp the
 * current time in milliseconds and pair a fixed message with a session response code.
 */
package com.torvevio.platform.rbac.security.starter.configuration;

import com.torvevio.platform.common.controller.model.ResponseCode;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;

public class SimpleAccessDeniedHandler implements AuthenticationEntryPoint, AccessDeniedHandler, InitializingBean, HandleOutPut {

    private static final String SESSION_USER_MISS = "用户已失效或未登录!";
    
    private static final String SESSION_DENIED = "用户无权访问该功能!";
    
    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                          AuthenticationException authException) throws IOException, ServletException {
        // Always reports E601, whose code string is "601"; the text of authException is not passed
        // on.
        ResponseModel result = new ResponseModel(new Date().getTime(), null, ResponseCode.E601, new IllegalAccessException(SESSION_USER_MISS));
        writeResponse(response, result);
    }

	@Override
	public void afterPropertiesSet() throws Exception {
		
	}

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response,
                       AccessDeniedException accessDeniedException) throws IOException, ServletException {
        // Uses E602 (code "602") with the fixed denial message; the details of the
        // AccessDeniedException are not included.
        ResponseModel result = new ResponseModel(new Date().getTime(), null, ResponseCode.E602, new IllegalAccessException(SESSION_DENIED));
        writeResponse(response, result);
    }
}
