/*
 * Failure callback that ends a rejected login attempt with a JSON body rather than a redirect. The
 * exception passed in becomes part of the ResponseModel.
 */
package com.torvevio.platform.security.local.service.handle;

import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

/**
 * <p>
 *     登录失败处理：返回401（E402 认证信息无效），错误信息为登录策略给出的原因
 * </p>
 */
public class SimpleAuthenticationFailureHandler implements AuthenticationFailureHandler, HandleOutPut {

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {
        // The status must be set before writeResponse flushes the writer, since a flushed response
        // is committed and its status can no longer change.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        // E402 tells a failed login apart from the E401 sent for unauthenticated access by the
        // entry point.
        ResponseModel result = new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E402, exception);
        writeResponse(response, result);
    }
}
