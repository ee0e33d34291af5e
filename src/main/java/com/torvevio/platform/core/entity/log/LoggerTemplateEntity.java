/*
 * Maps one row of engine_logger_template, a named and coded logging template. It holds a target
 * method name with a parameter index and property, an expression, a module, page and type, a
 * compare flag, a state, and two parallel groups of query component, query method and return
 * filter, one prefixed pre and one last. The entity only stores these values: nothing in it
 * evaluates the expression or calls the named components, so their meaning lives in the code that
 * reads the template. It extends the common UuidOpEntity selected by the single-type import.
 */
package com.torvevio.platform.core.entity.log;

import com.torvevio.platform.common.entity.UuidOpEntity;
import com.torvevio.platform.core.entity.*;
import java.util.Date;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "engine_logger_template")
public class LoggerTemplateEntity extends UuidOpEntity {

  @Column(name = "code")
  private String code;

  /**
   * Boolean, so an absent value reads back as null, distinct from false; test it with
   * Boolean.TRUE.equals rather than by unboxing.
   */
  @Column(name = "compare")
  private Boolean compare;

  /**
   * expression is stored as text and never parsed by this class, so a malformed one is only found
   * by the code that evaluates it.
   */
  @Column(name = "expression")
  private String expression;

  @Column(name = "last_query_component")
  private String lastQueryComponent;

  @Column(name = "last_query_method")
  private String lastQueryMethod;

  @Column(name = "last_return_filter")
  private String lastReturnFilter;

  @Column(name = "method_name")
  private String methodName;

  /**
   * No range is checked on methodParamIndex. As an Integer it may be null, and a negative or
   * out-of-range value is stored as given.
   */
  @Column(name = "method_param_index")
  private Integer methodParamIndex;

  @Column(name = "method_param_property")
  private String methodParamProperty;

  @Column(name = "module")
  private String module;

  @Column(name = "module_display_name")
  private String moduleDisplayName;

  @Column(name = "name")
  private String name;

  @Column(name = "page_name")
  private String pageName;

  /**
   * The pre fields mirror the last fields column by column (component, method, return filter);
   * keep the two groups in step when adding or renaming one.
   */
  @Column(name = "pre_query_component")
  private String preQueryComponent;

  @Column(name = "pre_query_method")
  private String preQueryMethod;

  @Column(name = "pre_return_filter")
  private String preReturnFilter;

  /**
   * state is an Integer with no values defined here, and a NULL column reads back as null.
   */
  @Column(name = "state")
  private Integer state;

  @Column(name = "type")
  private String type;

  @Column(name = "project_name")
  private String projectName;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public Boolean getCompare() {
    return compare;
  }

  public void setCompare(Boolean compare) {
    this.compare = compare;
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  public String getLastQueryComponent() {
    return lastQueryComponent;
  }

  public void setLastQueryComponent(String lastQueryComponent) {
    this.lastQueryComponent = lastQueryComponent;
  }

  public String getLastQueryMethod() {
    return lastQueryMethod;
  }

  public void setLastQueryMethod(String lastQueryMethod) {
    this.lastQueryMethod = lastQueryMethod;
  }

  public String getLastReturnFilter() {
    return lastReturnFilter;
  }

  public void setLastReturnFilter(String lastReturnFilter) {
    this.lastReturnFilter = lastReturnFilter;
  }

  public String getMethodName() {
    return methodName;
  }

  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  public Integer getMethodParamIndex() {
    return methodParamIndex;
  }

  public void setMethodParamIndex(Integer methodParamIndex) {
    this.methodParamIndex = methodParamIndex;
  }

  public String getMethodParamProperty() {
    return methodParamProperty;
  }

  public void setMethodParamProperty(String methodParamProperty) {
    this.methodParamProperty = methodParamProperty;
  }

  public String getModule() {
    return module;
  }

  public void setModule(String module) {
    this.module = module;
  }

  public String getModuleDisplayName() {
    return moduleDisplayName;
  }

  public void setModuleDisplayName(String moduleDisplayName) {
    this.moduleDisplayName = moduleDisplayName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPageName() {
    return pageName;
  }

  public void setPageName(String pageName) {
    this.pageName = pageName;
  }

  public String getPreQueryComponent() {
    return preQueryComponent;
  }

  public void setPreQueryComponent(String preQueryComponent) {
    this.preQueryComponent = preQueryComponent;
  }

  public String getPreQueryMethod() {
    return preQueryMethod;
  }

  public void setPreQueryMethod(String preQueryMethod) {
    this.preQueryMethod = preQueryMethod;
  }

  public String getPreReturnFilter() {
    return preReturnFilter;
  }

  public void setPreReturnFilter(String preReturnFilter) {
    this.preReturnFilter = preReturnFilter;
  }

  public Integer getState() {
    return state;
  }

  public void setState(Integer state) {
    this.state = state;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
