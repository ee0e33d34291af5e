/*
 * Intercepts method calls and either runs them unchanged or passes them to NebulaLoggerHandle for
 * business operation logging. A call is logged only when three conditions hold: the template
 * service is present, the method name contains neither "export" nor "import", and a template found
 * by the fully qualified class-and-method name has state 1. Every other call goes through
 * ignoreProcess, which proceeds directly. ignoreProcess lets checked throwables reach the caller
 * unwrapped.
 */
package com.torvevio.platform.core.service.log.aspect;

import com.torvevio.platform.core.entity.log.LoggerTemplateEntity;
import com.torvevio.platform.core.service.LoggerTemplateEntityService;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class AnnotationLoggerAroundAdvice implements MethodInterceptor {
	private final static Logger LOGGER = LoggerFactory.getLogger(AnnotationLoggerAroundAdvice.class);

	/**
	 * Both dependencies are injected lazily, as proxies that are resolved on first use.
	 */
	@Autowired
	@Lazy
	private LoggerTemplateEntityService loggerTemplateService;

	@Autowired
	@Lazy
	private NebulaLoggerHandle nebulaLoggerHandle;

	@Override
	public Object invoke(MethodInvocation methodInvocation) {
		// If the service was never injected, the call runs with no logging.
		if (loggerTemplateService == null) {
			return this.ignoreProcess(methodInvocation);
		}
		Method targetMethod = methodInvocation.getMethod();
		String methodName = targetMethod.getName();
		Class<?> declaringClass = targetMethod.getDeclaringClass();
		String className = declaringClass.getName();
		// This is the lookup key, for example com.example.OrderService.save. It uses the declaring
		// class, so an inherited method is keyed by the class that declares it.
		String fullMethodName = StringUtils.join(className, ".", methodName);
		//特殊处理import和export方法，这两类方法不进行日志记录
		if (StringUtils.containsAny(methodName, "export", "import")) {
			return this.ignoreProcess(methodInvocation);
		}

		LoggerTemplateEntity target = loggerTemplateService.findByMethodName(fullMethodName);
		// Only a template whose state is exactly 1 triggers logging. A missing template, a null
		// state or any other value falls through to plain execution.
		if (target != null && new Integer(1).equals(target.getState())) {
			LOGGER.info("业务日志点：" + fullMethodName + "正在进行业务操作日志记录!!");
			// The handler receives the invocation itself, and whatever it returns goes back to the
			// caller.
			return nebulaLoggerHandle.handLogger(target, methodInvocation);
		} else {
			return this.ignoreProcess(methodInvocation);
		}
	}

	/**
	 * 不进行日志记录，直接执行业务方法
	 * 
	 * @param methodInvocation
	 *            原方法调用对象
	 * @return 方法的执行结果
	 */
	private Object ignoreProcess(MethodInvocation methodInvocation) {
		Object obj = null;
		try {
			obj = methodInvocation.proceed();
		} catch (RuntimeException | Error ex) {
			// Unchecked exceptions and errors propagate as they are.
			throw ex;
		} catch (Throwable thr) {
			// Checked throwables are rethrown through Rethrower, so the caller gets the original
			// exception even though invoke declares none.
			Rethrower.rethrow(thr);
		}
		return obj;
	}

	/**
	 * Because generics are erased, the cast to T does nothing at runtime and the original checked
	 * exception is thrown. The compiler only sees RuntimeException.
	 */
	private static class Rethrower {
		public static void rethrow(final Throwable exception) {
			class CheckedExceptionRethrower<T extends Throwable> {
				@SuppressWarnings("unchecked")
				private void rethrow(Throwable exception) throws T {
					throw (T) exception;
				}
			}
			new CheckedExceptionRethrower<RuntimeException>().rethrow(exception);
		}
	}
}
