/*
 * Builds the invocation pipeline used when static form details are queried. The request chain
 * holds the principal, transaction and static-form-details handles, and the response chain
 * post-processes the details and then updates the details log. Handle classes are registered as
 * type filters and are resolved to Spring beans through the application context whenever the
 * builder applies its bindings.
 */
package com.torvevio.platform.kuiper.starter.configuration;

import com.torvevio.platform.core.service.invoke.InvokeProxyBuilder;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;
import com.torvevio.platform.core.service.invoke.handle.request.PrincipalHandle;
import com.torvevio.platform.core.service.invoke.handle.request.TransactionalHandle;
import com.torvevio.platform.kuiper.starter.service.instances.handle.StaticFormDetailsRequestHandle;
import com.torvevio.platform.kuiper.starter.service.instances.handle.StaticFormDetailsResponseHandle;
import com.torvevio.platform.kuiper.starter.service.instances.handle.StaticInstanceDetailsLogUpdateHandle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * 静态表单编排配置
 */
@Configuration
public class StaticFormProxyConfig {

    /**
     * spring顶级上下文容器
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 静态表单详情查询日志仓库
     *
     * @return InvokeProxyBuilder
     */
    @Bean("staticInstanceDetailsLogHandle")
    @Scope("prototype")
    public InvokeProxyBuilder getWriteServicableProxy() {
        // Because of prototype scope, each injection or lookup of this bean runs this method
        // again, so callers never share one builder's state.
        final InvokeProxyBuilder build = new InvokeProxyBuilder();
        final Class<? extends InvokeRequestHandle>[] invokeRequestHandleClasses = new Class[]{
                PrincipalHandle.class,
                TransactionalHandle.class,
                StaticFormDetailsRequestHandle.class
        };
        // Request handles are handed over in the array's order: principal first, then transaction,
        // then the static form details handle.
        build.addInvokeRequestTypeFilter(invokeRequestHandleClasses);
        final Class<? extends InvokeResponseHandle>[] invokeResponseHandleClasses = new Class[]{
                StaticFormDetailsResponseHandle.class,
                StaticInstanceDetailsLogUpdateHandle.class
        };
        build.addInvokeResponseTypeFilter(invokeResponseHandleClasses);
        // Both bindings defer to getBean by class, so each handle must exist as exactly one Spring
        // bean of that type, or the lookup throws.
        build.setInvokeRequestHandleBinding(requestHandleClass -> applicationContext.getBean(requestHandleClass));
        build.setInvokeResponseHandleBinding(responseHandleClass -> applicationContext.getBean(responseHandleClass));
        return build;
    }
}
