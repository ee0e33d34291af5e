/*
 * Holds the scanned description of one model class. This covers its full and simple name, its
 * package, an optional domain, whether it is a persistent entity and its table, and four lists:
 * ordinary properties, relations, custom query methods and custom update methods.
 * JavassistAnalysis fills it in, and the relation service reads it through the shared class map.
 * The lists start as empty LinkedLists, and the setters store the list reference they are given,
 * so a caller shares whatever list it passes in or reads out.
 */
package com.torvevio.platform.saturn.model;

import java.util.LinkedList;
import java.util.List;

/**
 * 静态模型中的一个持久化类（或VO类）的描述信息，由扫描器生成
 */
public class PersistentClass {

  /**
   * 类的完整名称
   */
  private String className;

  /**
   * 类的简单名称
   */
  private String simpleClassName;

  /**
   * 类所属的领域（来自SaturnDomain注解），没有领域时为空
   */
  private String domain;

  /**
   * 类所在的包路径
   */
  private String pkage;

  /**
   * 是否是持久化实体（带有javax.persistence.Entity注解）
   */
  private Boolean repositoryEntity = false;

  /**
   * 持久化实体对应的数据表名（来自javax.persistence.Table注解）
   */
  private String repositoryTable;

  /**
   * 一般属性信息，按照属性的索引顺序排列
   */
  private List<PersistentProperty> properties = new LinkedList<>();

  /**
   * 关联属性信息，按照属性的索引顺序排列
   */
  private List<PersistentRelation> relations = new LinkedList<>();

  /**
   * 自定义查询方法
   */
  private List<PersistentQueryMethod> queryMethods = new LinkedList<>();

  /**
   * 自定义更新方法
   */
  private List<PersistentUpdateMethod> updateMethods = new LinkedList<>();

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public String getSimpleClassName() {
    return simpleClassName;
  }

  public void setSimpleClassName(String simpleClassName) {
    this.simpleClassName = simpleClassName;
  }

  /**
   * Null when no domain is set, because the analysis turns a blank domain into null.
   */
  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  /**
   * The analysis sets an empty string, not null, for a class with no package.
   */
  public String getPkage() {
    return pkage;
  }

  public void setPkage(String pkage) {
    this.pkage = pkage;
  }

  /**
   * Defaults to false, but the setter accepts null, so callers that unbox the value must allow for
   * that.
   */
  public Boolean getRepositoryEntity() {
    return repositoryEntity;
  }

  public void setRepositoryEntity(Boolean repositoryEntity) {
    this.repositoryEntity = repositoryEntity;
  }

  /**
   * The analysis sets this only for an entity with a non-blank Table name; otherwise it stays
   * null.
   */
  public String getRepositoryTable() {
    return repositoryTable;
  }

  public void setRepositoryTable(String repositoryTable) {
    this.repositoryTable = repositoryTable;
  }

  public List<PersistentProperty> getProperties() {
    return properties;
  }

  public void setProperties(List<PersistentProperty> properties) {
    this.properties = properties;
  }

  /**
   * The relation service treats a null list as having no relations, so it tolerates a null set
   * here.
   */
  public List<PersistentRelation> getRelations() {
    return relations;
  }

  public void setRelations(List<PersistentRelation> relations) {
    this.relations = relations;
  }

  public List<PersistentQueryMethod> getQueryMethods() {
    return queryMethods;
  }

  public void setQueryMethods(List<PersistentQueryMethod> queryMethods) {
    this.queryMethods = queryMethods;
  }

  public List<PersistentUpdateMethod> getUpdateMethods() {
    return updateMethods;
  }

  public void setUpdateMethods(List<PersistentUpdateMethod> updateMethods) {
    this.updateMethods = updateMethods;
  }
}
