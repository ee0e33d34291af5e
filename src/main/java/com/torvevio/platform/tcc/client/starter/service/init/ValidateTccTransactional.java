/*
 * Checks at startup that the TCC annotations are placed consistently, and stops startup with an
 * exception on misuse. init first maps every bean definition to the class that carries the
 * annotations. JDK proxies are unwrapped through their target object, Spring proxy subclasses
 * through recursionFindInterface, and the results are deduplicated in a set. Each class is then
 * checked: an interface marked EnableTccTransactional is rejected, a class with a TccTransactional
 * method must carry EnableTccTransactional, and a missing cancel or commit service only logs a
 * warning.
 */
package com.torvevio.platform.tcc.client.starter.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.tcc.client.annotation.EnableTccTransactional;
import com.torvevio.platform.tcc.client.annotation.TccTransactional;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.SpringProxy;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * @comments 启动检查TCC事务声明注解是否合理
 * @fileName: ValidateTccTransactional.java
 */
@Component("ValidateTccTransactional")
public class ValidateTccTransactional implements InitProcessService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidateTccTransactional.class);

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public boolean doProcess() {
        return true;
    }

    @Override
    public void init() {
        final String[] beanDefinitionNames = this.applicationContext.getBeanDefinitionNames();
        final Set<Class<?>> realClasses = new HashSet<>();
        for (String beanDefinitionName : beanDefinitionNames) {
            // Types come from the definitions without creating beans (scoped, lazy or abstract
            // ones included); only an interface-based proxy is fetched to reach its target class.
            Class<?> beanType = this.applicationContext.getType(beanDefinitionName);
            if (beanType == null) {
                continue;
            }
            // Only JDK proxy beans are fetched with getBean to reach their target; every other
            // type goes straight to recursionFindInterface, which may return null.
            realClasses.add(recursionFindInterface(Proxy.isProxyClass(beanType)
                    ? AopProxyUtils.ultimateTargetClass(this.applicationContext.getBean(beanDefinitionName)) : beanType));
        }

        for (Class<?> realClass : realClasses) {
            // The null here comes from recursionFindInterface, when a proxy class name has no '$'
            // or the stripped name cannot be loaded.
            if (realClass == null) {
                continue;
            }
            final Method[] declaredMethods = realClass.getDeclaredMethods();
            // A class with no declared methods skips every check below, including the interface
            // rule.
            if (declaredMethods == null || declaredMethods.length == 0) {
                continue;
            }
            boolean hasTccTransactionalMethod = false;
            final String realClassName = realClass.toString();

            // Only methods declared on this class count; methods inherited from a superclass are
            // not examined.
            for (Method declaredMethod : declaredMethods) {
                if (declaredMethod.isAnnotationPresent(TccTransactional.class)) {
                    hasTccTransactionalMethod = true;
                    break;
                }
            }

            // This runs before the method rule, so an annotated interface fails even when none of
            // its methods carry TccTransactional.
            if (Modifier.isInterface(realClass.getModifiers()) && realClass.isAnnotationPresent(EnableTccTransactional.class)) {
                throw new IllegalArgumentException(String.format("EnableTccTransactional注解不能标注在接口定义上[%s]", realClassName));
            }

            if (hasTccTransactionalMethod) {
                // Validate.isTrue throws IllegalArgumentException, with the class name filled into
                // the message.
                Validate.isTrue(realClass.isAnnotationPresent(EnableTccTransactional.class),
                        "当前类[%s]中至少有一个方法标注了TccTransactional注解，但是其类没有使用EnableTccTransactional注解，请检查!!",
                        realClassName);
                final EnableTccTransactional enableTccTransactional = realClass
                        .getAnnotation(EnableTccTransactional.class);
                // 检查是否存在cancel方法
                Class<?> cancelServiceClass = enableTccTransactional.cancelService();
                // Void.class counts as no service configured; this only warns and does not stop
                // startup.
                if (cancelServiceClass == Void.class) {
                    LOGGER.warn(
                            "当前类{}使用了EnableTccTransactional注解，但并没有设定cancelService，这会导致其下所有方法无法执行定义的cancel method!!",
                            realClassName);
                }

                // 检查是否存在commit方法
                Class<?> commitServiceClass = enableTccTransactional.commitService();
                if (commitServiceClass == Void.class) {
                    LOGGER.warn(
                            "当前类{}使用了EnableTccTransactional注解，但并没有设定commitService，这会导致其下所有方法无法执行定义的commit method!!",
                            realClassName);
                }
            }
        }
    }

    /**
     * <p>
     * 由于Spring会将接口转换成动态代理对象，所以需要得到其动态代理底层类
     * </p>
     *
     * @param targetClass 反射处理的接口
     * @return {@link Class}接口的class
     */
    private Class<?> recursionFindInterface(Class<?> targetClass) {
        // Spring proxy subclasses implement SpringProxy and carry the target name before a '$$'
        // suffix; for example, a.B$$X$$1 splits to a.B. A name with only a single '$' is cut at
        // its first '$'.
        if (SpringProxy.class.isAssignableFrom(targetClass)) {
            final String cglibClassName = targetClass.getName();
            String realClassName = null;
            if (cglibClassName.indexOf("$$") != -1) {
                realClassName = cglibClassName.split("\\$\\$")[0];
            } else if (cglibClassName.indexOf("$") != -1) {
                realClassName = cglibClassName.split("\\$")[0];
            } else {
                // Returning null drops this bean from every later check.
                return null;
            }
            Class<?> realClass = null;
            try {
                // Class.forName uses the loader that defined this class, so a target it cannot see
                // is skipped, with the exception logged only at debug level.
                realClass = Class.forName(realClassName);
            } catch (ClassNotFoundException e) {
                LOGGER.debug(e.getMessage());
            }
            return realClass;
        }
        // Types that are not Spring proxies, interfaces included, are checked unchanged.
        return targetClass;
    }
}
