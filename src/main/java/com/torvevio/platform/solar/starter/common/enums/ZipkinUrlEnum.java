/*
 * Three Zipkin v2 API paths (traces, dependencies, a single trace), each paired with a readable
 * description and exposed through getters.
 */
package com.torvevio.platform.solar.starter.common.enums;

public enum ZipkinUrlEnum {
    /**
     * 获取链路信息地址
     */
    SERVICE_ENTITY_URL("/zipkin/api/v2/traces","获取服务调用链路地址"),
    /**
     * 获取链路关系
     */
    SERVICE_ENTITY_RELATION_URL("/zipkin/api/v2/dependencies","获取服务之间调用关系地址"),
    /**
     * 获取链路详情
     */
    SERVICE_ENTITY_DETAIL_URL("/zipkin/api/v2/trace","获取服务调用链路详情");

    /**
     * Each constant passes its path and description here, and they are stored as given.
     */
    ZipkinUrlEnum(String url, String memo) {
        this.url = url;
        this.memo = memo;
    }

    String url;
    String memo;

    public String getUrl() {
        return url;
    }

    public String getMemo() {
        return memo;
    }
}
