/*
 * Maps one name tag of a service interface to the engine_solar_service_url_tag table, as a plain
 * JPA entity with get/set pairs.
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
 * 接口标签
 */
@Entity
@Table(name = "engine_solar_service_url_tag")
@ApiModel(value = "ServiceUrlTagEntity", description = "接口标签")
@org.hibernate.annotations.Table(appliesTo = "engine_solar_service_url_tag", comment = "接口标签")
public class ServiceUrlTagEntity extends UuidEntity {

  /**
   * Fixed serial version for serialized instances.
   */
  private static final long serialVersionUID = -1811487982876041463L;
  /**
   * 服务接口
   */
  @ApiModelProperty(name = "serviceUrl", value = "服务接口", required = true)
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "service_url_id", nullable = false, columnDefinition = "varchar(255) COMMENT '服务接口'")
  @SaturnColumn(description = "服务接口")
  private ServiceUrlEntity serviceUrl;

  /**
   * 名称
   */
  @ApiModelProperty(name = "name", value = "名称", required = true)
  @Column(name = "name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '名称'")
  @SaturnColumn(description = "名称")
  private String name;

  /**
   * Lazily fetched, so reading it needs an open persistence session.
   */
  public ServiceUrlEntity getServiceUrl() {
    return serviceUrl;
  }

  /**
   * Required: the non-null service_url_id column is written from this field, which is also the
   * only side that links the tag into the interface's tags set.
   */
  public void setServiceUrl(ServiceUrlEntity serviceUrl) {
    this.serviceUrl = serviceUrl;
  }

  public String getName() {
    return name;
  }

  /**
   * Name is non-null and limited to 64 characters.
   */
  public void setName(String name) {
    this.name = name;
  }

}
