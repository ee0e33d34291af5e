/*
 * Handles two events for a client. A network response on a channel arrives through the
 * two-argument update(Channel, ...); an Observable notification about lease expiry arrives through
 * update(Observable, ...). On an E0 response it builds a health record from the client group and
 * the channel's remote address, passes it to tenancyProducer, and then confirms the channel
 * through NetworkContent. On an expiry notice it formats the server expiry time, logs it with the
 * current master's address if one exists, and then calls NetworkContent.notifyConfirmimg.
 * NetworkContent's static state is the only state shared between the two paths.
 */
package com.torvevio.platform.tcc.client.service.internal;

import com.torvevio.platform.tcc.client.network.NetworkContent;
import com.torvevio.platform.tcc.client.service.ClientActivityHealthService;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.dto.ResponseCode;
import com.torvevio.platform.tcc.common.pojo.ClientActivityHealth;
import com.torvevio.platform.tcc.common.tenancy.ClientAdjustInfo;
import com.torvevio.platform.tcc.common.tenancy.TenancyProducer;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 客户端健康服务接口实现类
 */
public class ClientActivityHealthServiceImpl implements ClientActivityHealthService, Observer {
    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientActivityHealthServiceImpl.class);
    /**
     * Receives every health record built from a successful response; it is never replaced after
     * construction.
     */
    private TenancyProducer tenancyProducer;

    private String clientGroup;

    public ClientActivityHealthServiceImpl(TenancyProducer tenancyProducer, String clientGroup) {
        this.tenancyProducer = tenancyProducer;
        this.clientGroup = clientGroup;
        // A null group becomes the empty string, so every record built later carries a non-null
        // service group.
        if (this.clientGroup == null) {
            this.clientGroup = "";
        }
    }

    @Override
    public void update(Channel currentChannel, NetworkResponse response) {
        // Only E0 registers the client. Any other code, E301 included, returns without touching
        // the producer or the channel.
        if (response.getResponseCode() == ResponseCode.E0) {
            //获取当前链接的地址与端口

            InetSocketAddress address = (InetSocketAddress) currentChannel.remoteAddress();
            String ip = address.getHostString();
            // getHostString gives the literal host or hostname without a reverse lookup.
            Integer port = address.getPort();
            // A ClientAdjustInfo serves as the ClientActivityHealth record.
            ClientActivityHealth activityHealth = new ClientAdjustInfo();
            activityHealth.setServiceGroup(clientGroup);
            activityHealth.setIp(ip);
            activityHealth.setPort(port);

            // The record is appended before the channel is confirmed, so confirmation happens only
            // after the producer has the record.
            tenancyProducer.appendClientTenancy(activityHealth);
            NetworkContent.notifyConfirmed(currentChannel);
            return;
        }
        if (response.getResponseCode() == ResponseCode.E301) {
            return;
        }
    }

    @Override
    public void update(Observable o, Object target) {
        // A notification whose argument is null or of any other type is ignored.
        if (!(target instanceof ClientActivityHealth)) {
            return;
        }
        ClientActivityHealth ctarget = (ClientActivityHealth) target;
        long serverExpiredTime = ctarget.getServerExpiredTime();
        // The expiry is in epoch milliseconds, shown in Asia/Shanghai time. Example: 0 becomes
        // 1970-01-01 08:00.
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(serverExpiredTime), ZoneId.of("Asia/Shanghai"));

        // 构造formatter
        DateTimeFormatterBuilder dateTimeFormatterBuilder = new DateTimeFormatterBuilder();
        // The pattern keeps millisecond precision; for example, 1500 ms after epoch gives
        // "1970-01-01 08:00:01.500".
        DateTimeFormatter dateTimeFormatter = dateTimeFormatterBuilder.appendPattern("yyyy-MM-dd HH:mm:ss.SSS").toFormatter();
        String serverExpiredTimeValue = dateTimeFormatter.format(localDateTime);

        // Null when no master channel is set. The log line then omits the address.
        Channel masterChannel = NetworkContent.getMasterChannel();

        if (masterChannel != null) {
            InetSocketAddress address = (InetSocketAddress) masterChannel.remoteAddress();
            String ip = address.getHostString();
            Integer port = address.getPort();
            LOGGER.info(String.format("-----------服务端[%s:%d]，租约失效，试图进行master节点切换", ip, port, serverExpiredTimeValue));
        } else {
            LOGGER.info(String.format("-----------服务端租约失效，试图进行master节点切换", serverExpiredTimeValue));
        }

        // 唤醒守护线程进行重新选择master节点
        NetworkContent.notifyConfirmimg();
    }
}
