/*
 * Writes submitted dynamic form data. It reads the opType and formData chain parameters, creates
 * or updates the data through the dynamic instance service, and then continues the chain.
 */
package com.torvevio.platform.kuiper.starter.service.instances.handle;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.kuiper.service.DynamicInstanceService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 根据不同的指令，按照实际的情况将表单数据进行存储或更新
 */
@Component("DynamicFormSaveHandle")
public class DynamicFormSaveHandle implements InvokeRequestHandle {
	@Autowired
	private DynamicInstanceService dynamicInstanceService;

	@Override
	public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
		Object opTypeValue = context.getChainParam("opType");
		Validate.notNull(opTypeValue, "未发现操作类型，操作类型只能是create或者update");
		String opType = opTypeValue.toString();
		// Only the exact lowercase values create and update pass; a value such as Create, or an
		// empty string, fails with IllegalArgumentException.
		Validate.isTrue(StringUtils.equalsAny(opType, "create", "update"), "操作类型只能是create或者update");

		//formData不存在时，使用空的JSON对象进行处理
		JSONObject dataFormJson = (JSONObject) context.getChainParam("formData");
		if(dataFormJson == null) {
			dataFormJson = new JSONObject();
		}

		//当操作类型在前置入参中记录为create的时候，通过动态表单的服务来实现数据的插入逻辑
		if (StringUtils.equals(opType, "create")) {
			this.dynamicInstanceService.create(dataFormJson);
		}
		//当操作类型在前置入参中记录为update的时候，通过动态表单的服务来更新指定的数据
		else {
			this.dynamicInstanceService.update(dataFormJson);
		}
		chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
	}
}
