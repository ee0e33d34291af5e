/*
 * Reports a failed handle-chain call and can keep that call's context; the context field is
 * transient, so serializing the exception drops it.
 */
package com.torvevio.platform.core.service.invoke;

/**
 * Thrown out of a handle chain. It keeps the context of the failed call.
 */
public class InvokeProxyException extends Exception {

  private static final long serialVersionUID = -2386143472961851147L;

  private transient InvokeProxyContext context;

  public InvokeProxyException(String message) {
    super(message);
  }

  public InvokeProxyException(InvokeProxyContext context, Throwable cause) {
    // The message is the cause's message; only without a cause does it fall back to the context's
    // errMsg, and it is null when neither is given.
    super(cause == null ? (context == null ? null : context.getErrMsg()) : cause.getMessage(), cause);
    this.context = context;
  }

  public InvokeProxyException(InvokeProxyContext context, String message) {
    super(message);
    this.context = context;
  }

  /**
   * Null for exceptions built from a message alone.
   */
  public InvokeProxyContext getContext() {
    return context;
  }
}
