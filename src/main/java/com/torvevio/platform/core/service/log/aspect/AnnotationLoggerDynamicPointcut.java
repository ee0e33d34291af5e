/*
 * Spring AOP pointcut that decides which classes get proxied for business logging. The class
 * filter first rejects a class in any of these cases: it has no package or a blank one, its
 * package name contains a built-in or configured ignore entry, or it is assignable to one of the
 * logging infrastructure types. A remaining class qualifies if it directly carries
 * @RestController, @Controller, @Component or @Service, or if its package contains a configured
 * forced-logging entry. Every method of a matched class is then accepted, and per-method decisions
 * are left to the advice.
 */
package com.torvevio.platform.core.service.log.aspect;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.service.LoggerFiledMappingEntityService;
import com.torvevio.platform.core.service.LoggerInfoEntityService;
import com.torvevio.platform.core.service.LoggerTemplateEntityService;
import com.torvevio.platform.core.service.log.LoggerNotifyService;
import com.torvevio.platform.core.service.log.LoggerValidator;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.ClassFilter;
import org.springframework.aop.support.DynamicMethodMatcherPointcut;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用于决定哪些类需要日志记录功能，哪些类不需要日志记录功能的切点
 * 
 * 本类主要用于针对业务模块的全部方法增加业务日志记录的处理，本类当中，主要用于过滤那些当前工程当中，无需日志记录的相关的
 * 日志点处理方法。
 */
public class AnnotationLoggerDynamicPointcut extends DynamicMethodMatcherPointcut {
	/**
	 * 默认忽略的包列表
	 */
	private static final String[] IGNORE_PACKAGES = new String[] { "com.torvevio.platform.common",
			"com.torvevio.platform.dictionary", "com.torvevio.platform.kuiper", "com.torvevio.platform.titan",
			"com.torvevio.platform.venus", "com.torvevio.platform.core", "com.torvevio.platform.mars", "springfox",
			"org.springframework", "com.github" };

	/**
	 * 默认忽略的接口
	 */
	private static final Class<?>[] IGNORE_INTERFACES = new Class<?>[] { LoggerTemplateEntityService.class,
			NebulaToolkitService.class, LoggerInfoEntityService.class, VenusFileService.class,
			LoggerFiledMappingEntityService.class, ApplicationContext.class, NebulaLoggerHandle.class,
			LoggerNotifyService.class, LoggerValidator.class };

	/**
	 * 配置的忽略的包列表
	 */
	@Value("${nebula.ignorePackages:}")
	private String[] ignorePackages;

	/**
	 * 必须要进行日志记录的包列表
	 */
	@Value("${nebula.forcerLogPackages:}")
	private String[] forcerLogPackages;

	/**
	 * 需要扫描的注解列表
	 */
	private static final Class<? extends Annotation>[] INCLUDE_ANNOTATIONS = new Class[] { RestController.class,
			Controller.class, Component.class, Service.class };

	/**
	 * 针对类的过滤匹配集合。本逻辑中，主要用于对类的一些基础数据做检查，以确定这个类是否需要生成代理类
	 */
	@Override
	public ClassFilter getClassFilter() {
		// A new filter is created on each call. It reads the injected ignorePackages and
		// forcerLogPackages fields at the moment matches runs.
		return new ClassFilter() {
			@Override
			public boolean matches(Class<?> clazz) {

				// 首先以包名为检测的基准，对于那些指定需要忽略的包名的类型，将直接过滤掉
				Package packages = clazz.getPackage();
				// A class with no Package object, or with a blank package name, is never proxied.
				if (packages == null) {
					return false;
				}
				String packageName = packages.getName();
				if (StringUtils.isBlank(packageName)) {
					return false;
				}
				// indexOfAny is a substring search, not a prefix match. A package such as
				// com.acme.springfox.util also contains "springfox" and is excluded.
				if (StringUtils.indexOfAny(packageName, IGNORE_PACKAGES) != -1) {
					// 说明当前还是需要忽略调的包类型之一
					return false;
				}
				// A null or empty configured array matches nothing here.
				if (StringUtils.indexOfAny(packageName, ignorePackages) != -1) {
					// 说明当前还是需要忽略调的包类型之一
					return false;
				}
				// isAssignableFrom also catches subtypes, for example any class implementing
				// LoggerValidator, so the logging machinery is not advised itself.
				for (Class<?> ignoreInterface : IGNORE_INTERFACES) {
					if (ignoreInterface.isAssignableFrom(clazz)) {
						// 说明这个是需要进行忽略的接口
						return false;
					}
				}

				// 接下来，我们再以注解为基准，进行筛选检测，这里我们只针对@RestController，@Controller，@Component,
				// @Service进行过滤检测
				for (Class<? extends Annotation> includeAnnotation : INCLUDE_ANNOTATIONS) {
					// getDeclaredAnnotation sees only annotations placed directly on the class. An
					// annotation inherited from a superclass does not count, and neither does one
					// reached only as a meta-annotation, such as @Repository carrying @Component.
					if (clazz.getDeclaredAnnotation(includeAnnotation) != null) {
						// 说明当前类存在需要扫描的注解之一，在这里可以直接返回
						return true;
					}
				}

				// Forced packages only admit classes that passed the ignore checks above. A forced
				// entry cannot override an ignored package or interface.
				if (StringUtils.indexOfAny(packageName, forcerLogPackages) != -1) {
					// 如果满足强制必须要进行日志记录的包，则也需要记录
					return true;
				}

				return false;
			}

		};
	}

	/**
	 * 这里不针对方法做匹配检测，直接返回true，好叫当前类的所有方法全部进入切面处理流程当中。
	 * 切面处理之后的具体实现过程中，切面类再具体针对单一方法做具体的判断处理
	 */
	@Override
	public boolean matches(Method method, Class<?> clazz, Object... args) {
		// As a dynamic pointcut, this is checked for each invocation. Returning true sends every
		// call of a matched class to the advice.
		return true;
	}
}
