/*
 * Request filter that copies the operator principal given at construction onto the context and
 * lets the chain continue. A null principal is not thrown: the failure is logged and recorded on
 * the context with this filter as the failing one, and the chain is ended.
 */
package com.torvevio.platform.formengine.starter.service.proxy.filter.request;

import com.torvevio.platform.formengine.starter.service.proxy.ServicableRequestFilter;
import com.torvevio.platform.formengine.starter.service.proxy.context.ServicableContext;
import com.torvevio.platform.formengine.starter.service.proxy.exception.ServicableException;

import java.security.Principal;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: PrincipalRequestFilter.java
 * </p>
 * <p>
 * Description: 业务层校验操作权限过滤器
 * </p>
 *
 */
public class PrincipalRequestFilter implements ServicableRequestFilter {
	private static final Logger LOGGER = LoggerFactory.getLogger(PrincipalRequestFilter.class);
	private Principal opUser;

	/**
	 * construct
	 * 
	 * @param opUser
	 */
	public PrincipalRequestFilter(Principal opUser) {
		this.opUser = opUser;
	}

	@Override
	public int getSortIndex() {
		return 0;
	}

	@Override
	public ChainLogic doFilter(ServicableContext context) throws ServicableException {
		try {
			// Validate.notNull throws NullPointerException with this message when the principal is
			// null, which the catch below turns into error state on the context.
			Validate.notNull(getOpUser(), "非法的访问 ， 操作者权限信息或已过期!!");
			context.setPrincipal(getOpUser());
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			// Errors are reported through the context and an END result rather than by throwing,
			// so callers must check the context flags.
			context.setErrFilter(this);
			context.setErrMsg(e.getMessage());
			context.setException(true);
			context.setException(e);
			return ChainLogic.END;
		}
		return ChainLogic.CONTINUE;
	}

	/**
	 * Getter method for property <tt>opUser</tt>.
	 *
	 * @return property value of opUser
	 */
	public Principal getOpUser() {
		return opUser;
	}

}
