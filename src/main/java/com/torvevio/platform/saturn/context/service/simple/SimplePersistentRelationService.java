/*
 * Answers relation lookups against a map from full class name to PersistentClass that it shares
 * with the other services built by the same factory, so each lookup sees the map as it stands at
 * call time. findByPropertyName scans one class's relations in list order for a property name, and
 * findByTargetPropertyName builds on it to find the relation on the other class that points back.
 * Both return null rather than throwing when the class, its relation list or a match is missing.
 */
package com.torvevio.platform.saturn.context.service.simple;

import com.torvevio.platform.saturn.context.service.PersistentRelationService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentRelation;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于内存映射的关联属性服务
 */
class SimplePersistentRelationService implements PersistentRelationService {

  /**
   * Holds the reference passed to the constructor; this class only reads from it.
   */
  private final Map<String, PersistentClass> persistentClassMapping;

  SimplePersistentRelationService(Map<String, PersistentClass> persistentClassMapping) {
    this.persistentClassMapping = persistentClassMapping;
  }

  @Override
  public PersistentRelation findByPropertyName(String className, String propertyName) {
    // Null is checked before get because some maps, such as ConcurrentHashMap, reject a null key.
    PersistentClass persistentClass = className == null ? null : persistentClassMapping.get(className);
    if (persistentClass == null || persistentClass.getRelations() == null) {
      return null;
    }
    for (PersistentRelation relation : persistentClass.getRelations()) {
      // StringUtils.equals treats two nulls as equal, so a null propertyName matches a relation
      // whose name is also null. The first match in list order wins, and any duplicate after it is
      // never returned.
      if (StringUtils.equals(relation.getPropertyName(), propertyName)) {
        return relation;
      }
    }
    return null;
  }

  @Override
  public PersistentRelation findByTargetPropertyName(String className, String propertyName) {
    PersistentRelation relation = this.findByPropertyName(className, propertyName);
    if (relation == null) {
      return null;
    }
    // Uses propertyClass as the key into the same map to reach the other side. Example:
    // Order.items with propertyClass Item reads Item's relations.
    PersistentClass targetClass = persistentClassMapping.get(relation.getPropertyClass());
    if (targetClass == null || targetClass.getRelations() == null) {
      return null;
    }
    // mappedBy names the property of the target class that owns this relation
    String mappedBy = relation.getMappedBy();
    // This pass needs both the name and the back-pointing type to match. If it finds nothing,
    // control falls through to the scan below instead of returning null.
    if (StringUtils.isNotBlank(mappedBy)) {
      for (PersistentRelation targetRelation : targetClass.getRelations()) {
        if (StringUtils.equals(targetRelation.getPropertyName(), mappedBy)
            && StringUtils.equals(targetRelation.getPropertyClass(), className)) {
          return targetRelation;
        }
      }
    }
    // otherwise the first relation of the target class pointing back to className; a relation of
    // a class to itself is not its own back relation
    for (PersistentRelation targetRelation : targetClass.getRelations()) {
      // Example: User.roles pointing to Role with no mappedBy returns the first relation of Role
      // whose propertyClass is User, such as Role.users.
      if (StringUtils.equals(targetRelation.getPropertyClass(), className)
          && targetRelation != relation) {
        return targetRelation;
      }
    }
    return null;
  }
}
