/*
 * Holds a Zipkin span's local endpoint, of which only the service name is kept, and prints it
 * through toString.
 */
package com.torvevio.platform.solar.starter.vo.zipkin;

/**
 * zipkin span的本地端点
 */
public class LocalEndpointVo {
    private String serviceName;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String toString() {
        return "LocalEndpointVo{serviceName='" + serviceName + "'}";
    }
}
