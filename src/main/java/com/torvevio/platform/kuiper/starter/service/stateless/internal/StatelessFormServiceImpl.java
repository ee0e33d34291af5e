/*
 * Resolves a form template code and an operation type to a named service method and runs it
 * through ServicableMethodService. The lookup name is the last segment of the code, followed by
 * Service. and the type. The method info found under that name is then invoked with the caller's
 * InvokeParams. The three annotated entry points validate code, cversion and data and go through
 * the private invoke. The controller instead calls getServicableMethodInfo and then the public
 * invoke directly.
 */
package com.torvevio.platform.kuiper.starter.service.stateless.internal;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.kuiper.starter.service.stateless.StatelessFormService;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StatelessFormServiceImpl implements StatelessFormService {

	private static final String CREATE = "create";
	private static final String UPDATE = "update";
	private static final String FIND_DETAILS_BY_ID = "findDetailsById";
	@Autowired
	private ServicableMethodService servicableMethodService;
	
	/**
	 * After validation, resolves the entity's Service.create and invokes it inside a transaction.
	 */
	@NebulaServiceMethod(name = "StatelessService.create", desc = "无状态-保存", scope = NebulaServiceMethod.ScopeType.WRITE)
	@Transactional
	@Override
	public Object create(@ServiceMethodParam(name = "code") String code, @ServiceMethodParam(name = "cversion") String cversionP, InvokeParams invokeParams) {
		return invoke(code, cversionP, invokeParams, CREATE);
	}

	@NebulaServiceMethod(name = "StatelessService.update", desc = "无状态-修改", scope = NebulaServiceMethod.ScopeType.WRITE)
	@Transactional
	@Override
	public Object update(@ServiceMethodParam(name = "code") String code, @ServiceMethodParam(name = "cversion") String cversionP, InvokeParams invokeParams) {
		return invoke(code, cversionP, invokeParams, UPDATE);
	}
	
	/**
	 * Declares returnPropertiesFilter data, which the controller's wrapResult would split into the
	 * single property name data when this method's info is used.
	 */
	@NebulaServiceMethod(name = "StatelessService.findDetailsById", desc = "无状态-查询明细", scope = NebulaServiceMethod.ScopeType.READ, returnPropertiesFilter = "data")
	@Transactional
	@Override
	public Object findDetailsById(@ServiceMethodParam(name = "code") String code, @ServiceMethodParam(name = "cversion") String cversionP, InvokeParams invokeParams) {
		return invoke(code, cversionP, invokeParams, FIND_DETAILS_BY_ID);
	}
	
	@Override
	public ServicableMethodInfo getServicableMethodInfo(String code, String type) {
		// Only code is checked here, because type comes from the caller's constants.
		Validate.notBlank(code, "模板业务编号不能为空");
		String serviceName = jointStaticServiceName(code, type);
		ServicableMethodInfo servicableMethodInfo = servicableMethodService.findDetailsByName(serviceName);
		// A missing method info fails with IllegalArgumentException naming the computed service
		// name, for example OrderService.update.
		Validate.notNull(servicableMethodInfo, "根据服务名%s，没有查询到服务的相关信息，请检查!!", serviceName);
		return servicableMethodInfo;
	}

	private Object invoke(String code, String cversion, InvokeParams invokeParams, String methodType) {
		// Unlike getServicableMethodInfo, this path also requires a non-blank cversion and
		// non-null data before any lookup.
		validateParams(code, cversion, invokeParams);
		
		String serviceName = jointStaticServiceName(code, methodType);
		ServicableMethodInfo servicableMethodInfo = servicableMethodService.findDetailsByName(serviceName);
		Validate.notNull(servicableMethodInfo, "根据服务名%s，没有查询到服务的相关信息，请检查!!", serviceName);
		
		return invoke(servicableMethodInfo, invokeParams);
	}
	
	/**
	 * 调用具体的Service方法
	 * 
	 * @param servicableMethodInfo
	 * @param invokeParams
	 * @return
	 */
	@Transactional
	@Override
	public Object invoke(ServicableMethodInfo servicableMethodInfo, InvokeParams invokeParams) {
		Validate.notNull(invokeParams, "业务数据不存在");
		Object result = null;
		try {
			// Any failure in the target method, checked or unchecked, is rethrown as
			// IllegalArgumentException carrying only the message, which keeps the controller's
			// RuntimeException handler applicable.
			result = servicableMethodService.invoke(servicableMethodInfo.getName(), invokeParams);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		return result;
	}
	
	private String jointStaticServiceName(String code, String type) {
		// StringUtils.split treats each character of the separator string as a separator, so both
		// backslash and dot split the code and empty segments are dropped. For example,
		// com.demo.Order gives [com, demo, Order], and with type create the name becomes
		// OrderService.create.
		String[] packageArr = StringUtils.split(code, "\\.");
		// A code made only of separators, such as ..., yields an empty array and is rejected here.
		Validate.isTrue(packageArr.length > 0, "code非法");
		String entityClassName = packageArr[packageArr.length - 1];
		return StringUtils.join(new String[] {entityClassName, "Service." , type});
	}
	
	private void validateParams(String code, String cversion, InvokeParams invokeParams) {
		Validate.notBlank(code, "模板业务编号不能为空");
		Validate.notBlank(cversion, "模板业务版本号不能为空");
		Validate.notNull(invokeParams, "业务数据不存在");
	}
}
