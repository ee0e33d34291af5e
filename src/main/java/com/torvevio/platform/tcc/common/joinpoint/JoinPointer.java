package com.torvevio.platform.tcc.common.joinpoint;

import java.lang.reflect.Method;

/**
 * tcc框架底层联结点【切面点】的描述信息。<br/>
 * 其主要持有了如下数据：
 * <ul>
 * <li>1. 持有了localServer端服务相关的资源路径对象数据；</li>
 * <li>2. 持有了localServer端服务相关的资源对象数据；</li>
 * <li>3. 持有了localServer端服务相关的调用方法数据；</li>
 * </ul>
 */
public class JoinPointer {

    /**
     * 本地服务器端被访问服务资源路径
     */
    private String uriPath;

    /**
     * 本地服务器端被访问的服务资源类
     */
    private Class<?> joinPointClass;

    /**
     * 本地服务器端被访问的服务的方法
     */
    private Method joinPointMethod;

    /**
     * 获取uriPath的getter方法
     * 
     * @return uriPath:本地服务器端被访问服务资源路径
     */
    public String getUriPath() {
        // Plain mutable holder with no validation, so any field may be null until it is set.
        return uriPath;
    }

    /**
     * 设置uriPath的setter方法
     * 
     * @param uriPath
     *            :本地服务器端被访问服务资源路径
     */
    public void setUriPath(String uriPath) {
        this.uriPath = uriPath;
    }

    /**
     * 获取joinPointClass的getter方法
     * 
     * @return Class:本地服务器端被访问的服务资源类
     */
    public Class<?> getJoinPointClass() {
        return joinPointClass;
    }

    /**
     * 设置joinPointClass的setter方法
     * 
     * @param joinPointClass
     *            :本地服务器端被访问的服务资源类
     */
    public void setJoinPointClass(Class<?> joinPointClass) {
        this.joinPointClass = joinPointClass;
    }

    /**
     * 获取joinPointMethod的getter方法
     * @return Method:本地服务器端被访问的服务的方法
     */
    public Method getJoinPointMethod() {
        // The request and response tasks invoke this method by reflection on their target. It must
        // accept the task's parameter list in order.
        return joinPointMethod;
    }

    /**
     * 设置joinPointMethod的setter方法
     * @param joinPointMethod：本地服务器端被访问的服务的方法
     */
    public void setJoinPointMethod(Method joinPointMethod) {
        this.joinPointMethod = joinPointMethod;
    }
}
