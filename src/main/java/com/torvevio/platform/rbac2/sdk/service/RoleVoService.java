/*
 * Write operations that create or update a role and return a RoleVo.
 */
package com.torvevio.platform.rbac2.sdk.service;

import com.torvevio.platform.rbac2.sdk.vo.RoleVo;

public interface RoleVoService {

	public RoleVo create(RoleVo roleVo);
	
	public RoleVo update(RoleVo roleVo);

}
