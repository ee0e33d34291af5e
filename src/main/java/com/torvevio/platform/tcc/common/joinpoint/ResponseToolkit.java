/*
 * Non-instantiable helper that turns a failed request and its exception into an unsuccessful
 * JoinPointerResponse. It copies the request's identifying fields, generates a fresh response id
 * and time, and binds the channel the response must return on.
 */
package com.torvevio.platform.tcc.common.joinpoint;

import com.torvevio.platform.tcc.common.dto.NetworkRequest;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.dto.ResponseCode;

import io.netty.channel.Channel;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * ResponseToolkit 是一个工具类，专门用于响应结果的转化工作 <br/>
 * 他的核心工作是将NetworkRequest请求信息体，以及相关的异常信息，转化为NetworkResponse的响应信息
 */
public abstract class ResponseToolkit {
    private ResponseToolkit() {

    }

    /**
     * buildResponseForException方法是{@link ResponseToolkit}的基本构建方法 <br/>
     * 他的核心内容是利用参数：{@link NetworkRequest 请求体}，{@link Throwable 异常信息}，以及{@link ResponseCode 响应编码}
     * 执行异常的返回内容封装 最终产生一个new 的{@link JoinPointerResponse 响应体}
     * 
     * @param request
     * @param e
     * @param responseCode
     *            错误代码，见{@link ResponseCode}
     * @param clientChannel
     *            当前服务对应的通信管道，见{@link Channel}
     * @return {@link JoinPointerResponse 响应体}
     */
    public static JoinPointerResponse buildResponseForException(NetworkRequest request, Throwable e,
            ResponseCode responseCode, Channel clientChannel) {
        // 准备需要发送的响应内容和错误内容
        NetworkResponse response = new NetworkResponse();
        // A null request leaves requestId and requestUri null, which JoinPointerResponseConsumer
        // treats as invalid, so such a response is logged and never sent.
        if (request == null) {
            response.setRequestId(null);
            response.setRequestTime(null);
            response.setRequestUri(null);
        } else {
            response.setRequestId(request.getRequestId());
            response.setRequestTime(request.getRequestTime());
            response.setRequestUri(request.getRequestUri());
        }

        // Each call makes a new random UUID, so two failures of the same request get different
        // response ids.
        String responseId = UUID.randomUUID().toString();
        response.setResponseId(responseId);

        LocalDateTime responseTime = LocalDateTime.now();
        response.setResponseTime(responseTime);

        // 获取请求的响应地址
        response.setResponseUri(request == null || request.getResponseUri() == null ? "" : request.getResponseUri());
        // The exception must be non-null. Its message, which may itself be null, becomes errorMsg.
        response.setErrorMsg(e.getMessage());
        response.setResponseCode(responseCode);
        response.setResponseData(null);
        // success is set to false whatever code is passed in, so even E0 produces a failed
        // response.
        response.setSuccess(Boolean.FALSE);

        return new JoinPointerResponse(response, clientChannel);
    }

}
