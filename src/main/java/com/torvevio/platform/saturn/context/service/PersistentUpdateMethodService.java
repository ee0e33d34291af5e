package com.torvevio.platform.saturn.context.service;

/**
 * 静态模型中自定义更新方法信息的服务。自定义更新方法随持久化类（PersistentClass.getUpdateMethods）一同提供
 */
public interface PersistentUpdateMethodService {

}
