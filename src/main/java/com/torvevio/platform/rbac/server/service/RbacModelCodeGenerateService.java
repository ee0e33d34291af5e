/*
 * Supplies new role codes, by default a random UUID string per call.
 */
package com.torvevio.platform.rbac.server.service;

import java.util.UUID;

public interface RbacModelCodeGenerateService {

	/**
	 * 产生一个不重复的角色编码
	 */
	default String roleCodeGenerate(){
		return UUID.randomUUID().toString();
	}

}
