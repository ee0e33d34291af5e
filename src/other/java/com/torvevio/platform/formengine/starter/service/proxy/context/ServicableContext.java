/*
 * Holds the mutable state that the proxy, its filters and its handlers share for one call: error
 * details, class loader, named chain parameters, the current result, the caller principal and
 * input parameters. The proxy writes the error fields when a stage throws and the result when a
 * response filter returns a value; stages read and write the rest through plain accessors.
 */
package com.torvevio.platform.formengine.starter.service.proxy.context;

import com.torvevio.platform.formengine.starter.service.proxy.ServicableFilter;
import com.torvevio.platform.formengine.starter.service.proxy.model.InputParamsModel;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

/**
 * 调用上下文，做为业务链条中的变量通信中心所存在
 *
 */
public class ServicableContext {
    /**
     * 当前调用发生的异常对象
     */
    private Throwable exception;

    /**
     * 是否发生异常
     */
    private boolean isException;

    /**
     * 是否发生业务异常
     */
    private boolean isServicableException;
    /**
     * 错误信息
     */
    private String errMsg;
    /**
     * 错误过滤器
     */
    private ServicableFilter errFilter;
    /**
     * 自定义类加载器
     */
    private ClassLoader classLoader;
    /**
     * 过程参数。这里用无所定义是因为不同的调用会有不同的参数
     */
    private Map<String, Object> chainParams = new HashMap<>();
    /**
     * 调用链当前已产生的返回结果
     */
    private Object result;

    /**
     * 调用者的身份信息
     */
    private Principal principal;

    /**
     * 输入参数
     */
    private InputParamsModel inputParams = new InputParamsModel();

    public Throwable getException() {
        return exception;
    }

    /**
     * setException is overloaded: this one stores the throwable, the boolean one below sets the
     * failure flag, and the proxy calls both.
     */
    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public boolean isException() {
        return isException;
    }

    /**
     * Sets only the flag; eve reads it after each request filter, so setting it there makes eve
     * treat the call as failed and skip the handlers.
     */
    public void setException(boolean exception) {
        isException = exception;
    }

    /**
     * eve sets this only when the thrown error is a ServicableException.
     */
    public boolean isServicableException() {
        return isServicableException;
    }

    public void setServicableException(boolean servicableException) {
        isServicableException = servicableException;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public ServicableFilter getErrFilter() {
        return errFilter;
    }

    public void setErrFilter(ServicableFilter errFilter) {
        this.errFilter = errFilter;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Starts as a new InputParamsModel instance rather than null.
     */
    public InputParamsModel getInputParams() {
        return inputParams;
    }

    public void setInputParams(InputParamsModel inputParams) {
        this.inputParams = inputParams;
    }

    /**
     * There is no setter; stages add entries to the returned map directly, and build already
     * places the method entity here.
     */
    public Map<String, Object> getChainParams() {
        return chainParams;
    }

    /**
     * eve updates this each time a response filter yields a non-null return.
     */
    public void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public void setPrincipal(Principal principal) {
        this.principal = principal;
    }
}
