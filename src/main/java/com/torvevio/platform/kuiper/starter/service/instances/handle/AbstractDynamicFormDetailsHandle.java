/*
 * Base for the dynamic form handles: it maps an activity instance id to the id of the form
 * instance that owns it, using an injected InstanceActivityService.
 */
package com.torvevio.platform.kuiper.starter.service.instances.handle;

import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDynamicFormDetailsHandle {

	@Autowired
	private InstanceActivityService instanceActivityService;

	/**
	 * Follows activity, then instance, then id. A blank id, an unknown activity or an activity
	 * with no instance each ends the call with a Validate exception instead of returning null.
	 */
	protected String findInstanceIdByInstanceActivityId(String instanceActivityId) {
		Validate.notBlank(instanceActivityId, "活动实例编号不能为null", new Object[0]);
		InstanceActivityEntity currentInstanceActivity = instanceActivityService.findById(instanceActivityId);
		Validate.notNull(currentInstanceActivity, "未通过活动实例ID查找到指定的活动实例对象信息，请检查!!", new Object[0]);
		
		InstanceEntity instanceEntity = currentInstanceActivity.getInstance();
		Validate.notNull(instanceEntity, "未找到指定的表单实例信息，请检查!!", new Object[0]);
		return instanceEntity.getId();
	}
}
