/*
 * Stamps each outgoing client HTTP request with a User-Agent header, then hands it on down the
 * execution chain.
 */
package com.torvevio.platform.rbac.okta.starter.okta;

import com.okta.commons.lang.ApplicationInfo;

import java.io.IOException;
import java.util.stream.Collectors;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 *
 * Adds a User-Agent header, built from the application info, to every intercepted request.
 *
 */
public class UserAgentRequestInterceptor implements ClientHttpRequestInterceptor {

    /**
     * Built once when the class loads. Each application-info entry becomes key/value, and the
     * pairs are joined by single spaces, so entries a=1 and b=2 give "a/1 b/2".
     */
    private final static String USER_AGENT_VALUE = ApplicationInfo.get().entrySet().stream()
        .map(e -> e.getKey() + "/" + e.getValue())
        .collect(Collectors.joining(" "));

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // add appends rather than replaces, so any User-Agent value already on the request stays
        // alongside this one.
        request.getHeaders().add("User-Agent", USER_AGENT_VALUE);
        return execution.execute(request, body);
    }
}
