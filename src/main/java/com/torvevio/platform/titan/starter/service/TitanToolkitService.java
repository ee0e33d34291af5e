/*
 * Extends the shared toolkit service with two helpers that turn positions and roles into prefixed
 * assignee codes. These are the "position:" and "role:" forms that carbon-copy reads match
 * against.
 */
package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.common.service.internal.NebulaToolkitServiceImpl;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.vo.PositionVo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * titan模块的工具服务：对象图白名单拷贝、集合差异分析（来自NebulaToolkitService），以及审批人编码的换算
 *
 */
public class TitanToolkitService extends NebulaToolkitServiceImpl {

	/**
	 * 将职位换算为流程审批人编码，例如职位P01得到"position:P01"
	 *
	 * @param positions 职位集合
	 * @return 审批人编码列表，职位为空时返回空列表
	 */
	public List<String> getAssignmentPositionCodes(Collection<PositionVo> positions) {
		// A new list is returned on every call, including the empty case, so callers can add to
		// it.
		List<String> codes = new ArrayList<>();
		if (CollectionUtils.isEmpty(positions)) {
			return codes;
		}
		for (PositionVo position : positions) {
			// StringUtils.join concatenates without a separator. A null code becomes an empty
			// string, giving just "position:".
			codes.add(StringUtils.join("position:", position.getCode()));
		}
		return codes;
	}

	/**
	 * 将角色换算为流程审批人编码，例如角色ADMIN得到"role:ADMIN"
	 *
	 * @param roles 角色集合
	 * @return 审批人编码列表，角色为空时返回空列表
	 */
	public List<String> getAssignmentRoleCodes(Collection<RoleVo> roles) {
		List<String> codes = new ArrayList<>();
		if (CollectionUtils.isEmpty(roles)) {
			return codes;
		}
		for (RoleVo role : roles) {
			// Same concatenation for roles. The output follows the iteration order of the input
			// collection.
			codes.add(StringUtils.join("role:", role.getRoleCode()));
		}
		return codes;
	}
}
