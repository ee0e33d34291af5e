package com.torvevio.platform.core.service.internal;

import com.torvevio.platform.core.service.NebulaStaticPersistentService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.SingularAttribute;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 从JPA元模型读取实体的模型描述
 */
@Service("NebulaStaticPersistentServiceImpl")
public class NebulaStaticPersistentServiceImpl implements NebulaStaticPersistentService {

  @Autowired
  private EntityManagerFactory entityManagerFactory;

  @Override
  public PersistentClass findByPersistentClass(String persistentClassName) {
    if (StringUtils.isBlank(persistentClassName)) {
      return null;
    }
    for (EntityType<?> entityType : this.entityManagerFactory.getMetamodel().getEntities()) {
      Class<?> javaType = entityType.getJavaType();
      if (javaType == null || !persistentClassName.equals(javaType.getName())) {
        continue;
      }
      PersistentClass persistentClass = new PersistentClass();
      persistentClass.setClassName(javaType.getName());
      persistentClass.setSimpleClassName(javaType.getSimpleName());
      persistentClass.setPkage(javaType.getPackage() == null ? null : javaType.getPackage().getName());
      persistentClass.setRepositoryEntity(true);
      List<PersistentProperty> properties = new ArrayList<>();
      int index = 0;
      for (Attribute<?, ?> attribute : entityType.getAttributes()) {
        if (attribute.isCollection() || attribute.isAssociation()) {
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
      return persistentClass;
    }
    return null;
  }
}
