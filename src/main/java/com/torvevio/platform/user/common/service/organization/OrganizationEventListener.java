package com.torvevio.platform.user.common.service.organization;

import com.torvevio.platform.user.common.vo.OrganizationVo;

/**
 * 
 * 部门上下级关系发生变化时的事件监听接口
 */
public interface OrganizationEventListener {

	/**
	 * 针对部门层级变化的情况，给出相应事件的处理方式
	 * 
	 * @param organization 将要变化的部门信息对象
	 * @param oldParent 将要变化的原来的父部门对
	 * @param newParent 将要变化成为的新的父部门对象
	 */
	void onParentChanged(OrganizationVo organization, OrganizationVo oldParent, OrganizationVo newParent);
}
