/*
 * Answers lookups of persistent-class descriptions by class name from a Saturn context that is
 * built on the first lookup and then cached. The context comes from a scan-only Saturn engine run
 * over the configured root packages with two scanners: SimpleClassScanner, and a lambda that calls
 * scanEntities. scanEntities turns JPA metamodel entities into PersistentClass descriptions with
 * properties and relations. Building is synchronized, and the field is assigned only after a
 * successful run, so a failed scan throws and the next lookup tries again.
 */
package com.torvevio.platform.core.service.internal;

import com.torvevio.platform.core.service.NebulaStaticPersistentService;
import com.torvevio.platform.saturn.context.SaturnContext;
import com.torvevio.platform.saturn.context.service.simple.SimplePersistentServiceFactory;
import com.torvevio.platform.saturn.engine.SaturnEngine;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentRelation;
import com.torvevio.platform.saturn.scan.SimpleClassScanner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManagerFactory;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SingularAttribute;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 静态模型来自saturn对平台各个根包的扫描：使用了SaturnEntity注解的类，以及JPA元模型中的各个实体（含关联）
 */
@Service("NebulaStaticPersistentServiceImpl")
public class NebulaStaticPersistentServiceImpl implements NebulaStaticPersistentService {

  @Autowired
  private EntityManagerFactory entityManagerFactory;

  /**
   * Bound from a property with a one-package default. Each entry is a root package, used both by
   * the Saturn engine and by the prefix filter in scanEntities.
   */
  @Value("${kuiper.scanPackages:com.torvevio.platform}")
  private String[] scanPackages;

  private SaturnContext saturnContext;

  @Override
  public PersistentClass findByPersistentClass(String persistentClassName) {
    // A blank name returns null without building the context, so an empty lookup never triggers
    // the scan.
    if (StringUtils.isBlank(persistentClassName)) {
      return null;
    }
    return this.getSaturnContext().getPersistentClassService().queryByClassName(persistentClassName);
  }

  /**
   * 首次使用时进行saturn的扫描（只扫描，不生成代码）
   */
  private synchronized SaturnContext getSaturnContext() {
    if (this.saturnContext != null) {
      return this.saturnContext;
    }
    // The second scanner ignores its context argument and contributes the JPA entities from
    // scanEntities. The persistent-service factory is given a fresh ConcurrentHashMap.
    SaturnEngine saturnEngine = new SaturnEngine.Builder().onlyScan(true).setRootScanPackages(this.scanPackages)
        .addClassScanners(new SimpleClassScanner()).addClassScanners(context -> this.scanEntities())
        .setPersistentServiceFactory(new SimplePersistentServiceFactory(new ConcurrentHashMap<>())).build();
    saturnEngine.eve();
    // Failures are reported through the context's exception flag, so the flag is checked before
    // caching. On failure the field stays null and the next call scans again.
    if (saturnEngine.getSaturnContext().getException()) {
      throw new IllegalArgumentException(saturnEngine.getSaturnContext().getErrorMgs());
    }
    this.saturnContext = saturnEngine.getSaturnContext();
    return this.saturnContext;
  }

