/*
 * Extension hook that FeignRequestInterceptor calls for each outgoing Feign request so a bean can
 * change the request template.
 */
package com.torvevio.platform.core.interceptor;

import feign.RequestTemplate;

public interface NebulaRequestInterceptor {

    /**
     * 请求拦截
     * @param requestTemplate
     */
    public void apply(RequestTemplate requestTemplate);
}
