package com.torvevio.platform.common.event;

/**
 * 获取当前请求所使用的应用编码
 */
public interface RequestAppCodeEventListener {

    /**
     * 获取当前线程中的应用编码
     *
     * @return 应用编码
     */
    String onRequestAppCode();

    /**
     * 获取默认的应用编码
     *
     * @return 默认应用编码
     */
    String onRequestDefaultAppCode();
}
