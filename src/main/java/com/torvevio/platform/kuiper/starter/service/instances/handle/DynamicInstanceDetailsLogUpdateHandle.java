/*
 * Records what changed in a dynamic form instance during one invocation. It needs the principal,
 * instanceActivityId, _beforeDetails and _afterDetails params from earlier handles, and it
 * resolves the activity's template. It passes both snapshots, the template id, the user name and
 * the activity id to the inherited handle method, then continues the chain.
 */
package com.torvevio.platform.kuiper.starter.service.instances.handle;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *包  名：com.torvevio.platform.kuiper.starter.service.instances.handle
 *类描述：动态实例日志更新处理
 */
@Component("DynamicInstanceDetailsLogUpdateHandle")
public class DynamicInstanceDetailsLogUpdateHandle extends AbstractInstanceDetailsLogUpdateHandle {

	@Autowired
	private InstanceActivityService instanceActivityService;

	@Override
	public boolean handleException(InvokeProxyContext context) {
		return false;
	}

	@Override
	public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
		InvokeParams invokeParams = context.getParams();
		// When there is an exception nothing is logged, but unlike the request handle it still
		// continues the chain, so later handles run.
		if (context.isException()) {
			chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
			return;
		}
		Object principalValue = invokeParams.getInvokeParam("principal");
		Validate.notNull(principalValue, "在记录当前表单实例变更时，未发现操作人信息!!", new Object[0]);
		String userName = principalValue.toString();
		Validate.notBlank(userName, "未找到操作者信息，请检查!!", new Object[0]);
		
		Object instanceActivityIdValue = invokeParams.getInvokeParam("instanceActivityId");
		Validate.notNull(instanceActivityIdValue, "未发现指定的活动实例编号，请检查", new Object[0]);
		String instanceActivityId = instanceActivityIdValue.toString();
		// The template id comes from the activity found by this id, not from the form data.
		InstanceActivityEntity activity = instanceActivityService.findById(instanceActivityId);
		Validate.notNull(activity, "根据传入的活动id，未能查询到相应活动信息，请检查!!", new Object[0]);
		TemplateEntity template = activity.getTemplate();
		Validate.notNull(template, "未找到当前活动对应的模板信息（也就是表单实例对应的模板信，请检查息）", new Object[0]);

		JSONObject beforeDetails = (JSONObject) invokeParams.getInvokeParam("_beforeDetails");
		JSONObject afterDetails = (JSONObject) invokeParams.getInvokeParam("_afterDetails");
		// Both snapshots must be present; if either is missing, an IllegalArgumentException aborts
		// the rest of the chain. The casts above throw ClassCastException if either was stored as
		// a type other than JSONObject.
		Validate.isTrue((beforeDetails != null) && (afterDetails != null), "没有发现可用的对比信息，请检查传参!!", new Object[0]);
		handle(beforeDetails, afterDetails, template.getId(), userName, instanceActivityId);
		chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
	}
}
