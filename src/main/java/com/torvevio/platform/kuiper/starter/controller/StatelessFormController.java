/*
 * Exposes REST endpoints under /v1/nebula/statelessForm that save, update and fetch form business
 * data by running a service method chosen at runtime. Each endpoint first asks
 * StatelessFormService for the method info that matches the template code plus an operation type.
 * It then invokes that method with the request data and passes the result, together with the same
 * method info, to wrapResult to build the ResponseModel. Runtime exceptions from the lookup or the
 * invocation are logged and turned into an error response instead of propagating.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.kuiper.starter.service.stateless.StatelessFormService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 向外界暴露的无状态-表单模式服务
 */
@Api(value = "StatelessFormController", tags = { "向外界暴露的无状态表单代理接口" })
@RestController
@RequestMapping(value = "/v1/nebula/statelessForm")
public class StatelessFormController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatelessFormController.class);
	// The service appends these operation types to the entity name taken from the code, so create
	// with code a.b.Order resolves to OrderService.create. They must match the names that the
	// ServicableMethodService lookup knows.
	private static final String CREATE = "create";
	private static final String UPDATE = "update";
	private static final String FIND_DETAILS_BY_ID = "findDetailsById";

	@Autowired
	private StatelessFormService statelessFormService;

	@ApiOperation(value = "无状态表单保存业务", notes = "该方法必须传入表单模板code，业务数据jsonData")
	@PostMapping(value = "")
	public ResponseModel create(@RequestParam("code") String code, @RequestBody InvokeParams invokeParams) {
		// Both the lookup and the invocation can throw. The service rethrows invocation failures
		// as IllegalArgumentException, which is a RuntimeException, so this catch handles them and
		// returns an error model.
		try {
			ServicableMethodInfo servicableMethodInfo = statelessFormService.getServicableMethodInfo(code, CREATE);
			Object result = statelessFormService.invoke(servicableMethodInfo, invokeParams);
			return wrapResult(result, servicableMethodInfo);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "无状态表单更新业务", notes = "该方法必须传入表单模板code，业务数据jsonData")
	@PatchMapping(value = "")
	public ResponseModel update(@RequestParam("code") String code, @RequestBody InvokeParams invokeParams) {
		try {
			// Same flow as create and differs only in the operation type, so the resolved method
			// is the entity's Service.update.
			ServicableMethodInfo servicableMethodInfo = statelessFormService.getServicableMethodInfo(code, UPDATE);
			Object result = statelessFormService.invoke(servicableMethodInfo, invokeParams);
			return wrapResult(result, servicableMethodInfo);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "无状态表单查询业务", notes = "该方法必须传入表单模板code，业务数据主键")
	@GetMapping(value = "/findDetailsById")
	public ResponseModel findDetailsById(@RequestParam("code") String code, String id) {
		try {
			ServicableMethodInfo detailServicableMethodInfo = statelessFormService.getServicableMethodInfo(code, FIND_DETAILS_BY_ID);
			// The single id is wrapped in a new map under key id because the target method gets
			// its arguments only through InvokeParams. A request without an id parameter leaves
			// the value null rather than failing here.
			Object result = statelessFormService.invoke(detailServicableMethodInfo, new InvokeParams(new HashMap<String, Object>() {{ put("id", id); }}));
			return wrapResult(result, detailServicableMethodInfo);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	// Turns a service result into a ResponseModel, passing the method info's
	// returnPropertiesFilter as a list of property names split on commas. For example, id,name
	// becomes [id, name], and a blank filter becomes an empty array.
	private ResponseModel wrapResult(Object result, ServicableMethodInfo servicableMethodInfo) {
		try {
			if (result == null) {
				// A null result still counts as success: the model carries the current
				// epoch-millisecond time and code E0, with no data.
				return new ResponseModel(new Date().getTime(), null, ResponseCode.E0, null);
			} else if (Page.class.isAssignableFrom(result.getClass())) {
				// Page is checked before Iterable because a Spring Data Page is itself Iterable.
				// This order makes pages reach buildHttpResultW typed as Page rather than as a
				// plain Iterable.
				Page<?> yourPage = (Page<?>) result;
				return buildHttpResultW(yourPage, StringUtils.isBlank(servicableMethodInfo.getReturnPropertiesFilter()) ? new String[0] : servicableMethodInfo.getReturnPropertiesFilter().split(","));
			} else if (Iterable.class.isAssignableFrom(result.getClass())) {
				Iterable<?> iterable = (Iterable<?>) result;
				return buildHttpResultW(iterable, StringUtils.isBlank(servicableMethodInfo.getReturnPropertiesFilter()) ? new String[0] : servicableMethodInfo.getReturnPropertiesFilter().split(","));
			}
			return buildHttpResultW(result, StringUtils.isBlank(servicableMethodInfo.getReturnPropertiesFilter()) ? new String[0] : servicableMethodInfo.getReturnPropertiesFilter().split(","));
		} catch (Exception e) {
			// Any exception raised while building the response is logged and mapped to an error
			// model, the same way as endpoint failures.
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
