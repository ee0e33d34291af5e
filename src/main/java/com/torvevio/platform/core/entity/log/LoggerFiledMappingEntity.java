/*
 * Maps one row of engine_logger_filed_mapping, which ties a field name within an application to a
 * description, a dictionary code, a language and a mapping type, scoped by project name. It has
 * only plain string columns. Its superclass is the common UuidOpEntity, because the single-type
 * import takes precedence over the same-named class brought in by the core.entity wildcard.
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
@Table(name = "engine_logger_filed_mapping")
public class LoggerFiledMappingEntity extends UuidOpEntity {

  @Column(name = "application_name")
  private String applicationName;

  @Column(name = "dict_code")
  private String dictCode;

  @Column(name = "field_desc")
  private String fieldDesc;

  @Column(name = "field_name")
  private String fieldName;

  @Column(name = "language")
  private String language;

  /**
   * mapping_type and language are free strings: no enum or check here limits their values, so the
   * code that reads these rows must handle unknown ones.
   */
  @Column(name = "mapping_type")
  private String mappingType;

  @Column(name = "project_name")
  private String projectName;

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getDictCode() {
    return dictCode;
  }

  public void setDictCode(String dictCode) {
    this.dictCode = dictCode;
  }

  public String getFieldDesc() {
    return fieldDesc;
  }

  public void setFieldDesc(String fieldDesc) {
    this.fieldDesc = fieldDesc;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getMappingType() {
    return mappingType;
  }

  public void setMappingType(String mappingType) {
    this.mappingType = mappingType;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
