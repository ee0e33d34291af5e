/*
 * A plain mutable bean that describes a registered servicable method. Setters only assign, without
 * validation or copying. Lists and arrays are stored and returned by reference, so a caller who
 * changes them changes this object. Fields left unset stay null, and returnCollection stays false.
 */
package com.torvevio.platform.core.service.serviceable.model;

import com.torvevio.platform.core.annotations.NebulaServiceMethod.ScopeType;
import java.util.List;

/**
 * A method registered as a servicable method: its name, the interface and method that serve it,
 * its parameters and the handles its invocation chain runs.
 */
public class ServicableMethodInfo {

  private String description;

  /**
   * Held as a name string rather than a Class, so it is not resolved or checked here.
   */
  private String interfaceName;

  /**
   * The name the method is registered under.
   */
  private String name;

  /**
   * Describes the method's parameters; it may be null when it was never set.
   */
  private List<ServicableMethodProperty> properties;

  /**
   * The request-side handle group is held apart from the request handle types; this class does not
   * relate the two.
   */
  private String requestHandleGroup;

  /**
   * Handle classes are held as raw Class objects, so nothing here checks that they are handle
   * types.
   */
  private Class<?>[] requestHandleTypes;

  private String responseHandleGroup;

  private Class<?>[] responseHandleTypes;

  /**
   * The declared return type; together with returnCollection it says whether a single value or a
   * collection comes back.
   */
  private Class<?> returnClass;

  private String simpleMethodName;

  /**
   * The scope comes from the ScopeType enum of the NebulaServiceMethod annotation.
   */
  private ScopeType usedScope;

  /**
   * This is a primitive, so it is false until it is set.
   */
  private boolean returnCollection;

  private String projectName;

  /**
   * A filter string for returned properties; this class does not parse it.
   */
  private String returnPropertiesFilter;

  /**
   * Held separately from returnPropertiesFilter; this class does not relate the two.
   */
  private String returnPropertiesFilterB;

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public void setInterfaceName(String interfaceName) {
    this.interfaceName = interfaceName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<ServicableMethodProperty> getProperties() {
    return properties;
  }

  public void setProperties(List<ServicableMethodProperty> properties) {
    this.properties = properties;
  }

  public String getRequestHandleGroup() {
    return requestHandleGroup;
  }

  public void setRequestHandleGroup(String requestHandleGroup) {
    this.requestHandleGroup = requestHandleGroup;
  }

  /**
   * Returns the array itself, not a copy, so writing to its elements changes this object.
   */
  public Class<?>[] getRequestHandleTypes() {
    return requestHandleTypes;
  }

  public void setRequestHandleTypes(Class<?>[] requestHandleTypes) {
    this.requestHandleTypes = requestHandleTypes;
  }

  public String getResponseHandleGroup() {
    return responseHandleGroup;
  }

  public void setResponseHandleGroup(String responseHandleGroup) {
    this.responseHandleGroup = responseHandleGroup;
  }

  public Class<?>[] getResponseHandleTypes() {
    return responseHandleTypes;
  }

  public void setResponseHandleTypes(Class<?>[] responseHandleTypes) {
    this.responseHandleTypes = responseHandleTypes;
  }

  public Class<?> getReturnClass() {
    return returnClass;
  }

  public void setReturnClass(Class<?> returnClass) {
    this.returnClass = returnClass;
  }

  public String getSimpleMethodName() {
    return simpleMethodName;
  }

  public void setSimpleMethodName(String simpleMethodName) {
    this.simpleMethodName = simpleMethodName;
  }

  public ScopeType getUsedScope() {
    return usedScope;
  }

  public void setUsedScope(ScopeType usedScope) {
    this.usedScope = usedScope;
  }

  public boolean isReturnCollection() {
    return returnCollection;
  }

  public void setReturnCollection(boolean returnCollection) {
    this.returnCollection = returnCollection;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public String getReturnPropertiesFilter() {
    return returnPropertiesFilter;
  }

  public void setReturnPropertiesFilter(String returnPropertiesFilter) {
    this.returnPropertiesFilter = returnPropertiesFilter;
  }

  public String getReturnPropertiesFilterB() {
    return returnPropertiesFilterB;
  }

  public void setReturnPropertiesFilterB(String returnPropertiesFilterB) {
    this.returnPropertiesFilterB = returnPropertiesFilterB;
  }
}
