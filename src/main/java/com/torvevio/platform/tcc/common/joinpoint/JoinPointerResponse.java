/*
 * NetworkResponse subclass that adds the Netty channel the response must be written to. The field
 * is transient, so Java serialization leaves it out, and the consumer reads it to choose the
 * destination.
 */
package com.torvevio.platform.tcc.common.joinpoint;

import com.torvevio.platform.tcc.common.dto.NetworkResponse;

import io.netty.channel.Channel;

/**
 * tcc框架底层联结点【切面点】的回调响应信息的描述封装。<br/>
 * 其内部主要包含：
 * <ul>
 * <li>1. 服务器端发送给客户端的响应结果的数据描述；</li>
 * <li>2. 服务器端的通信连接通道对象；</li>
 * </ul>
 */
public class JoinPointerResponse extends NetworkResponse {

    /**
     * 响应数据所需要被传递的通道
     */
    private transient Channel networkChannel;

    /**
     * Leaves every field unset, for callers that fill the object through setters.
     */
    public JoinPointerResponse() {

    }

    /**
     * 构造函数
     * @param networkResponse 响应体内容
     * @param networkChannel 通道
     */
    public JoinPointerResponse(NetworkResponse networkResponse, Channel networkChannel) {
        // Copies the given response into this instance field by field through getters and setters.
        // A null networkResponse throws NullPointerException at the first getter, after the
        // channel has already been stored.
        this.networkChannel = networkChannel;

        this.setErrorMsg(networkResponse.getErrorMsg());
        this.setNetworkChannel(networkChannel);
        this.setRequestId(networkResponse.getRequestId());
        this.setRequestTime(networkResponse.getRequestTime());
        this.setRequestUri(networkResponse.getRequestUri());
        this.setResponseCode(networkResponse.getResponseCode());
        this.setResponseData(networkResponse.getResponseData());
        this.setResponseId(networkResponse.getResponseId());
        this.setResponseTime(networkResponse.getResponseTime());
        this.setResponseUri(networkResponse.getResponseUri());
        this.setSuccess(networkResponse.getSuccess());
    }

    /**
     * 获取networkChannel的getter方法
     * @return
     */
    public Channel getNetworkChannel() {
        return networkChannel;
    }

    /**
     * 设置networkChannel的setter方法
     * @param networkChannel
     */
    public void setNetworkChannel(Channel networkChannel) {
        this.networkChannel = networkChannel;
    }

}
