/*
 * Intercepts public methods annotated with NebulaServiceMethod and runs them through an invoke
 * proxy built from the service definition named in the annotation. A method not yet on the
 * thread's stack is pushed, proxied with the execution handle added, and popped in finally. A
 * method already on the stack proceeds straight to its body. Checked throwables are rethrown
 * without wrapping.
 */
package com.torvevio.platform.core.service.serviceable.aspect;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxy;
import com.torvevio.platform.core.service.invoke.InvokeProxyBuilder;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.serviceable.handle.ServiceMethodExecutionHandle;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;

import java.lang.reflect.Method;

import org.apache.commons.lang3.Validate;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class AnnotationNebulaServiceMethodAspect extends AbstractNebulaServiceMethodExecution {

	/**
	 * 设置解析服务源注解
	 */
	@Pointcut("execution(@com.torvevio.platform.core.annotations.NebulaServiceMethod public * *(..))")
	public void aspectHandle() {
	}

	@SuppressWarnings("finally")
	@Around("aspectHandle()")
	public Object around(ProceedingJoinPoint point) {
		MethodSignature methodSignature = (MethodSignature) point.getSignature();
		Method currentMethod = methodSignature.getMethod();
		Object[] args = point.getArgs();
		Object result = null;
		// When a method that is already running is re-entered, for example A calling itself, the
		// proxy is skipped and the body runs directly.
		if(isExecutionInfoEmpty() == false && hasExecutionInfo(currentMethod)) {
			// 当前方法已在执行中，直接执行原方法
			try {
				return point.proceed(point.getArgs());
			} catch (RuntimeException | Error ex) {
				throw ex;
			} catch (Throwable thr) {
				// The rethrow never returns normally; the return only satisfies the compiler.
				Rethrower.rethrow(thr);
				return null;
			}
		} else {
			try {
				this.pushExecutionInfo(currentMethod);
				
				NebulaServiceMethod nebulaServiceMethod = currentMethod.getAnnotation(NebulaServiceMethod.class);
				String servicableMethodName = nebulaServiceMethod.name();
				ServicableMethodInfo servicableMethodInfo = findByServicableMethodName(servicableMethodName);
				// Throws NullPointerException with the name when no definition exists, and the
				// finally block still pops the pushed method.
				Validate.notNull(servicableMethodInfo, "未发现名为【%s】的服务源，请检查!!", servicableMethodName);
				
				InvokeProxyBuilder invokeProxyBuilder = buildInvokeProxy(servicableMethodInfo);
				// This handle is added on top of the definition's own handles for every annotated
				// call.
				invokeProxyBuilder.addInvokeRequestTypeFilter(ServiceMethodExecutionHandle.class);
				InvokeProxy invokeProxy = invokeProxyBuilder.build();
				InvokeParams invokeParams = new InvokeParams();
				if(args != null && args.length != 0){
					invokeParams.setVariables(args);
				}
				// The join point is passed with the parameters under this fixed key, so handles
				// inside the proxy can read it.
				invokeParams.putInvokeParam("_server_aop_point_", point);
				result = invokeProxy.invoke(invokeParams);
			} catch (RuntimeException | Error ex) {
	            throw ex;
	        } catch (InvokeProxyException ex) {
	        	// The proxied methods don't declare this checked exception, so a proxy would wrap it
	        	// in an UndeclaredThrowableException without its message: the refusal goes out as is.
	        	throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new IllegalArgumentException(ex.getMessage(), ex);
	        } catch (Throwable thr) {
	        	Rethrower.rethrow(thr);
	        } finally {
	        	this.popExecutionInfo();
	        }
		}
		return result;
	}
	
	/**
	 * 不经包装地重新抛出受检异常
	 */
	private static class Rethrower {
        public static void rethrow(Throwable exception) {

            // Erasure makes the cast to T unchecked, and binding T to RuntimeException lets the
            // compiler accept a checked throwable, which is thrown as the same object.
            class CheckedExceptionRethrower<T extends Throwable> {
                private void rethrow(Throwable exception) throws T {
                    throw (T) exception;
                }
            }

            new CheckedExceptionRethrower<RuntimeException>().rethrow(exception);
        }
    }
}
