/*
 * Carries the filter fields for a competence URL query; every field starts non-null, with empty
 * strings for the text fields and 1 for the status, so an unset field still holds a value.
 */
package com.torvevio.platform.rbac2.server.starter.dto;

import io.swagger.annotations.ApiModelProperty;

/**
 * 查询权限URL使用的查询dto
 */
public class CompetenceConditionDto {

	@ApiModelProperty("功能备注（功能中文名）")
	private String comment = "";
	@ApiModelProperty("涉及的方法描述")
	private String methods = "";
	/**
	 * Defaults to 1 rather than null, so a caller that never sets it still sends status 1.
	 */
	@ApiModelProperty("功能状态")
	private Integer tstatus = 1;
	@ApiModelProperty("权限URL串")
	private String resource = "";

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getMethods() {
		return methods;
	}

	public void setMethods(String methods) {
		this.methods = methods;
	}

	public Integer getTstatus() {
		return tstatus;
	}

	public void setTstatus(Integer tstatus) {
		this.tstatus = tstatus;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

}
