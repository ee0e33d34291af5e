/*
 * Extension point that lets other beans add to each outgoing Feign request template.
 */
package com.torvevio.platform.common.interceptor;

import feign.RequestTemplate;

/**
 * Nebula请求拦截器接口
 */
public interface NebulaRequestInterceptor {

	void apply(RequestTemplate requestTemplate);
}
