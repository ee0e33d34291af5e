/*
 * Feign request interceptor, registered only when nebula.feign.interceptor.enabled is true, that
 * copies the cookie header of the current incoming servlet request onto each outgoing Feign call.
 * It then runs every NebulaRequestInterceptor bean, in list order, on the same request template.
 * It depends on the incoming request being bound to the thread that makes the Feign call.
 */
package com.torvevio.platform.core.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * feign的全局拦截器
 *
 */
@Configuration
@ConditionalOnProperty(prefix = "nebula.feign.interceptor", value = "enabled", havingValue = "true")
public class FeignRequestInterceptor implements RequestInterceptor {

    private static final String COOKIE_NAME = "cookie";

    /**
     * Stays null when no NebulaRequestInterceptor beans exist, which is why the loop below first
     * checks for null or empty.
     */
    @Autowired(required = false)
    private List<NebulaRequestInterceptor> nebulaRequestInterceptors;

    @Override
    public void apply(RequestTemplate requestTemplate) {
        // RequestContextHolder is bound to the thread, so calls made outside a web request, such
        // as from message consumers, get null here.
        ServletRequestAttributes attributes = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
        if(attributes == null){
            //非请求或者是消息消费者调用，直接返回
            return;
        }

        //拦截请求进行转发附加cookie
        HttpServletRequest request = attributes.getRequest();
        // The cookie is copied as is, before the custom interceptors run, so they already see it
        // on the template.
        requestTemplate.header(COOKIE_NAME, request.getHeader(COOKIE_NAME));

        if(!CollectionUtils.isEmpty(nebulaRequestInterceptors)){
            for(NebulaRequestInterceptor interceptor: nebulaRequestInterceptors){
                interceptor.apply(requestTemplate);
            }
        }
    }
}
