package com.torvevio.platform.core.service.invoke;

/**
 * Keeps the exception a handle throws on the context, and throws it again once the chain is done
 * with it.
 */
public abstract class AbstractHandleChain implements HandleChain {

  /**
   * Records the exception and its message on the context.
   */
  protected void buildException(InvokeProxyContext context, Throwable e) {
    Throwable cause = e;
    if (e instanceof InvokeProxyException && e.getCause() != null) {
      cause = e.getCause();
    }
    context.setThrowable(cause);
    String errMsg = cause.getMessage();
    context.setErrMsg(errMsg == null ? cause.getClass().getName() : errMsg);
  }

  /**
   * Throws the exception the context holds, if any.
   */
  protected void rethrowException(InvokeProxyContext context) throws InvokeProxyException {
    if (!context.isException()) {
      return;
    }
    Throwable throwable = context.getThrowable();
    if (throwable instanceof InvokeProxyException) {
      throw (InvokeProxyException) throwable;
    }
    throw new InvokeProxyException(context, throwable);
  }
}
