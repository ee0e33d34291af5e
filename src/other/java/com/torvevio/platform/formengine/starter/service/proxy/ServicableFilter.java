package com.torvevio.platform.formengine.starter.service.proxy;

/**
 * 本过滤器是所有的过滤器的顶级接口
 *
 */
public interface ServicableFilter {

    /**
     * 获取当前过滤器的过滤器序号
     *
     * @return 返回序号
     */
    int getSortIndex();

}
