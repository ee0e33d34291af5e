/*
 * Runnable that calls a join point's method reflectively on a target with the given arguments and
 * discards the return value. Unlike JoinPointerRequestTask, it has no channel and queues no
 * response, so failures are only logged. run never reads the networkResponse it holds, which is
 * exposed only through its getter. Fields must be set before run.
 */
package com.torvevio.platform.tcc.common.joinpoint;

import com.torvevio.platform.tcc.common.dto.NetworkResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于JoinPointer的响应任务 <br/>
 * 该对象主要内容包含如下几个方面：
 * <ul>
 * <li>1. 响应体的传递；</li>
 * <li>2. 目标切面点的参数传递；</li>
 * <li>3. 目标切面点服务对象和服务方法的传递；
 * </ul>
 */
public class JoinPointerResponseTask implements Runnable {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(JoinPointerResponseTask.class);

    /**
     * 响应体
     */
    private NetworkResponse networkResponse;

    /**
     * 目标切面点的参数列表
     */
    private List<Object> parameterValues;

    /**
     * 目标切面点的服务对象
     */
    private Object target;

    /**
     * 目标切面点的服务
     */
    private JoinPointer joinPointer;

    @Override
    public void run() {
        // Both target exceptions and failures of the reflective call end in a log entry and a
        // normal return, so the thread running this task never receives them.
        try {
            // 获取目标方法
            Method targetMethod = this.joinPointer.getJoinPointMethod();
            // 执行目标方法
            targetMethod.invoke(target, parameterValues.toArray());
        } catch (InvocationTargetException e) {
            // 获取目标异常
            Throwable targetThrowable = e.getTargetException();
            LOGGER.error(targetThrowable.getMessage(), targetThrowable);
            return;
        } catch (IllegalAccessException | RuntimeException e) {
            // Covers access errors and runtime failures such as a null joinPointer, null
            // parameterValues, or arguments that do not match the method's parameters.
            LOGGER.error(e.getMessage(), e);
            return;
        }
    }

    /**
     * 设置networkResponse
     * @Method: setNetworkResponse
     * @Param: [networkResponse]
     */
    public void setNetworkResponse(NetworkResponse networkResponse) {
        this.networkResponse = networkResponse;
    }

    /**
     * 设置parameterValues
     * @Method: setParameterValues
     * @Param: [parameterValues]
     */
    public void setParameterValues(List<Object> parameterValues) {
        this.parameterValues = parameterValues;
    }

    /**
     * 设置target
     * @Method: setTarget
     * @Param: [target]
     */
    public void setTarget(Object target) {
        this.target = target;
    }

    /**
     * 设置joinPointer
     * @Method: setJoinPointer
     * @Param: [joinPointer]
     */
    public void setJoinPointer(JoinPointer joinPointer) {
        this.joinPointer = joinPointer;
    }

    /**
     * The getters return the fields as set, or null for any setter that was never called.
     */
    public NetworkResponse getNetworkResponse() {
        return networkResponse;
    }

    public List<Object> getParameterValues() {
        return parameterValues;
    }

    public Object getTarget() {
        return target;
    }

    public JoinPointer getJoinPointer() {
        return joinPointer;
    }
}
