/*
 * Collects, at startup, the class names of every bean registered as a FromDetailsImportProcess and
 * hands each one to FromDetailsImportService. Proxy wrappers are peeled off first, so the service
 * receives the underlying class name. doProcess always returns true.
 */
package com.torvevio.platform.kuiper.starter.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.kuiper.starter.service.FromDetailsImportService;
import com.torvevio.platform.kuiper.starter.service.instances.imports.FromDetailsImportProcess;

import org.apache.commons.lang3.StringUtils;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.SpringProxy;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("FormDataDetialsInitProcess")
public class FormDataDetialsInitProcess implements InitProcessService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FormDataDetialsInitProcess.class);

    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private FromDetailsImportService fromDetailsImportService;

    @Override
    public boolean doProcess() {
        return true;
    }

    @Override
    public void init() {
        // Bean names are looked up by type, so each bean is counted once however many names point
        // at it.
        String names[] = applicationContext.getBeanNamesForType(FromDetailsImportProcess.class);
        if (names == null || names.length == 0) {
            return;
        }
        for (String name : names) {
            Object bean = applicationContext.getBean(name);
            // JDK dynamic proxies are unwrapped with AopUtils.getTargetClass. Other beans, such as
            // class-based subclasses that implement SpringProxy, keep their own class and are
            // trimmed by name in recursionFindClass.
            String targetClessName = recursionFindClass(
                    Proxy.isProxyClass(bean.getClass()) ? AopUtils.getTargetClass(bean) : bean.getClass());
            // The name can be null when a SpringProxy class name contains no '$'.
            fromDetailsImportService.putProcessClassNames(targetClessName);
        }
    }

    /**
     * Returns the name of the original class behind a Spring proxy class, or the class name itself otherwise.
     */
    private String recursionFindClass(Class<?> targetCless) {
        ClassLoader classLoader = applicationContext.getClassLoader();
        if (SpringProxy.class.isAssignableFrom(targetCless)) {
            String cglibClassName = targetCless.getName();
            String newClassName = null;
            if (StringUtils.indexOf(cglibClassName, "$$") != -1) {
                // For example, "com.a.Foo$$SpringCGLIB$$0" yields "com.a.Foo".
                newClassName = cglibClassName.split("\\$\\$")[0];
            } else if (StringUtils.indexOf(cglibClassName, "$") != -1) {
                newClassName = cglibClassName.split("\\$")[0];
            }
            if (newClassName == null) {
                return null;
            }
            try {
                // The loaded class is discarded, and a missing class is only logged at debug
                // level, so the trimmed name is still returned.
                classLoader.loadClass(newClassName);
            } catch (ClassNotFoundException e) {
                LOGGER.debug(e.getMessage());
            }
            return newClassName;
        }
        return targetCless.getName();
    }

}
