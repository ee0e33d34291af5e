/*
 * Turns one loaded class into a PersistentClass, using both reflection and javassist's view of the
 * class file. analysis records the name, package, domain, entity flag and table. It then walks the
 * class hierarchy from the topmost non-java.* superclass down to the class itself. Each non-static
 * field goes first to analysisGeneralField and, only if that returns null, to
 * analysisRelationField. Missing column names are then filled from JPA Column or JoinColumn
 * annotations, and the BuildQueryMethods and BuildUpdateMethods annotations become the method
 * lists. Subclasses decide what counts as a property or a relation, while this class fixes the
 * order, the indexing and the post-processing.
 */
package com.torvevio.platform.saturn.scan;

import com.torvevio.platform.saturn.engine.annotation.BuildQueryMethods;
import com.torvevio.platform.saturn.engine.annotation.BuildUpdateMethods;
import com.torvevio.platform.saturn.engine.annotation.SaturnDomain;
import com.torvevio.platform.saturn.engine.annotation.SaturnQueryMethod;
import com.torvevio.platform.saturn.engine.annotation.SaturnUpdateMethod;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentQueryMethod;
import com.torvevio.platform.saturn.model.PersistentRelation;
import com.torvevio.platform.saturn.model.PersistentUpdateMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.NotFoundException;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于javassist的静态模型解析过程：依次解析一个类（包括其父类）的每一个属性Field，
 * 由子类决定一个Field作为一般属性还是关联属性进行建模
 */
public abstract class JavassistAnalysis {

  /**
   * 将一个Field解析为一般属性。返回null表示该Field不是一般属性（随后将尝试作为关联属性解析）
   */
  protected abstract PersistentProperty analysisGeneralField(CtField fieldItem, int fieldIndex);

  /**
   * 将一个Field解析为关联属性。返回null表示该Field不参与建模
   *
   * @param reflectClass 声明该Field的类
   */
  protected abstract PersistentRelation analysisRelationField(Class<?> reflectClass, CtField fieldItem, int fieldIndex);

  /**
   * 解析一个类，得到其静态模型描述。父类的属性排在前面，属性的索引从1开始按照声明顺序递增；静态属性不参与建模
   *
   * @param reflectClass 被解析的类
   * @param classPool 用于读取类结构的javassist类池
   */
  public PersistentClass analysis(Class<?> reflectClass, ClassPool classPool) throws NotFoundException {
    String className = reflectClass.getName();
    // classPool.get throws NotFoundException when the pool cannot see the class, and analysis
    // passes that on. SimpleClassScanner inserts a LoaderClassPath for its class loader beforehand
    // so that these lookups resolve.
    CtClass ctClass = classPool.get(className);

    PersistentClass persistentClass = new PersistentClass();
    persistentClass.setClassName(className);
    persistentClass.setSimpleClassName(reflectClass.getSimpleName());
    // getPackage can return null, so the empty string stands in for no package.
    persistentClass.setPkage(reflectClass.getPackage() == null ? "" : reflectClass.getPackage().getName());
    // SaturnDomain has class retention, so it is read from the class file, not by reflection
    String domain = null;
    try {
      SaturnDomain saturnDomain = (SaturnDomain) ctClass.getAnnotation(SaturnDomain.class);
      domain = saturnDomain == null ? null : saturnDomain.value();
    } catch (ClassNotFoundException e) {
      // ClassNotFoundException means javassist could not load the annotation type. The class is
      // then treated as having no domain instead of failing the scan.
      domain = null;
    }
    // A blank value counts as no domain, so the model never holds an empty or whitespace domain.
    persistentClass.setDomain(StringUtils.isBlank(domain) ? null : domain);
    boolean repositoryEntity = reflectClass.isAnnotationPresent(Entity.class);
    persistentClass.setRepositoryEntity(repositoryEntity);
    Table table = reflectClass.getAnnotation(Table.class);
    // Table is ignored unless the class is also an Entity and the name is non-blank, so a Table on
    // a non-entity leaves repositoryTable null.
    if (repositoryEntity && table != null && StringUtils.isNotBlank(table.name())) {
      persistentClass.setRepositoryTable(table.name());
    }

    // the class hierarchy, the topmost class under java.* first
    LinkedList<Class<?>> hierarchy = new LinkedList<>();
    // The walk stops at null or at the first java.* class, so Object adds no fields. Example: User
    // extends BaseEntity extends Object gives the list [BaseEntity, User].
    for (Class<?> current = reflectClass; current != null && !current.getName().startsWith("java."); current = current.getSuperclass()) {
      hierarchy.addFirst(current);
    }
    List<PersistentProperty> properties = new LinkedList<>();
    List<PersistentRelation> relations = new LinkedList<>();
    // One counter runs across the whole hierarchy, so every non-static field gets a distinct
    // index.
    int fieldIndex = 1;
    for (Class<?> currentClass : hierarchy) {
      CtClass currentCtClass = classPool.get(currentClass.getName());
      // getDeclaredFields returns only the class's own fields, so an inherited field is seen once,
      // at its declaring class.
      for (CtField fieldItem : currentCtClass.getDeclaredFields()) {
        // Static fields are skipped before the counter moves, so they use up no index.
        if (Modifier.isStatic(fieldItem.getModifiers())) {
          continue;
        }
        // The index is taken once, so both handlers see the same value even when the general
        // handler declines the field.
        int currentIndex = fieldIndex++;
        PersistentProperty property = this.analysisGeneralField(fieldItem, currentIndex);
        // A non-null property wins, and the field is then never offered as a relation. A subclass
        // must return null from analysisGeneralField for any field it wants modelled as a
        // relation.
        if (property != null) {
          if (StringUtils.isBlank(property.getPropertyDbName())) {
            // Uses currentClass, the declaring class, because getDeclaredField on a subclass would
            // not find an inherited field.
            property.setPropertyDbName(this.findDbName(currentClass, fieldItem.getName()));
          }
          properties.add(property);
          continue;
        }
        PersistentRelation relation = this.analysisRelationField(currentClass, fieldItem, currentIndex);
        // A field that is neither a property nor a relation is dropped, but it has already used up
        // an index, which leaves a gap.
        if (relation != null) {
          // Overrides any value the subclass set, so inherited relations report the analysed
          // class.
          relation.setPersistentClassName(className);
          if (StringUtils.isBlank(relation.getPropertyDbName())) {
            relation.setPropertyDbName(this.findDbName(currentClass, fieldItem.getName()));
          }
          relations.add(relation);
        }
      }
    }
    persistentClass.setProperties(properties);
    persistentClass.setRelations(relations);
    // getAnnotation includes a superclass's annotation only when that annotation type is marked
    // @Inherited.
    persistentClass.setQueryMethods(this.analysisQueryMethods(reflectClass));
    persistentClass.setUpdateMethods(this.analysisUpdateMethods(reflectClass));
    return persistentClass;
  }

