/*
 * Holds one service endpoint, extending UuidVo for its id, with each field described through
 * SaturnColumn. The path and HTTP method identify the endpoint, and the summary and description
 * explain it. consumes and produces are stored as single strings.
 */
package com.torvevio.platform.solar.starter.vo.service;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

/**
 * 服务接口vo
 */
@SaturnEntity(name = "ServiceUrlVo", description = "服务接口vo")
public class ServiceUrlVo extends UuidVo {
	private static final long serialVersionUID = 2319472108564732215L;

	@SaturnColumn(description = "接口地址")
	private String path;

	@SaturnColumn(description = "接口方法")
	private String method;

	@SaturnColumn(description = "接口概要")
	private String summary;

	@SaturnColumn(description = "接口描述")
	private String description;

	/**
	 * Stored as a single String, whereas OperationVo carries consumes and produces as lists.
	 */
	@SaturnColumn(description = "消费格式")
	private String consumes;

	/**
	 * Also a single String, matching how consumes is stored above.
	 */
	@SaturnColumn(description = "生产格式")
	private String produces;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getSummary() {
		return summary;
	}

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

	public void setConsumes(String consumes) {
		this.consumes = consumes;
	}

	public String getProduces() {
		return produces;
	}

	public void setProduces(String produces) {
		this.produces = produces;
	}
}
