/*
 * Records one call observed on a service interface in the engine_solar_service_url_trace table, as
 * a JPA entity with get/set pairs and one helper. Each record names its service and interface and
 * links to other records through two self-references. Parent and children form the direct
 * caller-to-callee tree, while rootTrace and spans tie records to a shared root record. The string
 * fields spanId, parentSpanId and traceId carry call identifiers as plain values next to those
 * entity references. Both collections are inverse sides, so links are saved from the parent and
 * rootTrace fields of the child records.
 */
package com.torvevio.platform.solar.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * 服务接口流向记录
 */
@Entity
@Table(name = "engine_solar_service_url_trace")
@ApiModel(value = "ServiceUrlTraceEntity", description = "服务接口流向记录")
@org.hibernate.annotations.Table(appliesTo = "engine_solar_service_url_trace", comment = "服务接口流向记录")
public class ServiceUrlTraceEntity extends UuidEntity {

  /**
   * Fixed serial version for serialized instances.
   */
  private static final long serialVersionUID = 2105383161334767597L;

  /**
   * 注册服务
   */
  @ApiModelProperty(name = "service", value = "注册服务", required = true)
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "service_id", nullable = false, columnDefinition = "varchar(255) COMMENT '注册服务ID'")
  @SaturnColumn(description = "注册服务接口")
  private ServiceEntity service;

  /**
   * 注册服务接口
   */
  @ApiModelProperty(name = "serviceUrl", value = "注册服务接口", required = true)
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "service_url_id", nullable = false, columnDefinition = "varchar(255) COMMENT '注册服务接口ID'")
  @SaturnColumn(description = "注册服务接口")
  private ServiceUrlEntity serviceUrl;
  
  /**
   * 上游接口
   */
  @ApiModelProperty(name = "parent", value = "上游接口")
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "parent_id", columnDefinition = "varchar(255) COMMENT '上游接口'")
  @SaturnColumn(description = "上游接口")
  private ServiceUrlTraceEntity parent;

  /**
   * 下游接口
   */
  @ApiModelProperty(name = "children", value = "下游接口")
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "parent")
  @SaturnColumn(description = "下游接口")
  private Set<ServiceUrlTraceEntity> children;
 
  
  /**
   * 上游接口
   */
  @ApiModelProperty(name = "rootTrace", value = "上游接口")
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "root_trace_id", columnDefinition = "varchar(255) COMMENT '上游接口'")
  @SaturnColumn(description = "上游接口")
  private ServiceUrlTraceEntity rootTrace;

  /**
   * 下游链路接口
   */
  @ApiModelProperty(name = "spans", value = "下游链路接口")
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "rootTrace")
  @SaturnColumn(description = "下游链路接口")
  private Set<ServiceUrlTraceEntity> spans;
  
  /**
   * 调用ID
   */
  @ApiModelProperty(name = "spanId", value = "调用ID", required = true)
  @Column(name = "span_id", nullable = false, columnDefinition = "varchar(255) COMMENT '调用ID'")
  @SaturnColumn(description = "调用ID")
  private String spanId;
  
  /**
   * 父级调用ID
   */
  @ApiModelProperty(name = "parentSpanId", value = "父级调用ID")
  @Column(name = "parent_span_id", columnDefinition = "varchar(255) COMMENT '父级调用ID'")
  @SaturnColumn(description = "调用ID")
  private String parentSpanId;
  
  /**
   * 类型，SERVER:被调服务端，CLIENT:调用客户端
   */
  @ApiModelProperty(name = "kind", value = "类型，SERVER:被调服务端，CLIENT:调用客户端", required = true)
  @Column(name = "kind", length = 10, nullable = false, columnDefinition = "varchar(10) COMMENT '类型，SERVER:被调服务端，CLIENT:调用客户端'")
  @SaturnColumn(description = "类型，SERVER:被调服务端，CLIENT:调用客户端")
  private String kind;
  
  /**
   * 记录名称
   */
  @ApiModelProperty(name = "name", value = "记录名称", required = true)
  @Column(name = "name", length = 255, nullable = false, columnDefinition = "varchar(255) COMMENT '记录名称'")
  @SaturnColumn(description = "记录名称")
  private String name;

  /**
   * 调用时间戳
   */
  @ApiModelProperty(name = "callTime", value = "调用时间戳", required = true)
  @Column(name = "call_time", nullable = false, columnDefinition = "bigint(20) COMMENT '调用时间戳'")
  @SaturnColumn(description = "调用时间戳")
  private Long callTime;
  
  /**
   * 持续时间
   */
  @ApiModelProperty(name = "duration", value = "持续时间", required = true)
  @Column(name = "duration", nullable = false, columnDefinition = "bigint(20) COMMENT '持续时间'")
  @SaturnColumn(description = "持续时间")
  private Long duration;
  
  /**
   * 错误信息
   */
  @ApiModelProperty(name = "error", value = "错误信息", required = true)
  @Column(name = "error", length = 1000, columnDefinition = "varchar(1000) COMMENT '错误信息'")
  @SaturnColumn(description = "错误信息")
  private String error;
  
  /**
   * 链路id
   */
  @ApiModelProperty(name = "traceId", value = "链路id", required = true)
  @Column(name = "trace_id", columnDefinition = "varchar(255) COMMENT '链路id'")
  @SaturnColumn(description = "链路id")
  private String traceId;
  

  /**
   * The trace_id column is nullable, so a record can be stored without a trace id.
   */
  public String getTraceId() {
    return traceId;
  }

  public void setTraceId(String traceId) {
    this.traceId = traceId;
  }

  /**
   * Lazily fetched, so reading the service needs an open persistence session.
   */
  public ServiceEntity getService() {
    return service;
  }

  /**
   * The service_id column is non-null, so set the service before the record is flushed.
   */
  public void setService(ServiceEntity service) {
    this.service = service;
  }

  public ServiceUrlEntity getServiceUrl() {
    return serviceUrl;
  }

  /**
   * service_url_id is also non-null; the record needs both a service and an interface.
   */
  public void setServiceUrl(ServiceUrlEntity serviceUrl) {
    this.serviceUrl = serviceUrl;
  }

  public ServiceUrlTraceEntity getParent() {
    return parent;
  }

  /**
   * Setting parent is what writes parent_id; a record whose parent is null is the top of its tree.
   */
  public void setParent(ServiceUrlTraceEntity parent) {
    this.parent = parent;
  }

  /**
   * Inverse side mapped by parent; this may be null until addChild or setChildren runs or the set
   * is loaded.
   */
  public Set<ServiceUrlTraceEntity> getChildren() {
    return children;
  }

  public void setChildren(Set<ServiceUrlTraceEntity> children) {
    this.children = children;
  }

  public ServiceUrlTraceEntity getRootTrace() {
    return rootTrace;
  }

  /**
   * Writes the nullable root_trace_id; the root's spans are the records whose rootTrace points to
   * it.
   */
  public void setRootTrace(ServiceUrlTraceEntity rootTrace) {
    this.rootTrace = rootTrace;
  }

  public Set<ServiceUrlTraceEntity> getSpans() {
    return spans;
  }

  /**
   * Spans is also inverse, so replacing this set does not change any stored root_trace_id.
   */
  public void setSpans(Set<ServiceUrlTraceEntity> spans) {
    this.spans = spans;
  }

  public String getSpanId() {
    return spanId;
  }

  /**
   * Span id is required, while parentSpanId below may be null.
   */
  public void setSpanId(String spanId) {
    this.spanId = spanId;
  }

  public String getParentSpanId() {
    return parentSpanId;
  }

  public void setParentSpanId(String parentSpanId) {
    this.parentSpanId = parentSpanId;
  }

  public String getKind() {
    return kind;
  }

  /**
   * Kind is SERVER for the called side or CLIENT for the caller, per the field comment; the setter
   * does not check the value, and the column holds at most 10 characters.
   */
  public void setKind(String kind) {
    this.kind = kind;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getCallTime() {
    return callTime;
  }

  /**
   * callTime and duration are non-null bigint columns; the Long wrappers can be null in Java, so
   * set both before persisting.
   */
  public void setCallTime(Long callTime) {
    this.callTime = callTime;
  }

  public Long getDuration() {
    return duration;
  }

  public void setDuration(Long duration) {
    this.duration = duration;
  }

  public String getError() {
    return error;
  }

  /**
   * Error text is optional and limited to 1000 characters.
   */
  public void setError(String error) {
    this.error = error;
  }

  /**
   * Creates the children set on first use and then adds the record; the lock on this instance
   * keeps two concurrent first calls from each creating a set and losing one entry. It updates
   * only this in-memory set and does not set the child's parent, so parent_id is saved only if the
   * caller also calls setParent on the child. Adding the same record twice leaves one entry, as
   * the HashSet's use of equals decides.
   */
  public synchronized void addChild(ServiceUrlTraceEntity trace) {
    if(children == null) {
      children = new HashSet<>();
    }
    children.add(trace);
  }

}
