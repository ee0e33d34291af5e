/*
 * Records the current user as modifier of an instance activity after dynamic form processing. When
 * the context holds no exception it takes the user name from the Spring Security context, loads
 * the activity named by the instanceActivityId chain parameter, and passes its id and that name to
 * updateModifyer. The chain continues in both cases.
 */
package com.torvevio.platform.kuiper.starter.service.instances.handle;

import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * 动态表单处理完成后，更新活动实例的修改人信息
 */
@Component("DynamicInstanceActivityUpdateHandle")
public class DynamicInstanceActivityUpdateHandle implements InvokeResponseHandle {
	@Autowired
	private InstanceActivityService instanceActivityService;

	@Override
	public boolean handleException(InvokeProxyContext context) {
		return false;
	}

	@Override
	public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
		// An exceptional context skips the modifier update but still reaches the chain call below.
		if (!context.isException()) {
			SecurityContext securityContext = SecurityContextHolder.getContext();
			Validate.notNull(securityContext, "未发现任何用户权限信息!!");

			Authentication authentication = securityContext.getAuthentication();
			// The modifier name comes from this Authentication, so a request without one fails
			// here with NullPointerException.
			Validate.notNull(authentication, "未发现任何用户登录信息!!");

			Object instanceActivityIdValue = context.getChainParam("instanceActivityId");
			Validate.notNull(instanceActivityIdValue, "未发现指定的活动实例编号，请检查");
			String instanceActivityId = instanceActivityIdValue.toString();

			InstanceActivityEntity dbInstanceActivityEntity = instanceActivityService.findById(instanceActivityId);
			Validate.notNull(dbInstanceActivityEntity, "根据传入的活动id，未能查询到相应活动信息，请检查!!");

			// The id is taken from the loaded entity, so the update runs only for an activity that
			// was found.
			this.instanceActivityService.updateModifyer(dbInstanceActivityEntity.getId(), authentication.getName());
		}
		chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
	}

}
