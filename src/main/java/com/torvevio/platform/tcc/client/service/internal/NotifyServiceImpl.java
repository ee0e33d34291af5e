/*
 * Sends single notifications from this client to the server over the current master Netty channel.
 * notify takes the channel, copies its remote host and port into the Notify, checks and fills in
 * the remaining fields, and records the Notify in the priority queue handed to the constructor.
 * Only then does it convert the Notify to a NetworkRequest, serialize it as one JSON line and
 * write it. The record in the queue is therefore in place before the request leaves. The array
 * overload always throws, so batch sending is refused on the client.
 */
package com.torvevio.platform.tcc.client.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.client.network.NetworkContent;
import com.torvevio.platform.tcc.common.dto.NetworkRequest;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.AbstractNotify;
import com.torvevio.platform.tcc.common.joinpoint.notify.Notify;
import com.torvevio.platform.tcc.common.network.PriorityNotifyBlockingMapQueue;
import com.torvevio.platform.tcc.common.service.NotifyService;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.time.LocalDateTime;

import org.apache.commons.lang3.Validate;

/**
 * <p>Description:NotifyService接口的实现类</p>
 */
public class NotifyServiceImpl implements NotifyService {

    private PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> notifyMappingQueue;

    public NotifyServiceImpl(PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> notifyMappingQueue) {
        this.notifyMappingQueue = notifyMappingQueue;
    }

    /**
     * 获取（必要时等待）当前的主连接，并且发送网络通知
     */
    @Override
    public void notify(Notify notify, boolean allowGroup) {
        Channel masterCannel = NetworkContent.getMasterChannelUntilWait();

        // The cast assumes a TCP channel whose remote address is an InetSocketAddress;
        // getHostString returns the host name or literal address without a reverse DNS lookup.
        InetSocketAddress address = (InetSocketAddress) masterCannel.remoteAddress();
        String targetIp = address.getHostString();
        Integer targetPort = address.getPort();
        notify.setTargetIp(targetIp);
        notify.setTargetPort(targetPort);

        // Validation runs after ip and port are copied from the channel, so those checks test the
        // channel's address. It also changes the Notify by filling in defaults before it is
        // queued.
        validateNoify(notify);
        notifyMappingQueue.offer(notify);

        sendRequest(masterCannel, notify);
    }

    /**
     * 对统一的即有信息进行验证，确保参数的完整性
     */
    private void validateNoify(Notify notify) {
        Validate.notNull(notify, "既有的通知信息必须传入，请检查!!");
        String ip = notify.getTargetIp();
        // Validate.notBlank throws NullPointerException for null and IllegalArgumentException for
        // empty or whitespace-only text.
        Validate.notBlank(ip, "特定网络通信目标节点（服务端）的ip信息必须传入!!");
        Integer port = notify.getTargetPort();
        Validate.notNull(port, "特定网络通信目标节点（服务端的端口信息必须传入!!");
        String requestId = notify.getRequestId();
        Validate.notBlank(requestId, "通知/请求id信息必须传入!!");
        String serviceGroup = notify.getServiceGroup();
        // A null service group becomes the empty string, so whatever reads the queued Notify sees
        // a non-null value.
        if (serviceGroup == null) {
            serviceGroup = "";
            notify.setServiceGroup(serviceGroup);
        }
        LocalDateTime requestTime = notify.getRequestTime();
        // A missing request time is stamped with the current time, and that time is then sent in
        // the request.
        if (requestTime == null) {
            requestTime = LocalDateTime.now();
            notify.setRequestTime(requestTime);
        }
        String requestUri = notify.getRequestUri();
        Validate.notBlank(requestUri, "向目标节点主动通知/请求的资源路径，必须传入!!");
    }

    /**
     * 发送网络请求到服务端
     */
    private void sendRequest(Channel serverChannel, Notify notify) {
        // Only data, request id, time, request URI and response URI go on the wire; target ip,
        // port and service group stay local.
        NetworkRequest request = new NetworkRequest();
        request.setData(notify.getRequestData());
        request.setRequestId(notify.getRequestId());
        request.setRequestTime(notify.getRequestTime());
        request.setRequestUri(notify.getRequestUri());
        request.setResponseUri(notify.getResponseUri());

        // The trailing line separator ends each request on its own line.
        String jsonValue = JSONObject.toJSONString(request) + System.lineSeparator();
        // The Netty write is asynchronous and its future is not awaited, so notify returns before
        // delivery is known.
        serverChannel.writeAndFlush(jsonValue);
    }

    /**
     * 这是一个客户端的接口，所以不允许发送这种通知
     */
    public void notify(Notify[] notifies, boolean allowGroup) {
        throw new UnsupportedOperationException("客户端不允许对服务器的批量通知操作!!");
    }
}
