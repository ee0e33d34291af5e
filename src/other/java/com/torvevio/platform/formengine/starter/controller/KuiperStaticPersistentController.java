/*
 * Read-only REST endpoints under /v1/formengine/static that query persistent class metadata. Each
 * handler passes its request values to the injected service and wraps the result with the
 * inherited buildHttpReslut helpers. Any exception is logged and turned into an error response, so
 * no handler throws to the caller. Besides the service and the logger, the handlers share no state
 * and need no call order.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.KuiperStaticPersistentService;
import com.torvevio.platform.saturn.model.PersistentClass;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 静态模型（Saturn扫描的持久化类）信息查询控制层
 */
@RestController
@RequestMapping(value = "/v1/formengine/static")
public class KuiperStaticPersistentController extends BaseController {

	/**
	 * Spring injects the single service that every handler calls for its data.
	 */
	@Autowired
	private KuiperStaticPersistentService kuiperStaticPersistentService;

	/**
	 * Shared by all handlers to log exceptions before they become error responses.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(KuiperStaticPersistentController.class);

	/**
	 * 当前接口用于查询系统中目前所有可用的静态模型信息，但是只包括静态模型本身的描述，不包括模型的一般属性描述和关联属性描述
	 */
	@ApiOperation(value = "查询系统中目前所有可用的静态模型信息，但是只包括静态模型本身的描述，不包括模型的一般属性描述和关联属性描述")
	@RequestMapping(value = "/findAllPersistentClasses", method = RequestMethod.GET)
	public ResponseModel findAllPersistentClasses(Principal opUser) {
		try {
			List<PersistentClass> results = this.kuiperStaticPersistentService.findAllPersistentClasses();
			// The list goes through the overload that takes a String array, which is passed empty
			// here.
			return buildHttpReslut(results, new String[0]);
		} catch (Exception e) {
			// The full stack trace is logged here because the client only gets the response built
			// from the exception.
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	/**
	 * 当前接口用于查询系统中目前所有可用的主静态模型信息，但是只包括静态模型本身的描述，不包括模型的一般属性描述和关联属性描述
	 */
	@ApiOperation(value = "当前接口用于查询系统中目前所有可用的主静态模型信息，但是只包括静态模型本身的描述，不包括模型的一般属性描述和关联属性描述")
	@RequestMapping(value = "/findAllMainPersistentClasses", method = RequestMethod.GET)
	public ResponseModel findAllMainPersistentClasses() {
		try {
			List<PersistentClass> results = this.kuiperStaticPersistentService.findAllMainPersistentClasses();
			return buildHttpReslut(results, new String[0]);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	/**
	 * 通过指定的静态模型完整类名，获得这个静态模型在Saturn扫描组件中的一般属性、关联属性、自定义查询等信息
	 */
	@ApiOperation(value = "通过指定的静态模型完整类名，获得这个静态模型在Saturn扫描组件中的一般属性、关联属性、自定义查询等信息")
	@RequestMapping(value = "/findByPersistentClass", method = RequestMethod.GET)
	public ResponseModel findByPersistentClass(
			@ApiParam(name = "className", value = "指定的静态模型完整类名") @RequestParam(value = "className") final String className) {
		try {
			// className comes from a required request parameter, so Spring rejects a request
			// without it before this method runs.
			PersistentClass result = this.kuiperStaticPersistentService.findByPersistentClass(className);
			// A single object uses the overload without the String array argument.
			return buildHttpReslut(result);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	/**
	 * 当前接口用于搜索查询系统中目前可用的主静态模型信息，但是只包括静态模型本身的描述，不包括模型的一般属性描述和关联属性描述 注意：如果当前未传入简单类名信息，默认返回所有的可用的主静态模型信息
	 * 该接口带分页
	 */
	@ApiOperation(value = "当前接口用于搜索查询系统中目前可用的主静态模型信息，但是只包括静态模型本身的描述，不包括模型的一般属性描述和关联属性描述"
			+ "注意：如果当前未传入简单类名信息，默认返回所有的可用的主静态模型信息" + "该接口带分页")
	@RequestMapping(value = "/findByConditions", method = RequestMethod.GET)
	public ResponseModel findByConditions(
			@ApiParam(name = "simpleClassName", value = "指定的静态模型简单类名") @RequestParam(value = "simpleClassName", required = false) String simpleClassName,
			@PageableDefault(page = 0, value = 50) Pageable pageable) {
		// simpleClassName may be null because the parameter is optional, and it is passed to the
		// service unchanged.
		try {
			// Without paging parameters, pageable is page 0 with size 50; for example,
			// page=2&size=10 asks Spring Data for rows 20 to 29, because page numbers start at
			// zero.
			Page<PersistentClass> results = this.kuiperStaticPersistentService.findByConditions(simpleClassName,
					pageable);
			return buildHttpReslut(results, new String[0]);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

}
