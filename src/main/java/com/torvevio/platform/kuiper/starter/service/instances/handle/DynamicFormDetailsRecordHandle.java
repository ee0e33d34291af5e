/*
 * Snapshots a dynamic form instance's stored details into the invocation context so that data
 * before and after processing can be kept apart. doHandle resolves the activity from the
 * instanceActivityId chain parameter, follows it to its form instance, loads that instance's
 * details as JSON and stores them under _beforeDetails or _afterDetails. The setbefore flag picks
 * the key, with the default false writing the after snapshot. The class serves as both request and
 * response handle.
 */
package com.torvevio.platform.kuiper.starter.service.instances.handle;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.service.DynamicInstanceService;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 记录动态表单实例在处理前或处理后的详细数据
 */
public class DynamicFormDetailsRecordHandle implements InvokeRequestHandle, InvokeResponseHandle {
	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicFormDetailsRecordHandle.class);
	private static final String BEFORE_DETAILS = "_beforeDetails";
	private static final String AFTER_DETAILS = "_afterDetails";
	@Autowired
	private DynamicInstanceService dynamicInstanceService;
	@Autowired
	private InstanceActivityService instanceActivityService;

	/**
	 * Chooses the chain parameter key: true writes BEFORE_DETAILS, false (the default) writes
	 * AFTER_DETAILS.
	 */
	private boolean isbefore = false;

	public boolean handleException(InvokeProxyContext context) {
		return false;
	}

	@Override
	public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
		// 判断当前是否存在异常信息，如果存在则后面的代码不执行。直接跳过执行
		if (context.isException()) {
			// An exceptional context returns without calling the chain, so no snapshot is written
			// for it.
			return;
		}
		// 1.第一步，根据活动对象的id查询活动实例对象，如果没有找到指定的活动实例对象，则抛出异常
		Object instanceActivityIdValue = context.getChainParam("instanceActivityId");
		// The id may be any object and is turned into text with toString, so a numeric id 42 is
		// looked up as "42".
		Validate.notNull(instanceActivityIdValue, "未发现指定的活动实例编号，请检查");
		String instanceActivityId = instanceActivityIdValue.toString();
		Validate.notBlank(instanceActivityId, "活动实例编号不能为null");
		InstanceActivityEntity currentInstanceActivity = instanceActivityService.findById(instanceActivityId);
		Validate.notNull(currentInstanceActivity, "未通过活动实例ID查找到指定的活动实例对象信息，请检查!!");

		// 2.第二步，从活动实例中取得相应的表单实例对象，如果没有找到指定的表单实例对象，则抛出异常
		InstanceEntity instanceEntity = currentInstanceActivity.getInstance();
		// The activity must link to a form instance; its id is the key for loading the details.
		Validate.notNull(instanceEntity, "未找到指定的表单实例信息，请检查!!");
		String instanceId = instanceEntity.getId();

		JSONObject formDateJson = this.dynamicInstanceService.findDetailsByFormInstanceId(instanceId);
		// Missing details are stored as an empty JSON object, so the snapshot key holds an object
		// even when nothing was found.
		if (formDateJson == null) {
			formDateJson = new JSONObject();
		}

		// 判断是否是前置的全局记录，如果是前置的记录，则规则上需要进行单独的记录
		if (isbefore) {
			LOGGER.debug("前置数据：{}", formDateJson);
			context.setChainParam(BEFORE_DETAILS, formDateJson);
		} else {
			LOGGER.debug("后置数据：{}", formDateJson);
			context.setChainParam(AFTER_DETAILS, formDateJson);
		}
		chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
	}

	/**
	 * @param isbefore
	 *            the isbefore to set
	 */
	public void setbefore(boolean isbefore) {
		this.isbefore = isbefore;
	}

}
