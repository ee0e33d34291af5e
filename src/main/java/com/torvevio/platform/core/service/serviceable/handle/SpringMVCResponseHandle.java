/*
 * Final response-side step of an invoke chain. On a failed invocation it turns the failure into a
 * thrown InvokeProxyException. Otherwise it leaves the result untouched and continues the chain.
 */
package com.torvevio.platform.core.service.serviceable.handle;

import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;

import org.springframework.stereotype.Component;

/**
 * 服务源调用链中最后一个响应处理：调用成功时保留调用结果（作为代理的返回值交给Spring MVC层），
 * 调用过程出现异常时将异常抛出给调用者（由控制器构建错误响应）
 */
@Component("springMVCResponseHandle")
public class SpringMVCResponseHandle implements InvokeResponseHandle {

  @Override
  public boolean handleException(InvokeProxyContext context) {
    // Answers true for every context, whatever it holds.
    return true;
  }

  @Override
  public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
    if (context.isException()) {
      Throwable throwable = context.getThrowable();
      // An existing InvokeProxyException is rethrown as it is, so it is not wrapped twice.
      if (throwable instanceof InvokeProxyException) {
        throw (InvokeProxyException) throwable;
      }
      if (throwable != null) {
        throw new InvokeProxyException(context, throwable);
      }
      // The context is marked failed but holds no throwable, so the error message alone describes
      // the failure.
      throw new InvokeProxyException(context, context.getErrMsg());
    }
    // Reached only on success.
    chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
  }
}
