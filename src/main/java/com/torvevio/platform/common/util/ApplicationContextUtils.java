/*
 * Keeps the Spring context in a static field once Spring creates this component and calls
 * setApplicationContext, so static code elsewhere can reach beans and environment properties.
 */
package com.torvevio.platform.common.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有Spring应用上下文，供非Spring管理的对象静态获取
 */
@Component
public class ApplicationContextUtils implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        setContext(context);
    }

    private static void setContext(ApplicationContext context) {
        applicationContext = context;
    }

    /**
     * Returns null until this component has been initialised; callers running earlier must handle
     * that.
     */
    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * 当前工程名称，即spring.application.name；上下文尚未就绪时返回null
     *
     * @return 工程名称
     */
    public static String getProjectName() {
        if (applicationContext == null) {
            return null;
        }
        return applicationContext.getEnvironment().getProperty("spring.application.name");
    }
}
