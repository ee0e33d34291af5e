/*
 * Runs on the response side for dynamic forms: after the proxied call, it reloads the form details
 * for the instanceId that the request handle stored in InvokeParams and saves them under
 * _afterDetails. This gives the log update handle the second half of its before/after comparison,
 * and then the chain continues.
 */
package com.torvevio.platform.kuiper.starter.service.instances.handle;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;
import com.torvevio.platform.kuiper.service.DynamicInstanceService;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("DynamicFormDetailsResponseHandle")
public class DynamicFormDetailsResponseHandle extends AbstractDynamicFormDetailsHandle implements InvokeResponseHandle {
	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicFormDetailsResponseHandle.class);
	private static final String AFTER_DETAILS = "_afterDetails";

	@Autowired
	private DynamicInstanceService dynamicInstanceService;

	@Override
	public boolean handleException(InvokeProxyContext context) {
		return false;
	}

	@Override
	public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
		InvokeParams invokeParams = context.getParams();
		// Relies on instanceId having been put into the params earlier in the same invocation. The
		// value is read through toString, so any stored object type is accepted.
		String instanceId = invokeParams.getInvokeParam("instanceId").toString();
		Validate.notBlank(instanceId, "未发现指定的动态实例信息!!", new Object[0]);
		
		JSONObject formDateJson = dynamicInstanceService.findDetailsByFormInstanceId(instanceId);
		// As on the request side, a missing record becomes an empty object, so the comparison
		// always has a value to use.
		if (formDateJson == null) {
			formDateJson = new JSONObject();
		}
		LOGGER.debug("后置数据：{}", formDateJson);
		invokeParams.putInvokeParam("_afterDetails", formDateJson);
		chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
	}
	
}
