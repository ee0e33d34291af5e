/*
 * Maps one parameter of a service interface to the engine_solar_service_url_parameter table, as a
 * plain JPA entity with get/set pairs. Each row points to its interface through the non-null
 * service_url_id column, and that field alone links it into the parameters set of
 * ServiceUrlEntity. Name, required flag and type must be set before a row is flushed, while the
 * receiving position and description may stay null.
 */
package com.torvevio.platform.solar.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 接口参数信息
 */
@Entity
@Table(name = "engine_solar_service_url_parameter")
@ApiModel(value = "ServiceUrlParameterEntity", description = "接口参数信息")
@org.hibernate.annotations.Table(appliesTo = "engine_solar_service_url_parameter", comment = "接口参数信息")
public class ServiceUrlParameterEntity extends UuidEntity {

  /**
   * Fixed serial version; changing it breaks reading earlier serialized instances.
   */
  private static final long serialVersionUID = -3343041727475203154L;

  /**
   * 服务接口
   */
  @ApiModelProperty(name = "serviceUrl", value = "服务接口", required = true)
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "service_url_id", nullable = false, columnDefinition = "varchar(255) COMMENT '服务接口ID'")
  @SaturnColumn(description = "服务接口")
  private ServiceUrlEntity serviceUrl;

  /**
   * 接收方式，query｜body等
   */
  @ApiModelProperty(name = "in", value = "接收方式，query｜body")
  @Column(name = "param_in", length = 10, columnDefinition = "varchar(10) COMMENT '接收方式，query｜body'")
  @SaturnColumn(description = "接收方式，query｜body")
  private String in;

  /**
   * 参数名称
   */
  @ApiModelProperty(name = "name", value = "参数名称", required = true)
  @Column(name = "name", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '参数名称'")
  @SaturnColumn(description = "参数名称")
  private String name;

  /**
   * 参数说明
   */
  @ApiModelProperty(name = "description", value = "参数说明")
  @Column(name = "description", length = 1000, columnDefinition = "varchar(1000) COMMENT '参数说明'")
  @SaturnColumn(description = "参数说明")
  private String description;

  /**
   * 是否必填
   */
  @ApiModelProperty(name = "required", value = "是否必填", required = true)
  @Column(name = "required", nullable = false, columnDefinition = "varchar(10) default 0 COMMENT '是否必填'")
  @SaturnColumn(description = "是否必填")
  private Boolean required;

  /**
   * 参数类型，double|integer|boolean|string|object...
   */
  @ApiModelProperty(name = "type", value = "参数类型，double|integer|boolean|string|object...", required = true)
  @Column(name = "type", length = 10, nullable = false, columnDefinition = "varchar(10) COMMENT '参数类型，double|integer|boolean|string|object...'")
  @SaturnColumn(description = "参数类型，double|integer|boolean|string|object...")
  private String type;

  /**
   * Lazily fetched, so reading the interface needs an open persistence session.
   */
  public ServiceUrlEntity getServiceUrl() {
    return serviceUrl;
  }

  /**
   * Setting this is how a parameter joins an interface's parameters set, since that set is the
   * inverse side.
   */
  public void setServiceUrl(ServiceUrlEntity serviceUrl) {
    this.serviceUrl = serviceUrl;
  }

  public String getName() {
    return name;
  }

  /**
   * Name is non-null and limited to 128 characters.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Stored in column param_in, of up to 10 characters, with values such as query or body; the Java
   * name differs from the column name.
   */
  public String getIn() {
    return in;
  }

  public void setIn(String in) {
    this.in = in;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Boolean wrapper, so it can be null in Java although the column is non-null; set it before
   * persisting.
   */
  public Boolean getRequired() {
    return required;
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

  public String getType() {
    return type;
  }

  /**
   * Type is limited to 10 characters, so it fits names like integer or boolean, but longer values
   * do not fit the column.
   */
  public void setType(String type) {
    this.type = type;
  }

}
