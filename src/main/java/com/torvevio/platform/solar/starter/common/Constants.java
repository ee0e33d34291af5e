/*
 * Shared static values for the solar starter: name suffixes, a default API doc path, query limits,
 * millisecond time spans, an analyzer name, and a check for registry service ids.
 */
package com.torvevio.platform.solar.starter.common;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Spans are in milliseconds: the heartbeat is 15 * 60000L = 900,000, and the lookback multiplies
 * 86,400,000 (still within int range) by 90L to give 7,776,000,000.
 */
public class Constants {
    /**
     * 服务发现组件后缀名称
     */
    public static final String DISCOVER_CLIENT_SUFFIX = "-discover-client";
    /**
     * 服务注册组件后缀名称
     */
    public static final String REGISTRATION_SUFFIX = "-registration";
    /**
     * 默认的swagger生成的文档地址
     */
    public static final String DEFAULT_SWAGGER_API_URL = "/v2/api-docs";

    private Constants() {
        // Throwing here blocks instantiation, even through reflection.
        throw new IllegalStateException("静态类不支持实例化");
    }

    /**
     * 注册中心服务类名缩写
     */
    private static final Set<String> REGISTER_CENTER_SERVICE_NAMES = Sets.newHashSet("consul");

    /**
     * 默认查询服务实体数量
     */
    public static final int SERVER_ENTITY_COUNT = 2000;
    /**
     * 远程服务十五分钟检测一次
     */
    public static final long REMOTE_SERVICE_HEART_SPEED = 15 * 60000L;
    /**
     * 调用关系分析是向前回溯九十天
     */
    public static final long SERVICE_RELATION_LOOKBACK = 60 * 60 * 24 * 1000 * 90L;
    /**
     * 默认单次查询的最大行
     */
    public static final int ES_SEARCH_MAX_ROW = 10000;
    /**
     * 禁用的分词器
     */
    public static final String ANALYZER_WHITESPACE = "whitespace";

    /**
     * 根据服务名称返回是否是注册中心服务类
     *
     * @param serviceId 服务名称
     * @return 是否是注册中心服务类
     */
    public static boolean isRegisterCenterName(String serviceId) {
        // Exact, case-sensitive match against a set holding only "consul"; null gives false.
        return REGISTER_CENTER_SERVICE_NAMES.contains(serviceId);
    }
}
