/*
 * Holds the view of a registered service: its id and name, a state flag and the Swagger API
 * address. It also holds counts of passing, critical and warning health checks and the last change
 * time. Saturn annotations give the class and each field a description. The class is a plain
 * holder whose setters store values without checking them.
 */
package com.torvevio.platform.solar.starter.vo.service;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import java.util.Date;

@SaturnEntity(name = "ServiceVo", description = "服务vo")
public class ServiceVo extends UuidVo {
	private static final long serialVersionUID = -726749782615850116L;

	@SaturnColumn(description = "服务ID")
	private String serviceId;
	@SaturnColumn(description = "服务名称")
	private String serviceName;
	/**
	 * Integer rather than int, so null can mean unset; the description lists 0 for invalid and 1
	 * for normal, yet setState stores any value.
	 */
	@SaturnColumn(description = "状态 0：失效 1：正常")
	private Integer state;
	@SaturnColumn(description = "swaggerAPI接口地址")
	private String swaggerApi;
	/**
	 * The three check counts are independent Integer fields, and nothing here sums them or keeps
	 * them consistent with state.
	 */
	@SaturnColumn(description = "检测通过数量")
	private Integer checksPassing;
	@SaturnColumn(description = "检测失败数量")
	private Integer checksCritical;
	@SaturnColumn(description = "检测警告数量")
	private Integer checksWarning;
	/**
	 * Date is mutable, and the getter and setter pass the same instance, so changing that Date
	 * after the call also changes this record.
	 */
	@SaturnColumn(description = "最后修改时间")
	private Date modifyTime;

	public String getServiceId() {
		return serviceId;
	}
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public Integer getState() {
		return state;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	public String getSwaggerApi() {
		return swaggerApi;
	}
	public void setSwaggerApi(String swaggerApi) {
		this.swaggerApi = swaggerApi;
	}
	public Integer getChecksPassing() {
		return checksPassing;
	}
	public void setChecksPassing(Integer checksPassing) {
		this.checksPassing = checksPassing;
	}
	public Integer getChecksCritical() {
		return checksCritical;
	}
	public void setChecksCritical(Integer checksCritical) {
		this.checksCritical = checksCritical;
	}
	public Integer getChecksWarning() {
		return checksWarning;
	}
	public void setChecksWarning(Integer checksWarning) {
		this.checksWarning = checksWarning;
	}
	public Date getModifyTime() {
		return modifyTime;
	}
	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	
}
