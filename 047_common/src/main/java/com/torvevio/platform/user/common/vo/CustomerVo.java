package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;

/**
 * 客户信息VO（由CustomerService的实现方提供数据）
 */
@ApiModel(value = "CustomerVo", description = "客户信息")
public class CustomerVo extends UuidVo {

	private static final long serialVersionUID = 2838632774758403136L;
}
