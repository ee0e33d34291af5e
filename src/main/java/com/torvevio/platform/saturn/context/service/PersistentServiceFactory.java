/*
 * Declares one creation method for each of the five persistent-model services, so that an engine
 * can fill the matching SaturnContext slots from a single source.
 */
package com.torvevio.platform.saturn.context.service;

/**
 * 静态模型服务层的工厂，引擎在构建时通过它得到各个服务的实例
 */
public interface PersistentServiceFactory {

  PersistentClassService createPersistentClassService();

  PersistentPropertyService createPersistentPropertyService();

  PersistentQueryMethodService createPersistentQueryMethodService();

  PersistentRelationService createPersistentRelationService();

  PersistentUpdateMethodService createPersistentUpdateMethodService();
}
