/*
 * Picks one IPv4 address of this host by scanning the network interfaces that are up.
 */
package com.torvevio.platform.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 本机IP工具
 */
public class IpUtils {

    private IpUtils() {
        throw new IllegalStateException("静态工具类不支持实例化");
    }

    /**
     * 获得本机的内网IPv4地址：优先取内网网段（10/172.16/192.168）的地址，其次取其他非回环地址，都没有时取回环地址；
     * 无法读取网卡信息时返回null
     *
     * @return 内网IP
     */
    public static String findInternalIp() {
        String other = null;
        String loopback = null;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!(address instanceof Inet4Address)) {
                        continue;
                    }
                    // The first site-local address in enumeration order returns at once; with
                    // several private interfaces, which one wins depends on the order the platform
                    // lists them.
                    if (address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                    if (address.isLoopbackAddress()) {
                        // Only the first loopback and the first other address are kept; IPv6
                        // addresses and down interfaces never count, so a host with none left
                        // returns null.
                        loopback = loopback == null ? address.getHostAddress() : loopback;
                    } else if (other == null) {
                        other = address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            return null;
        }
        return other != null ? other : loopback;
    }
}
