/*
 * Answers persistent-class questions from a map of class names to class descriptions that is
 * handed in at construction. refreshAllPersistent empties and refills that same map in place, so
 * queries see the new contents straight away. isFormInstancePersistent builds on queryByClassName
 * by scanning the class's properties.
 */
package com.torvevio.platform.saturn.context.service.simple;

import com.torvevio.platform.saturn.context.service.PersistentClassService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于内存映射的持久化类服务
 */
class SimplePersistentClassService implements PersistentClassService {

  private final Map<String, PersistentClass> persistentClassMapping;

  SimplePersistentClassService(Map<String, PersistentClass> persistentClassMapping) {
    this.persistentClassMapping = persistentClassMapping;
  }

  @Override
  public void refreshAllPersistent(Map<String, PersistentClass> persistentClassMapping) {
    // Mutates the injected map rather than replacing the reference, so any other holder of that
    // map instance sees the change; the map must support clear and putAll. A null argument leaves
    // the map empty.
    this.persistentClassMapping.clear();
    if (persistentClassMapping != null) {
      this.persistentClassMapping.putAll(persistentClassMapping);
    }
  }

  @Override
  public PersistentClass queryByClassName(String className) {
    // A blank name returns null before the map is touched.
    if (StringUtils.isBlank(className)) {
      return null;
    }
    return persistentClassMapping.get(className);
  }

  @Override
  public List<PersistentClass> queryAllClasses() {
    // A new list is built on each call, so adding or removing list entries does not alter the map,
    // though the elements are the same objects.
    return new ArrayList<>(persistentClassMapping.values());
  }

  @Override
  public boolean isFormInstancePersistent(String className) {
    PersistentClass persistentClass = this.queryByClassName(className);
    if (persistentClass == null || persistentClass.getProperties() == null) {
      return false;
    }
    for (PersistentProperty property : persistentClass.getProperties()) {
      // The match is exact and case-sensitive, and the first hit returns true.
      if (StringUtils.equals(property.getPropertyName(), "formInstanceId")) {
        return true;
      }
    }
    return false;
  }
}
