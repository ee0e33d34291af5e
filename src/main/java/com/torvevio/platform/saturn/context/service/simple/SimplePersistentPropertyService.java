/*
 * Looks up ordinary properties of a persistent class in a class-name map supplied at construction,
 * scanning the class's property list in order.
 */
package com.torvevio.platform.saturn.context.service.simple;

import com.torvevio.platform.saturn.context.service.PersistentPropertyService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于内存映射的一般属性服务
 */
class SimplePersistentPropertyService implements PersistentPropertyService {

  private final Map<String, PersistentClass> persistentClassMapping;

  SimplePersistentPropertyService(Map<String, PersistentClass> persistentClassMapping) {
    this.persistentClassMapping = persistentClassMapping;
  }

  @Override
  public PersistentProperty findPrimaryKey(String className) {
    // A null name is never passed to the map, since some Map implementations throw on null keys;
    // an unknown class or one without properties yields null.
    PersistentClass persistentClass = className == null ? null : persistentClassMapping.get(className);
    if (persistentClass == null || persistentClass.getProperties() == null) {
      return null;
    }
    for (PersistentProperty property : persistentClass.getProperties()) {
      // Boolean.TRUE.equals treats a null flag as false, and the first primary-key property in
      // list order wins.
      if (Boolean.TRUE.equals(property.getPrimaryKey())) {
        return property;
      }
    }
    return null;
  }

  @Override
  public PersistentProperty findByPropertyName(String className, String propertyName) {
    PersistentClass persistentClass = className == null ? null : persistentClassMapping.get(className);
    if (persistentClass == null || persistentClass.getProperties() == null) {
      return null;
    }
    for (PersistentProperty property : persistentClass.getProperties()) {
      // StringUtils.equals handles null, so a null propertyName matches a property whose name is
      // null.
      if (StringUtils.equals(property.getPropertyName(), propertyName)) {
        return property;
      }
    }
    return null;
  }
}
