/*
 * Runs on the request side for static forms, where the details come from a named service method
 * instead of the dynamic instance store. When detailsServiceName is set and at least one of
 * instanceActivityId, taskcode or instanceId is non-blank, it resolves both ids and writes them
 * back into the shared params. It then invokes the named method with a fresh InvokeParams and
 * stores the result, converted by fastjson, under _beforeDetails. In every other case it only
 * continues the chain.
 */
package com.torvevio.platform.kuiper.starter.service.instances.handle;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;
import com.torvevio.platform.kuiper.starter.service.KuiperToolkitService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("StaticFormDetailsRequestHandle")
public class StaticFormDetailsRequestHandle implements InvokeRequestHandle {
	private static final Logger LOGGER = LoggerFactory.getLogger(StaticFormDetailsRequestHandle.class);
	private static final String BEFORE_DETAILS = "_beforeDetails";

	@Autowired
	@Qualifier("KuiperToolkitService")
	private KuiperToolkitService kuiperToolkitService;

	@Autowired
	private ServicableMethodService servicableMethodService;

	@Autowired
	private InstanceActivityService instanceActivityService;

	@Override
	public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
		InvokeParams invokeParams = context.getParams();
		// A missing parameter is read as an empty string, so an absent name and a blank name both
		// skip this handle.
		String detailsServiceName = (invokeParams.getInvokeParam("detailsServiceName") == null) ? ""
				: invokeParams.getInvokeParam("detailsServiceName").toString();
		if (StringUtils.isBlank(detailsServiceName)) {
			chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
			return;
		}
		ServicableMethodInfo methodInfo = servicableMethodService.findDetailsByName(detailsServiceName);
		// The method is looked up before any ids are checked, so an unknown service name fails
		// even when no id was supplied.
		Validate.notNull(methodInfo, "未找到指定的服务方法信息[%s]，请检查!!", new Object[] { detailsServiceName });
		
		Object instanceIdValue = invokeParams.getInvokeParam("instanceId");
		Object taskcodeValue = invokeParams.getInvokeParam("taskcode");
		Object instanceActivityIdValue = invokeParams.getInvokeParam("instanceActivityId");
		if ((instanceIdValue != null && !StringUtils.isBlank(instanceIdValue.toString())) || 
			(taskcodeValue != null && !StringUtils.isBlank(taskcodeValue.toString())) ||
			(instanceActivityIdValue != null && !StringUtils.isBlank(instanceActivityIdValue.toString()))) {
			String instanceActivityId = null;
			String instanceId = null;
			
			// A separate params object goes to the service, so the called method sees only the
			// resolved ids and the raw taskcode value, not the caller's other params.
			InvokeParams newInvokeParams = new InvokeParams();
			// The order of priority is activity id, then taskcode, then instance id. For example,
			// if both taskcode T and instanceActivityId A are set, A is used and T is only
			// forwarded as taskcodeValue.
			if (instanceActivityIdValue != null && StringUtils.isNotBlank(instanceActivityIdValue.toString())) {
				instanceActivityId = instanceActivityIdValue.toString();
				InstanceActivityEntity instanceActivity = instanceActivityService.findById(instanceActivityId);
				Validate.notNull(instanceActivity, "根据指定的实例活动，未找到对应的信息，请检查!!", new Object[0]);
				instanceId = instanceActivity.getInstance().getId();
			} else if (taskcodeValue != null && StringUtils.isNoneBlank(new CharSequence[] {taskcodeValue.toString()})) {
				String taskcode = taskcodeValue.toString();
				InstanceActivityEntity instanceActivity = instanceActivityService.findByTaskCode(taskcode);
				Validate.notNull(instanceActivity, "根据指定的实例活动，未找到对应的信息，请检查!!", new Object[0]);
				instanceActivityId = instanceActivity.getId();
				instanceId = instanceActivity.getInstance().getId();
			} else {
				// This branch is reached only when instanceIdValue is non-blank, because the outer
				// condition guarantees that at least one of the three values is.
				instanceId = instanceIdValue.toString();
				instanceActivityId = instanceActivityService.findIdByMaxCreateTime(instanceId);
				Validate.notBlank(instanceActivityId, "根据指定的实例活动[%s]，未找到对应的信息，请检查!!", new Object[]{ instanceId });
			}
			
			// The ids are written back so that later handles find the resolved values even when
			// the caller sent only a taskcode or an instance id.
			invokeParams.putInvokeParam("instanceId", instanceId);
			invokeParams.putInvokeParam("instanceActivityId", instanceActivityId);
			
			newInvokeParams.putInvokeParam("instanceId", instanceId);
			newInvokeParams.putInvokeParam("instanceActivityId", instanceActivityId);
			newInvokeParams.putInvokeParam("taskcodeValue",taskcodeValue);
			// The service method is called with a null second argument and the new params.
			// Whatever it returns is converted with JSON.toJSON before it is stored.
			Object result = servicableMethodService.invoke(detailsServiceName, null, newInvokeParams);
			Object jsonResult = JSON.toJSON(result);
			LOGGER.debug("前置数据：{}", result);
			invokeParams.putInvokeParam("_beforeDetails", jsonResult);
			chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
			return;
		}
		chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
	}
}
