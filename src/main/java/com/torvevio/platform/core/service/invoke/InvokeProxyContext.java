package com.torvevio.platform.core.service.invoke;

import java.util.HashMap;
import java.util.Map;

/**
 * The state one proxy call carries along its handle chain: the call parameters, the parameters the
 * handles hand each other (chain params), the result, and the exception a handle left behind.
 */
public class InvokeProxyContext {

  /**
   * 调用参数
   */
  private InvokeParams params;

  /**
   * 调用链各节点之间传递的参数
   */
  private Map<String, Object> chainParams = new HashMap<>();

  /**
   * 调用结果
   */
  private Object result;

  /**
   * 调用链中出现的异常
   */
  private Throwable throwable;

  /**
   * 异常信息
   */
  private String errMsg;

  private ClassLoader classLoader;

  public InvokeParams getParams() {
    return params;
  }

  public void setParams(InvokeParams params) {
    this.params = params;
  }

  public Object getChainParam(String key) {
    return this.chainParams.get(key);
  }

  public void setChainParam(String key, Object value) {
    this.chainParams.put(key, value);
  }

  public Map<String, Object> getChainParams() {
    return chainParams;
  }

  public Object getResult() {
    return result;
  }

  public void setResult(Object result) {
    this.result = result;
  }

  public boolean isException() {
    return this.throwable != null;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public void setThrowable(Throwable throwable) {
    this.throwable = throwable;
  }

  public String getErrMsg() {
    return errMsg;
  }

  public void setErrMsg(String errMsg) {
    this.errMsg = errMsg;
  }

  /**
   * The loader handles use to load service classes; the thread's context loader when none was set.
   */
  public ClassLoader getClassLoader() {
    if (this.classLoader == null) {
      return Thread.currentThread().getContextClassLoader();
    }
    return classLoader;
  }

  public void setClassLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }
}
