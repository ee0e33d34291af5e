/*
 * Runs after a proxied service call. If the call's parameters carry a details service name and an
 * instance id, it invokes that details service again for the same instance and activity. The JSON
 * form of the result is stored under "_afterDetails" in those same parameters. When either input
 * is missing or blank the lookup is skipped, and both paths then pass control on with CONTINUE.
 */
package com.torvevio.platform.kuiper.starter.service.instances.handle;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Response handle paired with StaticFormDetailsRequestHandle: after the call it reads the form
 * details again through the same details service and stores them under "_afterDetails".
 */
@Component("StaticFormDetailsResponseHandle")
public class StaticFormDetailsResponseHandle implements InvokeResponseHandle {
	private static final Logger LOGGER = LoggerFactory.getLogger(StaticFormDetailsResponseHandle.class);

	/**
	 * Resolves a service by name and invokes it with InvokeParams; used here for the details
	 * lookup.
	 */
	@Autowired
	private ServicableMethodService servicableMethodService;

	@Override
	public boolean handleException(InvokeProxyContext context) {
		// Returns false for every context, so this handle takes no exception-specific action.
		return false;
	}

	@Override
	public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
		InvokeParams invokeParams = context.getParams();
		Object detailsServiceName = invokeParams.getInvokeParam("detailsServiceName");
		Object instanceId = invokeParams.getInvokeParam("instanceId");
		// The request handle resolved and stored the instance id; without it there is no snapshot.
		if (detailsServiceName == null || StringUtils.isBlank(detailsServiceName.toString())
				|| instanceId == null || StringUtils.isBlank(instanceId.toString())) {
			chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
			return;
		}
		// The fresh InvokeParams carries only instanceId and instanceActivityId, so none of the
		// original call's other parameters reach the details service; instanceActivityId is copied
		// even when it is null.
		InvokeParams newInvokeParams = new InvokeParams();
		newInvokeParams.putInvokeParam("instanceId", instanceId.toString());
		newInvokeParams.putInvokeParam("instanceActivityId", invokeParams.getInvokeParam("instanceActivityId"));
		// The service is called by name with a null second argument; an exception from it
		// propagates out of doHandle and the chain does not continue.
		Object result = servicableMethodService.invoke(detailsServiceName.toString(), null, newInvokeParams);
		// fastjson converts the result into its JSON object tree (JSONObject, JSONArray or a plain
		// value) rather than a string, so readers of "_afterDetails" receive structured data.
		Object jsonResult = JSON.toJSON(result);
		LOGGER.debug("后置数据：{}", result);
		// Written into the original parameters, so handles later in the chain and anything holding
		// these parameters can read it.
		invokeParams.putInvokeParam("_afterDetails", jsonResult);
		chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
	}
}
