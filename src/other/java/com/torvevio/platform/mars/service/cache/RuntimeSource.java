package com.torvevio.platform.mars.service.cache;

/**
 * 运行时组件数据源中转基类。
 */
public abstract class RuntimeSource {

}
