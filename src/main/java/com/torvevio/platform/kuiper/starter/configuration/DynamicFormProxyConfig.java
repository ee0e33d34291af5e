/*
 * Defines the Spring beans behind the dynamic form write proxy. getDynamicFormWriteProxy builds an
 * InvokeProxy from the autowired handles: principal, transactional, before-record and save handles
 * go in as request filters, and after-record, details-log, activity and Spring MVC response
 * handles go in as response filters. The two DynamicFormDetailsRecordHandle beans come from the
 * factory methods below and differ only in the setbefore flag, and the qualified fields pick each
 * one by bean name. The proxy bean is prototype-scoped, so each lookup builds a new proxy, while
 * the default-scoped handles inside it are shared by every proxy built.
 */
package com.torvevio.platform.kuiper.starter.configuration;

import com.torvevio.platform.core.service.invoke.InvokeProxy;
import com.torvevio.platform.core.service.invoke.InvokeProxyBuilder;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;
import com.torvevio.platform.core.service.invoke.handle.request.PrincipalHandle;
import com.torvevio.platform.core.service.invoke.handle.request.TransactionalHandle;
import com.torvevio.platform.core.service.serviceable.handle.SpringMVCResponseHandle;
import com.torvevio.platform.kuiper.starter.service.instances.handle.DynamicFormDetailsRecordHandle;
import com.torvevio.platform.kuiper.starter.service.instances.handle.DynamicFormSaveHandle;
import com.torvevio.platform.kuiper.starter.service.instances.handle.DynamicInstanceActivityUpdateHandle;
import com.torvevio.platform.kuiper.starter.service.instances.handle.DynamicInstanceDetailsLogUpdateHandle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * 表单保存代理服务配置
 * 
 * 配置相关的代理处理逻辑，用于处理表单保存事件
 */
@Configuration
public class DynamicFormProxyConfig {
    
    /**
     * Used only for its class loader, which is the single loader given to the proxy builder.
     */
    @Autowired
    private ApplicationContext applicationContext;
    
    @Autowired
    private PrincipalHandle principalHandle;

    @Autowired
    private TransactionalHandle transactionalHandle;

    @Autowired
    private SpringMVCResponseHandle springMVCResponseHandle;

    
    @Autowired
    private DynamicInstanceActivityUpdateHandle dynamicInstanceActivityUpdateHandle;

    @Autowired
    private DynamicInstanceDetailsLogUpdateHandle dynamicInstanceDetailsLogUpdateHandle;

    /**
     * Two beans of this type exist, so the qualifier selects by bean name the instance built with
     * setbefore(true).
     */
    @Autowired
    @Qualifier("BeforeDynamicFormDetailsRecordHandle")
    private DynamicFormDetailsRecordHandle beforeDynamicFormDetailsRecordHandle;

    /**
     * Selects the instance built with setbefore(false), which is wired into the response filters
     * rather than the request filters.
     */
    @Autowired
    @Qualifier("AfterDynamicFormDetailsRecordHandle")
    private DynamicFormDetailsRecordHandle afterDynamicFormDetailsRecordHandle;

    @Autowired
    private DynamicFormSaveHandle dynamicFormSaveHandle;

    @Bean("DynamicFormWriteProxy")
    @Scope("prototype")
    public InvokeProxy getDynamicFormWriteProxy() {
        InvokeProxyBuilder build = new InvokeProxyBuilder();
        build.addClassLoader(this.applicationContext.getClassLoader());
        // The handles are passed as one ordered array, and the before-record handle sits among the
        // request filters while its after counterpart sits among the response filters.
        build.addInvokeRequestFilter(new InvokeRequestHandle[]{
        principalHandle,
        transactionalHandle,
        beforeDynamicFormDetailsRecordHandle,
        dynamicFormSaveHandle});

        build.addInvokeResponseFilter(new InvokeResponseHandle[]{
        afterDynamicFormDetailsRecordHandle,
        dynamicInstanceDetailsLogUpdateHandle,
        dynamicInstanceActivityUpdateHandle,
        springMVCResponseHandle});

        return build.build();
    }

    /**
     * 构建【执行前】动态表单数据节点记录产生处理器
     */
    @Bean("BeforeDynamicFormDetailsRecordHandle")
    public DynamicFormDetailsRecordHandle getBeforeDynamicFormDetailsRecordHandle() {
        DynamicFormDetailsRecordHandle formDetailsRecordHandle = new DynamicFormDetailsRecordHandle();
        // The setbefore(true) flag is the only difference from the bean below, and it marks this
        // as the instance used among the request filters.
        formDetailsRecordHandle.setbefore(true);
        return formDetailsRecordHandle;
    }

    /**
     * 构建【执行后】动态表单数据节点记录产生处理器
     */
    @Bean("AfterDynamicFormDetailsRecordHandle")
    public DynamicFormDetailsRecordHandle getAfterDynamicFormDetailsRecordHandle() {
        DynamicFormDetailsRecordHandle formDetailsRecordHandle = new DynamicFormDetailsRecordHandle();
        // The same class as above, with the flag false, for the response-filter side.
        formDetailsRecordHandle.setbefore(false);
        return formDetailsRecordHandle;
    }
}
