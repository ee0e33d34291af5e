/*
 * Runs a data permission's interceptor entries against one shared context object. Each entry names
 * either a class, which is instantiated fresh, or a container bean, which is looked up. The
 * resulting DataViewAuthInterceptor's intercept receives that same context, so changes made by one
 * interceptor are visible to the ones after it. Entries run in the Set's iteration order.
 */
package com.torvevio.platform.core.service.dataview.executor;

import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.core.common.enums.ClassTypeEnum;
import com.torvevio.platform.core.entity.dauth.DataAuthInterceptorEntity;
import com.torvevio.platform.core.interceptor.DataViewAuthInterceptor;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

/**
 * 权限拦截器执行器
 *
 */
public class InterceptorExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(InterceptorExecutor.class);

    /**
     * Used when a loaded class or bean does not implement DataViewAuthInterceptor.
     */
    protected static final String ERROR_INTERCEPTOR_IMPLEMENTS = "权限拦截器类必须实现接口：com.torvevio.platform.core.interceptor.DataViewAuthInterceptor";

    /**
     * Passed unchanged to every interceptor; its meaning is left to the caller and the
     * interceptors.
     */
    private Object context;

    private Set<DataAuthInterceptorEntity> authInterceptors;

    public InterceptorExecutor(Object context, Set<DataAuthInterceptorEntity> authInterceptors) {
        this.context = context;
        this.authInterceptors = authInterceptors;
    }

    /**
     * 执行拦截器
     */
    public void execute() {
        // A null or empty set does nothing; a null entry or a blank name is skipped silently,
        // while an entry that cannot be resolved throws and stops the remaining interceptors.
        if (CollectionUtils.isEmpty(authInterceptors)) {
            return;
        }
        for (DataAuthInterceptorEntity authInterceptor : authInterceptors) {
            DataViewAuthInterceptor interceptor = getInterceptor(authInterceptor);
            if (interceptor != null) {
                interceptor.intercept(context);
            }
        }
    }

    /**
     * 获取拦截器
     *
     * @param interceptor
     * @return
     */
    protected DataViewAuthInterceptor getInterceptor(DataAuthInterceptorEntity interceptor) {
        if (interceptor == null) {
            return null;
        }
        String interceptorClass = interceptor.getInterceptor();
        if (StringUtils.isBlank(interceptorClass)) {
            return null;
        }
        Integer classType = interceptor.getClassType();
        // CLASS_PATH loads the fully qualified name, checks the type before creating it, and
        // builds a new instance on each call through the no-arg constructor.
        if (ClassTypeEnum.CLASS_PATH.getType().equals(classType)) {
            try {
                Class<?> clazz = Class.forName(interceptorClass);
                Validate.isTrue(DataViewAuthInterceptor.class.isAssignableFrom(clazz), ERROR_INTERCEPTOR_IMPLEMENTS);
                return (DataViewAuthInterceptor) clazz.newInstance();
            } catch (ClassNotFoundException e) {
                LOGGER.error(e.getMessage(), e);
                throw new IllegalArgumentException(String.format("未找到java类：%s", interceptorClass));
            } catch (IllegalAccessException | InstantiationException e) {
                LOGGER.error(e.getMessage(), e);
                throw new IllegalArgumentException(String.format("实例化类错误：%s", interceptorClass));
            }
        } else if (ClassTypeEnum.BEAN_NAME.getType().equals(classType)) {
            // BEAN_NAME returns the container's bean for that name, not a new object; an unknown
            // name fails Validate with IllegalArgumentException.
            ApplicationContext applicationContext = ApplicationContextUtils.getApplicationContext();
            Validate.isTrue(applicationContext.containsBean(interceptorClass), "ioc容器中未发现bean：%s", interceptorClass);
            Object bean = applicationContext.getBean(interceptorClass);
            Validate.isTrue(DataViewAuthInterceptor.class.isAssignableFrom(bean.getClass()), ERROR_INTERCEPTOR_IMPLEMENTS);
            return (DataViewAuthInterceptor) bean;
        }
        // Reached for any other class type value, including null.
        throw new IllegalArgumentException(String.format("不支持的拦截器类型:%s", classType));
    }
}
