/*
 * Two span kinds: service provider or service consumer.
 */
package com.torvevio.platform.solar.starter.common.enums;

public enum SpanKindEnum {
    /**
     * 作为服务提供者
     */
    SERVER,
    /**
     * 作为服务消费者
     */
    CLIENT
}
