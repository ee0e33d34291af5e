/*
 * Supplies codes for positions, departments and job levels; each default returns a new random UUID
 * string, and an implementing class may override any of them.
 */
package com.torvevio.platform.user.common.service;

import java.util.UUID;

/**
 * 
 * 岗位、部门、职务编号生成接口，默认使用UUID生成编号，可被实现类重写
 */
public interface UserModelCodeGenerateService {

	/**
	 * 生成岗位对象的编号
	 * 
	 * @return
	 */
	default String positionCodeGenerate() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * 生成部门对象的编号
	 * 
	 * @return
	 */
	default String organizationCodeGenerate() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * 生成职务对象的编号
	 * 
	 * @return
	 */
	default String positionLevelCodeGenerate() {
		return UUID.randomUUID().toString();
	}
}
