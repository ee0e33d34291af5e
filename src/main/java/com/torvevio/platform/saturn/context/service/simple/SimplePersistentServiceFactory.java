/*
 * Builds the engine's persistent services over one map handed in at construction, so the class,
 * property and relation services all work on the same entries. Each create call returns a new
 * service instance. The query-method and update-method services are anonymous implementations with
 * no members of their own, so they behave only as their interfaces' default methods.
 */
package com.torvevio.platform.saturn.context.service.simple;

import com.torvevio.platform.saturn.context.service.PersistentClassService;
import com.torvevio.platform.saturn.context.service.PersistentPropertyService;
import com.torvevio.platform.saturn.context.service.PersistentQueryMethodService;
import com.torvevio.platform.saturn.context.service.PersistentRelationService;
import com.torvevio.platform.saturn.context.service.PersistentServiceFactory;
import com.torvevio.platform.saturn.context.service.PersistentUpdateMethodService;
import com.torvevio.platform.saturn.model.PersistentClass;

import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * 基于内存映射的服务工厂：所有服务共用构造时传入的映射（类完整名称 - 类描述），
 * 引擎扫描完成后通过PersistentClassService.refreshAllPersistent写入该映射。
 * 映射会被引擎线程写入、被其它线程读取，调用者宜传入ConcurrentHashMap
 */
public class SimplePersistentServiceFactory implements PersistentServiceFactory {

  private final Map<String, PersistentClass> persistentClassMapping;

  public SimplePersistentServiceFactory(Map<String, PersistentClass> persistentClassMapping) {
    // Validate.notNull throws NullPointerException here, so no service has to handle a null map
    // later.
    Validate.notNull(persistentClassMapping, "必须传入模型信息的映射集合!!");
    this.persistentClassMapping = persistentClassMapping;
  }

  @Override
  public PersistentClassService createPersistentClassService() {
    // Gets the shared map rather than a copy, so its view stays in step with the other services.
    return new SimplePersistentClassService(persistentClassMapping);
  }

  @Override
  public PersistentPropertyService createPersistentPropertyService() {
    return new SimplePersistentPropertyService(persistentClassMapping);
  }

  @Override
  public PersistentQueryMethodService createPersistentQueryMethodService() {
    // Creates a fresh anonymous instance on each call; it does not use the map.
    return new PersistentQueryMethodService() {};
  }

  @Override
  public PersistentRelationService createPersistentRelationService() {
    // Each call creates a new relation service, but every instance reads the same map.
    return new SimplePersistentRelationService(persistentClassMapping);
  }

  @Override
  public PersistentUpdateMethodService createPersistentUpdateMethodService() {
    return new PersistentUpdateMethodService() {};
  }
}