  /**
   * 数据库字段名取自Column（或者JoinColumn）注解的name，没有设定时返回null
   */
  private String findDbName(Class<?> reflectClass, String fieldName) {
    Field field = null;
    try {
      // Any lookup failure yields null, the same as having no named annotation.
      field = reflectClass.getDeclaredField(fieldName);
    } catch (NoSuchFieldException | SecurityException e) {
      return null;
    }
    // Column takes precedence over JoinColumn when both carry a name.
    Column column = field.getAnnotation(Column.class);
    if (column != null && StringUtils.isNotBlank(column.name())) {
      return column.name();
    }
    JoinColumn joinColumn = field.getAnnotation(JoinColumn.class);
    if (joinColumn != null && StringUtils.isNotBlank(joinColumn.name())) {
      return joinColumn.name();
    }
    return null;
  }

  /**
   * Returns an empty list, never null, when the class lacks the annotation; analysisUpdateMethods
   * does the same.
   */
  private List<PersistentQueryMethod> analysisQueryMethods(Class<?> reflectClass) {
    List<PersistentQueryMethod> queryMethods = new LinkedList<>();
    BuildQueryMethods buildQueryMethods = reflectClass.getAnnotation(BuildQueryMethods.class);
    if (buildQueryMethods == null) {
      return queryMethods;
    }
    for (SaturnQueryMethod method : buildQueryMethods.methods()) {
      PersistentQueryMethod queryMethod = new PersistentQueryMethod();
      queryMethod.setMethodName(method.methodName());
      queryMethod.setDescription(method.description());
      queryMethod.setParams(method.params());
      // Converts each constant by name and keeps array order, so the index pairing with params
      // survives. A name that has no match in the model's enum throws IllegalArgumentException.
      queryMethod.setQueryTypes(Arrays.stream(method.queryTypes())
          .map(item -> PersistentQueryMethod.QueryType.valueOf(item.name()))
          .toArray(PersistentQueryMethod.QueryType[]::new));
      queryMethods.add(queryMethod);
    }
    return queryMethods;
  }

  private List<PersistentUpdateMethod> analysisUpdateMethods(Class<?> reflectClass) {
    List<PersistentUpdateMethod> updateMethods = new LinkedList<>();
    BuildUpdateMethods buildUpdateMethods = reflectClass.getAnnotation(BuildUpdateMethods.class);
    if (buildUpdateMethods == null) {
      return updateMethods;
    }
    for (SaturnUpdateMethod method : buildUpdateMethods.methods()) {
      PersistentUpdateMethod updateMethod = new PersistentUpdateMethod();
      updateMethod.setMethodName(method.methodName());
      updateMethod.setDescription(method.description());
      updateMethod.setQueryParams(method.queryParams());
      updateMethod.setUpdateParams(method.updateParams());
      updateMethods.add(updateMethod);
    }
    return updateMethods;
  }
}
