/*
 * Runs before each outgoing Feign call. It copies the cookie header of the incoming servlet
 * request onto the outbound template. Then each registered NebulaRequestInterceptor makes its own
 * changes, in list order.
 */
package com.torvevio.platform.common.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 对于Feign方式调用的拦截器
 *
 */
@Configuration
public class FeignRequestInterceptor implements RequestInterceptor {
	private static final String COOKIE_NAME = "cookie";
	/**
	 * Optional injection leaves this null when no extra interceptors exist, hence the empty check.
	 */
	@Autowired(required = false)
	private List<NebulaRequestInterceptor> nebulaRequestInterceptors;
	

	@Override
	public void apply(RequestTemplate requestTemplate) {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

		// Outside a request-bound thread there is no incoming request, so nothing is copied and
		// the extra interceptors are skipped as well.
		if (attributes == null) {
			return;
		}
		HttpServletRequest request = attributes.getRequest();
		requestTemplate.header(COOKIE_NAME, request.getHeader(COOKIE_NAME));
		
		if(!CollectionUtils.isEmpty(nebulaRequestInterceptors)) {
			for(NebulaRequestInterceptor interceptor : nebulaRequestInterceptors) {
				interceptor.apply(requestTemplate);
			}
		}
	}
	
}
