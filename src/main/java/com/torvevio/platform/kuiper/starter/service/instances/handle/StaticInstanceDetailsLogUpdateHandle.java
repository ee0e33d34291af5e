/*
 * Records changes in a static form instance, and runs only when a serviceName param names a method
 * that ServicableMethodService can find. It reads the principal as the account and loads the
 * activity from instanceActivityId to get its template. It then passes _beforeDetails,
 * _afterDetails, the template id, the account and the activity id to the inherited handle method,
 * and continues the chain.
 */
package com.torvevio.platform.kuiper.starter.service.instances.handle;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *包  名：com.torvevio.platform.kuiper.starter.service.instances.handle
 *类描述：静态实例日志更新处理
 */
@Component("StaticInstanceDetailsLogUpdateHandle")
public class StaticInstanceDetailsLogUpdateHandle extends AbstractInstanceDetailsLogUpdateHandle {

	@Autowired
	private InstanceActivityService instanceActivityService;

	@Autowired
	private ServicableMethodService servicableMethodService;

	@Override
	public boolean handleException(InvokeProxyContext context) {
		return false;
	}

	@Override
	public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
		InvokeParams invokeParams = context.getParams();
		Object serviceNameValue = invokeParams.getInvokeParam("serviceName");
		// A missing or blank serviceName is the only case that skips the handle;
		// context.isException is not checked, so the logging still runs after an exception.
		if (serviceNameValue == null || StringUtils.isBlank(serviceNameValue.toString())) {
			chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
			return;
		}
		String serviceName = serviceNameValue.toString();
		ServicableMethodInfo methodInfo = servicableMethodService.findDetailsByName(serviceName);
		// An unknown service name throws here, before any of the logging work starts.
		Validate.notNull(methodInfo, "未找到指定的服务方法信息[%s]，请检查!!", new Object[] { serviceName });
		Object principalValue = invokeParams.getInvokeParam("principal");
		Validate.notNull(principalValue, "未发现任何用户登录信息!!", new Object[0]);
		// Unlike the dynamic log handle, the account is checked only for null, not for blank,
		// after toString.
		String account = principalValue.toString();

		Object instanceActivityIdValue = invokeParams.getInvokeParam("instanceActivityId");
		Validate.notNull(instanceActivityIdValue, "未发现指定的活动实例编号，请检查", new Object[0]);
		String instanceActivityId = instanceActivityIdValue.toString();
		// The static request handle writes a resolved instanceActivityId into the params, so a
		// call that arrived with only a taskcode or an instance id still reaches this lookup.
		InstanceActivityEntity activity = instanceActivityService.findById(instanceActivityId);
		Validate.notNull(activity, "根据传入的活动id，未能查询到相应活动信息，请检查!!", new Object[0]);
		TemplateEntity template = activity.getTemplate();
		Validate.notNull(template, "未找到当前活动对应的模板信息（也就是表单实例对应的模板信，请检查息）", new Object[0]);

		JSONObject beforeDetails = (JSONObject) invokeParams.getInvokeParam("_beforeDetails");
		JSONObject afterDetails = (JSONObject) invokeParams.getInvokeParam("_afterDetails");
		// Both snapshots are required; if either is missing, an IllegalArgumentException is thrown
		// and the chain stops here.
		Validate.isTrue((beforeDetails != null) && (afterDetails != null), "没有发现可用的对比信息，请检查传参!!", new Object[0]);
		handle(beforeDetails, afterDetails, template.getId(), account, instanceActivityId);
		chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
	}
}
