/*
 * Maps one HTTP interface of a service to the engine_solar_service_url table and the
 * solar_service_url search index, as a plain JPA entity with get/set pairs and no logic of its
 * own. Each row belongs to exactly one service through the non-null service_id column. Its tags
 * and parameters are linked only from their own side, since both sets are mapped by the serviceUrl
 * field of those entities. Interfaces link to each other as a many-to-many graph of upstream
 * parents and downstream children, stored in engine_solar_service_url_mapping.
 */
package com.torvevio.platform.solar.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.springframework.data.elasticsearch.annotations.Document;

/**
 * 服务接口
 */
@Entity
@Document(indexName="solar_service_url")
@Table(name = "engine_solar_service_url")
@ApiModel(value = "ServiceUrlEntity", description = "服务接口")
@org.hibernate.annotations.Table(appliesTo = "engine_solar_service_url", comment = "服务接口")
public class ServiceUrlEntity extends UuidEntity {

  /**
   * Fixed serial version, so serialized instances keep the same class identity; changing it makes
   * earlier serialized forms unreadable.
   */
  private static final long serialVersionUID = 4984583628057545573L;

  /**
   * 服务
   */
  @ApiModelProperty(name = "service", value = "服务", required = true)
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "service_id", nullable = false, columnDefinition = "varchar(255) COMMENT '服务ID'")
  @SaturnColumn(description = "服务")
  private ServiceEntity service;

  /**
   * 上游接口
   */
  @ApiModelProperty(name = "parents", value = "上游服务接口")
  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(name = "engine_solar_service_url_mapping", joinColumns = @JoinColumn(name = "child_id"), inverseJoinColumns = @JoinColumn(name = "parent_id"))
  @SaturnColumn(description = "上游服务接口")
  private Set<ServiceUrlEntity> parents;

  /**
   * 下游接口
   */
  @ApiModelProperty(name = "children", value = "下游服务接口")
  @ManyToMany(fetch = FetchType.LAZY, mappedBy = "parents")
  @SaturnColumn(description = "下游服务接口")
  private Set<ServiceUrlEntity> children;

  /**
   * 路径
   */
  @ApiModelProperty(name = "path", value = "路径", required = true)
  @Column(name = "path", nullable = false, columnDefinition = "varchar(255) COMMENT '路径'")
  @SaturnColumn(description = "路径")
  private String path;

  /**
   * 请求方法,get，put，post，head，delete，patch，options
   */
  @ApiModelProperty(name = "method", value = "请求方法,get，put，post，head，delete，patch，options", required = true)
  @Column(name = "method", length = 12, nullable = false, columnDefinition = "varchar(12) COMMENT '请求方法,get，put，post，head，delete，patch，options'")
  @SaturnColumn(description = "请求方法")
  private String method;

  /**
   * 接口名称
   */
  @ApiModelProperty(name = "summary", value = "接口名称", required = true)
  @Column(name = "summary", length = 1000, nullable = false, columnDefinition = "varchar(1000) COMMENT '接口名称'")
  @SaturnColumn(description = "接口名称")
  private String summary;

  /**
   * 接口说明
   */
  @ApiModelProperty(name = "description", value = "接口说明")
  @Column(name = "description", length = 1500, columnDefinition = "varchar(1500) COMMENT '接口说明'")
  @SaturnColumn(description = "接口说明")
  private String description;

  /**
   * 消费类型
   */
  @ApiModelProperty(name = "consumes", value = "消费类型,多种类型用逗号（,）分割")
  @Column(name = "consumes", length = 128, columnDefinition = "varchar(128) COMMENT '消费类型'")
  @SaturnColumn(description = "消费类型")
  private String consumes;

  /**
   * 生产类型
   */
  @ApiModelProperty(name = "produces", value = "生产类型，多种类型用逗号（,）分割")
  @Column(name = "produces", length = 128, columnDefinition = "varchar(128) COMMENT '生产类型，多种类型用逗号（,）分割'")
  @SaturnColumn(description = "生产类型，多种类型用逗号（,）分割")
  private String produces;

  /**
   * 接口标签
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "serviceUrl")
  @ApiModelProperty(name = "tags", value = "接口标签")
  @SaturnColumn(description = "接口标签")
  private Set<ServiceUrlTagEntity> tags;

  /**
   * 接口参数
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "serviceUrl")
  @ApiModelProperty(name = "parameters", value = "接口参数")
  @SaturnColumn(description = "接口参数")
  private Set<ServiceUrlParameterEntity> parameters;

  /**
   * The service is lazily fetched, so it is loaded on first access, which needs the persistence
   * session that loaded this entity to still be open.
   */
  public ServiceEntity getService() {
    return service;
  }

  /**
   * The service_id column is non-null, so a service must be set before the row is flushed.
   */
  public void setService(ServiceEntity service) {
    this.service = service;
  }

  /**
   * Returns the live set held by the entity, or null if none was set or loaded; each element is an
   * upstream interface of this one.
   */
  public Set<ServiceUrlEntity> getParents() {
    return parents;
  }

  /**
   * This is the owning side of the mapping: rows in engine_solar_service_url_mapping, with this
   * interface as child_id and each member as parent_id, are written from this set.
   */
  public void setParents(Set<ServiceUrlEntity> parents) {
    this.parents = parents;
  }

  public Set<ServiceUrlEntity> getChildren() {
    return children;
  }

  /**
   * Children is the inverse side mapped by parents, so a change made only here is not saved; to
   * make A a parent of B, add A to B's parents.
   */
  public void setChildren(Set<ServiceUrlEntity> children) {
    this.children = children;
  }

  public String getPath() {
    return path;
  }

  /**
   * Path is a non-null column of up to 255 characters.
   */
  public void setPath(String path) {
    this.path = path;
  }

  public String getMethod() {
    return method;
  }

  /**
   * Stored in a non-null varchar(12) column; the field comment lists get, put, post, head, delete,
   * patch and options as values, which the setter does not check.
   */
  public void setMethod(String method) {
    this.method = method;
  }

  public String getSummary() {
    return summary;
  }

  /**
   * Summary is required and limited to 1000 characters, while the description below is optional
   * and limited to 1500.
   */
  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getConsumes() {
    return consumes;
  }

  /**
   * Consumes and produces each hold several media types in one string of up to 128 characters,
   * separated by commas, so two types are stored as one value joined by a comma.
   */
  public void setConsumes(String consumes) {
    this.consumes = consumes;
  }

  public String getProduces() {
    return produces;
  }

  public void setProduces(String produces) {
    this.produces = produces;
  }

  /**
   * Tags are mapped by the serviceUrl field of ServiceUrlTagEntity, so the link is saved from each
   * tag's serviceUrl, not from this set.
   */
  public Set<ServiceUrlTagEntity> getTags() {
    return tags;
  }

  public void setTags(Set<ServiceUrlTagEntity> tags) {
    this.tags = tags;
  }

  /**
   * Like tags, parameters are the inverse side; a parameter joins this set only by setting its own
   * serviceUrl to this interface.
   */
  public Set<ServiceUrlParameterEntity> getParameters() {
    return parameters;
  }

  public void setParameters(Set<ServiceUrlParameterEntity> parameters) {
    this.parameters = parameters;
  }

}
