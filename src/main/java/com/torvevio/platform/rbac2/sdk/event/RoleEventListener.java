/*
 * Callback contract for role creation and deletion that can also be asked for the user accounts
 * tied to a role within a tenant, scoped by module name.
 */
package com.torvevio.platform.rbac2.sdk.event;

import com.torvevio.platform.rbac2.sdk.vo.RoleVo;

import java.util.List;

public interface RoleEventListener {

	public void onCreated(RoleVo role);
	
	public void onDeleted(RoleVo role);
	
	/**
	 * Both a role code and a tenant code are needed, since the same role code can exist in several
	 * tenants.
	 */
	public List<String> onRequestUserAccount(String roleCode, String tenantCode);
	
	/**
	 * 当前角色的生命周期监听，归属于哪个模块，只有会加载对应模块的自定义实现事件的实现
	 * @return
	 */
	public String moduleName();
}
