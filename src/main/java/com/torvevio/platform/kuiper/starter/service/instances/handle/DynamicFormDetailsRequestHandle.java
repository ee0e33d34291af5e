/*
 * Runs on the request side for dynamic forms: before the proxied call, it works out which form
 * instance and activity instance the call concerns and takes a snapshot of the form's current
 * details. The first call argument must be a JSONObject that carries either instanceActivityId or
 * formInstanceId. It stores instanceId, instanceActivityId and the snapshot (under _beforeDetails)
 * in the shared InvokeParams, where the response and log update handles read them later. It then
 * continues the chain.
 */
package com.torvevio.platform.kuiper.starter.service.instances.handle;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.service.DynamicInstanceService;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("DynamicFormDetailsRequestHandle")
public class DynamicFormDetailsRequestHandle extends AbstractDynamicFormDetailsHandle implements InvokeRequestHandle {
	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicFormDetailsRequestHandle.class);
	private static final String BEFORE_DETAILS = "_beforeDetails";

	@Autowired
	private DynamicInstanceService dynamicInstanceService;

	@Autowired
	private InstanceActivityService instanceActivityService;

	@Override
	public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
		// If the context already carries an exception, it returns without resolving anything and
		// without passing control to the next handle.
		if (context.isException()) {
			return;
		}
		InvokeParams invokeParams = context.getParams();
		JSONObject formDateJson = null;
		Object[] variables = invokeParams.getVariables();
		// The first variable is cast directly, so a missing or empty variables array, or an
		// argument of another type, fails before the null check.
		JSONObject formData = (JSONObject) variables[0];
		Validate.notNull(formData, "错误的动态数据入参信息!!", new Object[0]);
		String instanceId = null;
		String instanceActivityId = formData.getString("instanceActivityId");
		// With no activity id, it falls back to formInstanceId and asks the service for an
		// activity id of that instance. Otherwise the instance id comes from the activity that was
		// loaded.
		if(StringUtils.isBlank(instanceActivityId)) {
			instanceId = formData.getString("formInstanceId");
			instanceActivityId = instanceActivityService.findIdByMaxCreateTime(instanceId);
		} else {
			InstanceActivityEntity instanceActivity = instanceActivityService.findDetailsById(instanceActivityId);
			Validate.notNull(instanceActivity, "根据指定的实例活动[%s]，未找到对应的信息，请检查!!", new Object[]{ instanceActivityId });
			instanceId = instanceActivity.getInstance().getId();
		}
		
		// Either branch can leave the activity id blank, because the fallback lookup may find
		// nothing. This check stops the call before anything is stored.
		Validate.notBlank(instanceActivityId, "根据指定的实例活动[%s]，未找到对应的信息，请检查!!", new Object[]{ instanceId });
		
		invokeParams.putInvokeParam("instanceId", instanceId);
		invokeParams.putInvokeParam("instanceActivityId", instanceActivityId);
		formDateJson = dynamicInstanceService.findDetailsByFormInstanceId(instanceId);
		// A missing details record becomes an empty object, so _beforeDetails is present for the
		// later comparison.
		if (formDateJson == null) {
			formDateJson = new JSONObject();
		}
		LOGGER.debug("前置数据：{}", formDateJson);
		invokeParams.putInvokeParam("_beforeDetails", formDateJson);
		chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
	}

}
