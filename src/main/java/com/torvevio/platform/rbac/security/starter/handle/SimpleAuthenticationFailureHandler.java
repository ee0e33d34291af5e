/*
 * Reports a failed login as a JSON ResponseModel written through HandleOutPut instead of
 * redirecting, and registers it as the Spring bean simpleAuthenticationFailureHandler.
 */
package com.torvevio.platform.rbac.security.starter.handle;

import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.stereotype.Component;

@Component("simpleAuthenticationFailureHandler")
public class SimpleAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler implements HandleOutPut {

    /**
     * Ignores the request and uses only the exception, so every kind of authentication failure
     * gets the same E501 shape.
     */
    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                        AuthenticationException exception) throws IOException, ServletException {
        // Replaces the parent's redirect behavior entirely. The failure is reported as E501 and
        // carries the Spring exception itself rather than a fixed message.
        ResponseModel result = new ResponseModel(new Date().getTime(), null, ResponseCode.E501, exception);
        // The method ends after writing, so none of the parent's forward or redirect logic runs
        // for the failure.
        writeResponse(response, result);
    }
}
