/*
 * Extension point through which implementations compute a preset value from a preset code.
 */
package com.torvevio.platform.core.service.dauth;

import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.user.common.vo.UserVo;

public interface DataAuthPrefabricateCustomService {
	
	/**
	 * 根据数据权限预制值实体编码获取预置值
	 * @param code
	 * @return
	 */
	public Object getPresetValue(String code);
	
	/**
	 * Default helper that returns the current user from SecurityUtils.
	 */
	default UserVo getCurrentUserInfo() {
		return SecurityUtils.getCurrentUser();
	}
}