  /**
   * JPA元模型中位于根包下、且没有使用SaturnEntity注解的实体（后者由SimpleClassScanner负责）
   */
  private List<PersistentClass> scanEntities() {
    List<PersistentClass> persistentClasses = new ArrayList<>();
    for (EntityType<?> entityType : this.entityManagerFactory.getMetamodel().getEntities()) {
      Class<?> javaType = entityType.getJavaType();
      // The prefix check appends a dot, so root com.torvevio.platform matches
      // com.torvevio.platform.x.Foo but not com.torvevio.platformx.Foo.
      if (javaType == null || javaType.isAnnotationPresent(SaturnEntity.class)
          || Arrays.stream(this.scanPackages).noneMatch(p -> javaType.getName().startsWith(p.trim() + "."))) {
        continue;
      }
      PersistentClass persistentClass = new PersistentClass();
      persistentClass.setClassName(javaType.getName());
      persistentClass.setSimpleClassName(javaType.getSimpleName());
      persistentClass.setPkage(javaType.getPackage() == null ? null : javaType.getPackage().getName());
      persistentClass.setRepositoryEntity(true);
      List<PersistentProperty> properties = new ArrayList<>();
      List<PersistentRelation> relations = new ArrayList<>();
      // One counter numbers properties and relations together, in the metamodel's iteration order,
      // and a relation dropped by relation() uses no number. For example, id, name, orders
      // (one-to-many) and tags (element collection) get 0, 1, 2 and nothing.
      int index = 0;
      for (Attribute<?, ?> attribute : entityType.getAttributes()) {
        if (attribute.isCollection() || attribute.isAssociation()) {
          PersistentRelation relation = this.relation(javaType, attribute);
          if (relation != null) {
            relation.setIndex(index++);
            relations.add(relation);
          }
          continue;
        }
        PersistentProperty property = new PersistentProperty();
        property.setPropertyName(attribute.getName());
        property.setPropertyClass(attribute.getJavaType().getName());
        property.setIndex(index++);
        if (attribute instanceof SingularAttribute) {
          property.setPrimaryKey(((SingularAttribute<?, ?>) attribute).isId());
        }
        properties.add(property);
      }
      persistentClass.setProperties(properties);
      persistentClass.setRelations(relations);
      persistentClasses.add(persistentClass);
    }
    return persistentClasses;
  }

  /**
   * 按JPA的关联类型描述一个关联属性；元素集合等不是实体关联的属性返回null
   */
  private PersistentRelation relation(Class<?> javaType, Attribute<?, ?> attribute) {
    PersistentRelation relation = new PersistentRelation();
    // The JPA metamodel has no mappedBy accessor, so it is read from the field's annotation. No
    // field in the hierarchy, or no annotation on it, gives null, while an annotation without
    // mappedBy gives its default empty string.
    Field field = this.findField(javaType, attribute.getName());
    switch (attribute.getPersistentAttributeType()) {
      case MANY_TO_ONE:
        relation.setRelationType(PersistentRelation.RelationType.ManyToOne);
        // Many-to-one and many-to-many are flagged as neither insertable nor updatable.
        // One-to-many and one-to-one leave those flags at the PersistentRelation defaults.
        relation.setCanInsert(false);
        relation.setCanUpdate(false);
        break;
      case MANY_TO_MANY:
        relation.setRelationType(PersistentRelation.RelationType.ManyToMany);
        relation.setCanInsert(false);
        relation.setCanUpdate(false);
        relation.setMappedBy(field == null || field.getAnnotation(ManyToMany.class) == null ? null : field.getAnnotation(ManyToMany.class).mappedBy());
        break;
      case ONE_TO_MANY:
        relation.setRelationType(PersistentRelation.RelationType.OneToMany);
        relation.setMappedBy(field == null || field.getAnnotation(OneToMany.class) == null ? null : field.getAnnotation(OneToMany.class).mappedBy());
        break;
      case ONE_TO_ONE:
        relation.setRelationType(PersistentRelation.RelationType.OneToOne);
        relation.setMappedBy(field == null || field.getAnnotation(OneToOne.class) == null ? null : field.getAnnotation(OneToOne.class).mappedBy());
        break;
      default:
        return null;
    }
    // Plural attributes record their element type, so a Set<Order> property records Order rather
    // than Set.
    Class<?> targetClass = attribute instanceof PluralAttribute ? ((PluralAttribute<?, ?, ?>) attribute).getElementType().getJavaType() : attribute.getJavaType();
    relation.setPersistentClassName(javaType.getName());
    relation.setPropertyName(attribute.getName());
    relation.setPropertyClass(targetClass.getName());
    relation.setPropertyDesc(attribute.getName());
    return relation;
  }

  /**
   * Walks from the entity class up its superclass chain so that inherited fields are found.
   * Returns null when no class in the chain declares the name.
   */
  private Field findField(Class<?> javaType, String fieldName) {
    for (Class<?> current = javaType; current != null; current = current.getSuperclass()) {
      try {
        return current.getDeclaredField(fieldName);
      } catch (NoSuchFieldException e) {
        // 继续在父类中查找
      }
    }
    return null;
  }
}
