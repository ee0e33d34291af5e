package com.torvevio.platform.common.service;

/**
 * 基于redis计数器的编号生成服务
 */
public interface CodeGeneratorService {

    /**
     * 生成编号：前缀 + 日期（给定格式时）+ 按最小长度左补0的计数值
     *
     * @param key redis计数器的键
     * @param prefix 编号前缀，可为空
     * @param datePattern 日期格式（如yyyyMMdd），为空时编号中不含日期
     * @param min 计数器的最小值
     * @param length 计数值的最小长度
     * @return 编号
     */
    String generate(String key, String prefix, String datePattern, Long min, Integer length);
}
