/*
 * Records the logged-in user as modifier of the instance activity after a static form update call.
 * It reads the input model from the context, looks up the called service's method information, and
 * acts only for non-READ methods whose name contains .update. For those it loads the activity by
 * the model's instanceActivityId and passes its id and the user name to updateModifyer. Every path
 * that does not throw continues the chain.
 */
package com.torvevio.platform.kuiper.starter.service.instances.handle;

import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.InputParamsModel;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * 静态表单更新完成后，更新活动实例的修改人信息
 */
@Component("StaticInstanceActivityUpdateHandle")
public class StaticInstanceActivityUpdateHandle implements InvokeResponseHandle {
	@Autowired
	private InstanceActivityService instanceActivityService;
	@Autowired
	private ServicableMethodService servicableMethodService;

	@Override
	public boolean handleException(InvokeProxyContext context) {
		// Returns false for every context.
		return false;
	}

	@Override
	public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
		// An exceptional context still continues the chain here and only skips the update, unlike
		// the record handles, which return without continuing.
		if (context.isException()) {
			chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
			return;
		}

		// Authentication is required before the scope test below, so a READ call made without a
		// logged-in user also fails here.
		SecurityContext securityContext = SecurityContextHolder.getContext();
		Validate.notNull(securityContext, "未发现任何用户权限信息!!");
		Authentication authentication = securityContext.getAuthentication();
		Validate.notNull(authentication, "未发现任何用户登录信息!!");

		InputParamsModel model = (InputParamsModel) context.getChainParam(InputParamsModel.class.getName());
		Validate.notNull(model, "错误的入参模型对象，请检查!!");
		ServicableMethodInfo entity = this.servicableMethodService.findDetailsByName(model.getServiceName());
		Validate.notNull(entity, "根据服务名%s，没有查询到服务的相关信息，请检查!!", model.getServiceName());
		String usedScope = String.valueOf(entity.getUsedScope());
		// For example, a method named orderService.create with a non-READ scope is skipped, while
		// orderService.update with any scope other than READ goes on to update the modifier.
		if (StringUtils.equals(usedScope, "READ") || !StringUtils.contains(entity.getName(), ".update")) {
			chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
			return;
		}
		// The activity id is checked only for update calls, because every other call has already
		// returned above.
		Validate.notBlank(model.getInstanceActivityId(), "实例活动id信息不能为空，请检查!!");

		InstanceActivityEntity dbInstanceActivityEntity = instanceActivityService
				.findById(model.getInstanceActivityId());
		Validate.notNull(dbInstanceActivityEntity, "根据传入的活动id，未能查询到相应活动信息，请检查!!");

		this.instanceActivityService.updateModifyer(dbInstanceActivityEntity.getId(), authentication.getName());
		chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
	}

}
