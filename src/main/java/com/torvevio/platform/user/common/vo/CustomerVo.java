/*
 * Carries a customer's code and name, on top of the identifier inherited from UuidVo, as the
 * element type that CustomerService returns.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;

/**
 * 客户信息VO（由CustomerService的实现方提供数据）
 */
@ApiModel(value = "CustomerVo", description = "客户信息")
public class CustomerVo extends UuidVo {

	/**
	 * Fixed serial version for serialized instances.
	 */
	private static final long serialVersionUID = 2838632774758403136L;

	/** 客户编码（与 CustomRelationVo.customCode 对应） */
	private String code;

	/** 客户名称（与 CustomRelationVo.custom 对应） */
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
