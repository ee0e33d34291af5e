/*
 * Exposes three read-only GET endpoints under /v1/kuiper/templateEvents that look up template
 * events, either by template id or by a single event id. Each handler passes its query parameter
 * unchanged to TemplateEventService and wraps the result with a BaseController builder. On a
 * RuntimeException it logs the message with its stack trace and returns the base class's exception
 * response instead of rethrowing.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.TemplateEventEntity;
import com.torvevio.platform.kuiper.starter.service.TemplateEventService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模板事件的控制控制层
 * @className TemplateEventController
 * @package com.torvevio.platform.kuiper.starter.controller
 */
@Api(value = "TemplateEventController", tags = { "模板事件相关接口" })
@RestController
@RequestMapping("/v1/kuiper/templateEvents")
public class TemplateEventController extends BaseController {

	// Shared by all three handlers to record the full stack trace of a caught failure before it
	// becomes a response.
	private static final Logger LOGGER = LoggerFactory.getLogger(TemplateEventController.class);
	
	// Field-injected by Spring; the controller keeps no other state, so each request goes straight
	// through to this service.
	@Autowired
	private TemplateEventService templateEventService;
	
	@ApiOperation(value = "根据指定模板的id,查询已有的模板事件信息",
			notes = "该方法必须包含指定模板的id,且不能为空,返回所有的前后端事件")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "templateId", value = "指定的模板id", required = true)
	})
	@GetMapping("/findByTemplateId")
	public ResponseModel findByTemplateId(@RequestParam("templateId") String templateId) {
		try {
			// The required templateId is forwarded as given: Spring rejects a request that lacks
			// it, but an empty string still reaches the service.
			List<TemplateEventEntity> result = this.templateEventService.findByTemplateId(templateId);
		    // No extra names go to the builder for this plain list, unlike the two detail lookups
		    // below.
		    return buildHttpResultW(result);
		} catch (RuntimeException e) {
		    LOGGER.error(e.getMessage(), e);
		    return buildHttpResultForException(e);
		}
	}
	
	@ApiOperation(value = "根据指定事件id,查询事件详情信息",
			notes = "该方法必须包含事件的id,且不能为空,返回指定的事件详情")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "id", value = "选定的事件id", required = true)
	})
	@GetMapping("/findDetailById")
	public ResponseModel findDetailById(@RequestParam("id") String id) {
		try {
			TemplateEventEntity result = this.templateEventService.findDetailById(id);
		    // The "template" name passed here and in findDetailsByTemplateId is what sets the
		    // detail responses apart from the plain list.
		    return buildHttpResultW(result, "template");
		} catch (RuntimeException e) {
		    LOGGER.error(e.getMessage(), e);
		    return buildHttpResultForException(e);
		}
	}
	
	@ApiOperation(value = "根据指定模板id,查询所有事件详情信息", 
			notes = "该方法必须包含模板的id,且不能为空,返回该模板所有的事件详情")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "templateId", value = "指定模板id", required = true)
	})
	@GetMapping("/findDetailsByTemplateId")
	public ResponseModel findDetailsByTemplateId(@RequestParam("templateId") String templateId) {
		try {
			// The service returns a Set here, while findByTemplateId gets a List for the same
			// template id.
			Set<TemplateEventEntity> result = this.templateEventService.findDetailsByTemplateId(templateId);
		    return buildHttpResultW(result, "template");
		} catch (RuntimeException e) {
		    LOGGER.error(e.getMessage(), e);
		    return buildHttpResultForException(e);
		}
	}
}
