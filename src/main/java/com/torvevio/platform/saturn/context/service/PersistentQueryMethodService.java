package com.torvevio.platform.saturn.context.service;

/**
 * 静态模型中自定义查询方法信息的服务。自定义查询方法随持久化类（PersistentClass.getQueryMethods）一同提供
 */
public interface PersistentQueryMethodService {

}
