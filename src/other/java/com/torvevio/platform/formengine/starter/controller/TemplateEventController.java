/*
 * Exposes read-only REST endpoints under /v1/formengine/templateEvents that fetch template events
 * through TemplateEventService and wrap them in a ResponseModel. Each handler catches every
 * exception, logs it and returns an error response instead, and none of the results is cached. The
 * lookup of events by template id passes no related property paths, while the single-event and
 * detailed lookups pass the "template" path.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.TemplateEventEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.TemplateEventService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 
 * <p>
 * <b>模型驱动表单模板引擎平台</b>：模板事件前后台交换api
 * <p>
 */
@Api(value = "TemplateEventController", tags = "模板事件相关接口")
@RestController
@RequestMapping("/v1/formengine/templateEvents")
public class TemplateEventController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(TemplateEventController.class);

	/**
	 * Single data source for all three endpoints; the controller holds no event state itself.
	 */
	@Autowired
	private TemplateEventService templateEventService;

	/**
	 * 根据指定模板的id,查询已有的模板事件信息
	 * 
	 * @param templateId 指定模板id
	 * @return 模板事件信息
	 */
	@ApiOperation(value = "根据指定模板的id,查询已有的模板事件信息", notes = "该方法必须包含指定模板的id,且不能为空,返回所有的前后端事件")
	@ApiImplicitParams(value = {
			@ApiImplicitParam(name = "templateId", value = "指定的模板id", required = true) })
	@RequestMapping(value = "/findByTemplateId", method = RequestMethod.GET)
	public ResponseModel findByTemplateId(@RequestParam("templateId") String templateId) {
		// templateId is required, so a request without it is rejected by Spring before this try
		// block and never gets the wrapped error response.
		try {
			List<TemplateEventEntity> result = templateEventService.findByTemplateId(templateId);
			// The empty array means no related property paths are passed; the List keeps whatever
			// order the service returned.
			return buildHttpReslutW(result, new String[] {});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	/**
	 * 根据指定事件id,查询事件详情信息
	 * 
	 * @param id 指定的事件id
	 * @return 事件详情信息
	 */
	@ApiOperation(value = "根据指定事件id,查询事件详情信息", notes = "该方法必须包含事件的id,且不能为空,返回指定的事件详情")
	@ApiImplicitParams(value = { @ApiImplicitParam(name = "id", value = "选定的事件id", required = true) })
	@RequestMapping(value = "/findDetailById", method = RequestMethod.GET)
	public ResponseModel findDetailById(@RequestParam("id") String id) {
		try {
			TemplateEventEntity result = templateEventService.findDetailById(id);
			// Passing "template" as a property path is what distinguishes this detail view from
			// the plain list lookup.
			return buildHttpReslutW(result, "template");
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return buildHttpReslutForException(ex);
		}
	}

	/**
	 * 根据指定模板id,查询所有事件详情信息
	 * 
	 * @param templateId 指定的模板id
	 * @return 该模板所有的事件详情
	 */
	@ApiOperation(value = "根据指定模板id,查询所有事件详情信息", notes = "该方法必须包含模板的id,且不能为空,返回该模板所有的事件详情")
	@ApiImplicitParams(value = { @ApiImplicitParam(name = "templateId", value = "指定模板id", required = true) })
	@RequestMapping(value = "/findDetailsByTemplateId", method=RequestMethod.GET)
	public ResponseModel findDetailsByTemplateId(@RequestParam("templateId") String templateId) {
		try {
			// Unlike findByTemplateId, the result type here is a Set, so this endpoint promises no
			// ordering and holds no element twice by equals.
			Set<TemplateEventEntity> result = templateEventService.findDetailsByTemplateId(templateId);
			return buildHttpReslutW(result, new String[] {"template"});
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return buildHttpReslutForException(ex);
		}
	}
}
