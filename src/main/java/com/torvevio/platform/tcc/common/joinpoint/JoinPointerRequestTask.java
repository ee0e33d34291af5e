/*
 * Runnable that calls a join point's method reflectively on a target with the given arguments,
 * then pairs the outcome with the request's channel and appends it to ResponseConsumerQueue, where
 * a consumer thread sends it. All fields must be set through the setters before run, which reads
 * them without null checks. A successful call yields code E0 plus any return value. A failed call
 * yields an E500 response built by ResponseToolkit. Each run queues at most one response.
 */
package com.torvevio.platform.tcc.common.joinpoint;

import com.torvevio.platform.tcc.common.dto.NetworkRequest;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.dto.ResponseCode;

import io.netty.channel.Channel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于JoinPointer的请求任务 <br/>
 * 该对象主要内容包含如下几个方面：
 * <ul>
 * <li>1. 请求体的传递；</li>
 * <li>2. 请求通道的传递；</li>
 * <li>3. 目标切面点的参数传递；</li>
 * <li>4. 目标切面点服务对象和服务方法的传递；
 * </ul>
 */
public class JoinPointerRequestTask implements Runnable {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(JoinPointerRequestTask.class);

    /**
     *  请求体
     */
    private NetworkRequest networkRequest;

    /**
     * 请求通道
     */
    private Channel networkChannel;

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
        // invokeResult用于判断当前切面点的调用结果，具体内容为：
        // 1. 如空，表示本次切面点调用过程中，没有返回值；
        // 2. 如非空，表示本次切面点调用过程中，存在需要返回的数据信息；
        Object invokeResult = null;
        // These three locals are never reassigned, because both catch blocks return early. They
        // fix the success response at true, null and E0.
        boolean success = Boolean.TRUE;
        String errorMsg = null;
        ResponseCode responseCode = ResponseCode.E0;
        // Only the reflective call is guarded. Exceptions thrown by the target arrive wrapped in
        // InvocationTargetException, while a null joinPointer or parameterValues, or arguments of
        // the wrong type, raise a RuntimeException that the second catch takes.
        try {
            // 获取目标方法
            Method targetMethod = joinPointer.getJoinPointMethod();
            // 执行目标方法，获取该方法的执行结果
            invokeResult = targetMethod.invoke(target, parameterValues.toArray());
        } catch (InvocationTargetException e) {
            // 获取目标异常
            Throwable targetThrowable = e.getTargetException();
            // Reports the unwrapped cause, falling back to the wrapper if there is none, so the
            // client sees the target's own message. For example, a target throwing
            // IllegalStateException("x") gives errorMsg "x" with code E500.
            JoinPointerResponse result = ResponseToolkit.buildResponseForException(networkRequest,
                    targetThrowable != null ? targetThrowable : e, ResponseCode.E500, this.networkChannel);
            // 向队列中追加响应结果数据
            ResponseConsumerQueue.append(result);
            LOGGER.error(targetThrowable != null ? targetThrowable.getMessage() : e.getMessage(),
                    targetThrowable != null ? targetThrowable : e);
            // Returning here keeps the success response below from also being queued.
            return;
        } catch (IllegalAccessException | RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            JoinPointerResponse result = ResponseToolkit.buildResponseForException(networkRequest, e,
                    ResponseCode.E500, this.networkChannel);
            // 向队列中追加响应结果数据
            ResponseConsumerQueue.append(result);
            return;
        }

        // 当本次调用没有发生错误的时候，需要做如下的处理：
        // 准备响应内容
        String responseId = UUID.randomUUID().toString();
        // 获取请求的响应地址
        String responseUri = this.networkRequest.getResponseUri();

        // 构件请求的响应体
        NetworkResponse networkResponse = new NetworkResponse();
        networkResponse.setErrorMsg(errorMsg);
        networkResponse.setSuccess(success);
        networkResponse.setResponseCode(responseCode);
        networkResponse.setResponseId(responseId);
        // invokeResult stays null for void methods or a null return, and responseData is then left
        // unset.
        if (invokeResult != null) {
            networkResponse.setResponseData(invokeResult);
        }
        networkResponse.setResponseId(responseId);
        networkResponse.setResponseUri(responseUri);

        // The request's id, time and uri are copied so the client can match this response to its
        // request. The consumer drops any response whose requestId or requestUri is blank.
        String requestId = this.networkRequest.getRequestId();
        LocalDateTime requestTime = this.networkRequest.getRequestTime();
        String requestUri = this.networkRequest.getRequestUri();
        networkResponse.setRequestId(requestId);
        networkResponse.setRequestTime(requestTime);
        networkResponse.setRequestUri(requestUri);
        // The time is taken after the invocation finishes, so it marks when the result was ready.
        networkResponse.setResponseTime(LocalDateTime.now());

        // 将响应的内容和其发送的通道就行统一的封装【打包】
        JoinPointerResponse joinPointerResponse = new JoinPointerResponse(networkResponse, this.networkChannel);
        // 向队列中追加响应结果数据
        ResponseConsumerQueue.append(joinPointerResponse);

    }

    /**
     * 设置networkRequest
     * @Method: setNetworkRequest
     * @Param: [networkRequest]
     */
    public void setNetworkRequest(NetworkRequest networkRequest) {
        this.networkRequest = networkRequest;
    }

    /**
     * 设置networkChannel
     * @Method: setNetworkChannel
     * @Param: [networkChannel]
     */
    public void setNetworkChannel(Channel networkChannel) {
        this.networkChannel = networkChannel;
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

    public Object getTarget() {
        return target;
    }
}
