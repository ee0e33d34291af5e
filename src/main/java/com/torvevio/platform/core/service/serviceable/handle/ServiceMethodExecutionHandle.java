/*
 * Runs the intercepted service method as the request-side step of an invoke chain. It reads the
 * AOP join point stored under "_server_aop_point_" and proceeds with the call's variables as
 * arguments. It stores the return value as the context result and then passes control on with
 * CONTINUE. The join point must already be in the invoke params when this handle runs.
 */
package com.torvevio.platform.core.service.serviceable.handle;

import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;

import org.apache.commons.lang3.Validate;
import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.stereotype.Component;

/**
 * 服务源调用链中最后一个请求处理：执行被@NebulaServiceMethod注解的原方法（连接点保存在调用参数
 * "_server_aop_point_"中，方法入参为调用参数中的variables），并将原方法的返回值作为调用结果
 */
@Component("ServiceMethodExecutionHandle")
public class ServiceMethodExecutionHandle implements InvokeRequestHandle {

  @Override
  public void doHandle(InvokeProxyContext invokeProxyContext, HandleChain chain) throws InvokeProxyException {
    InvokeParams params = invokeProxyContext.getParams();
    // Any other kind of object stored under this key makes the cast throw ClassCastException.
    ProceedingJoinPoint point = (ProceedingJoinPoint) params.getInvokeParam("_server_aop_point_");
    Validate.notNull(point, "未发现需要执行的服务源方法，请检查!!");
    Object[] args = params.getVariables();
    try {
      // Null or empty variables mean the method runs with the arguments the join point captured;
      // otherwise the variables replace them, so their count and types must fit the method
      // signature.
      Object result = args == null || args.length == 0 ? point.proceed() : point.proceed(args);
      invokeProxyContext.setResult(result);
    } catch (RuntimeException | Error e) {
      throw e;
    } catch (Throwable e) {
      // Only checked throwables are wrapped, together with the context.
      throw new InvokeProxyException(invokeProxyContext, e);
    }
    // Reached only when the method returned normally; a thrown exception skips the rest of the
    // chain.
    chain.doHandle(invokeProxyContext, HandleChain.ChainLogic.CONTINUE);
  }
}
