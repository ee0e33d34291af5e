/*
 * Describes one call within an interface trace as a node of a tree. Each record points to its
 * parent record and holds the set of downstream records that name it as parent. It also carries
 * the call's service, service URL, span id, kind, duration, call time and error text. Saturn
 * annotations give the class and each field a name or description, and they mark the parent and
 * spans pair as a one-to-many relation. The class only stores values and checks none of them.
 */
package com.torvevio.platform.solar.starter.vo.service;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import java.util.Set;

@SaturnEntity(name = "ServiceUrlTraceVo", description = "接口链路信息vo")
public class ServiceUrlTraceVo extends UuidVo {
	private static final long serialVersionUID = 4600490792610946620L;

	@SaturnColumn(description = "记录名称")
	private String name;
	@SaturnColumn(description = "注册服务接口")
	private ServiceVo service;
	/**
	 * This field is the owning side that spans refers to through mappedBy, and setParent only
	 * assigns it, so the parent's spans set is left as it was.
	 */
	@SaturnColumn(description = "父级")
	private ServiceUrlTraceVo parent;
	@SaturnColumn(description = "注册服务接口")
	private ServiceUrlVo serviceUrl;
	@SaturnColumn(description = "调用ID")
	private String spanId;
	/**
	 * The kind is kept as a free string; the description names SERVER for the called side and
	 * CLIENT for the caller, but setKind accepts any value.
	 */
	@SaturnColumn(description = "类型，SERVER:被调服务端，CLIENT:调用客户端")
	private String kind;
	@SaturnColumn(description = "持续时间")
	private Long duration;
	@SaturnColumn(description = "调用时间戳")
	private Long callTime;
	@SaturnColumn(description = "错误信息")
	private String error;
	/**
	 * Setting spans alone leaves each child's parent field unchanged, and the getter returns the
	 * stored set itself, so edits made through it change this record.
	 */
	@SaturnColumn(description = "下游链路接口")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToMany, mappedBy = "parent")
	private Set<ServiceUrlTraceVo> spans;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ServiceVo getService() {
		return service;
	}
	public void setService(ServiceVo service) {
		this.service = service;
	}
	public ServiceUrlTraceVo getParent() {
		return parent;
	}
	public void setParent(ServiceUrlTraceVo parent) {
		this.parent = parent;
	}
	public ServiceUrlVo getServiceUrl() {
		return serviceUrl;
	}
	public void setServiceUrl(ServiceUrlVo serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	public String getSpanId() {
		return spanId;
	}
	public void setSpanId(String spanId) {
		this.spanId = spanId;
	}
	public String getKind() {
		return kind;
	}
	public void setKind(String kind) {
		this.kind = kind;
	}
	public Long getDuration() {
		return duration;
	}
	public void setDuration(Long duration) {
		this.duration = duration;
	}
	public Long getCallTime() {
		return callTime;
	}
	public void setCallTime(Long callTime) {
		this.callTime = callTime;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public Set<ServiceUrlTraceVo> getSpans() {
		return spans;
	}
	public void setSpans(Set<ServiceUrlTraceVo> spans) {
		this.spans = spans;
	}

	
}
