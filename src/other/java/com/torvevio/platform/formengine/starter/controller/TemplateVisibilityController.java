/*
 * Exposes read-only GET endpoints that look up template visibility definitions by template id,
 * optionally narrowed by layout type and by visibility name. Each handler logs the template id at
 * debug level and delegates the lookup to the injected visibility service. It then hands the
 * result to the inherited response builder together with the property names template, attributes
 * and buttons. Any exception from the service is logged with its stack trace and turned into a
 * response by the inherited exception builder, instead of propagating to Spring.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.TemplateVisibilityEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.TemplateVisibilityService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模板可见性服务对外接口
 */
@Api(value = "TemplateVisibilityController")
@RestController
@RequestMapping(value = "/v1/formengine/templatevisibilities")
class TemplateVisibilityController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(TemplateVisibilityController.class);
	@Autowired
	private TemplateVisibilityService templateVisibilityService;

	/**
	 * 查询指定模板下的可见性定义（包括可见性所关联的属性和按钮信息）
	 * 
	 * @param templateId 模板编号
	 */
	@ApiOperation(value = "根据指定模板查询可见性")
	@RequestMapping(value = "/findDetailsByTemplateId", method = RequestMethod.GET)
	public ResponseModel findDetailsByTemplateId(@ApiParam(name = "templateId", value = "模板id") @RequestParam("templateId") String templateId) {
		LOGGER.debug("模板id:{}", templateId);
		try {
			// The service returns a set, so the response carries every matching visibility of the
			// template rather than a single one.
			Set<TemplateVisibilityEntity> templateVisibility = this.templateVisibilityService.findDetailsByTemplateId(templateId);
			return this.buildHttpReslutW(templateVisibility, "template", "attributes", "buttons");
		} catch (Exception ex) {
			// Logging here keeps the full stack trace, because the response built on the next line
			// is handed only the exception object.
			LOGGER.error(ex.getMessage(), ex);
			return this.buildHttpReslutForException(ex);
		}
	}
	/***
	 * 查询指定模板以及布局下的可视性
	 * @param templateId
	 * @param layoutType
	 */
	@ApiOperation(value = "根据指定模板和布局查询可见性")
	@RequestMapping(value = "/findDetailsByTemplateIdAndLayoutType", method = RequestMethod.GET)
	public ResponseModel findDetailsByTemplateIdAndLayoutType(
			@RequestParam @ApiParam(value = "模板id") String templateId,
			@RequestParam(defaultValue = "1")@ApiParam(value = "布局 1：PC、2：移动端、3：打印端", required = true) Integer layoutType) {
		// Only templateId reaches the debug log, and layoutType is left out of it.
		LOGGER.debug("模板id:{}", templateId);
		try {
			// layoutType is 1 when the request leaves it out, so a call with only templateId
			// queries layout 1.
			Set<TemplateVisibilityEntity> templateVisibility = this.templateVisibilityService.findDetailsByTemplateIdAndLayoutType(templateId, layoutType);
			return this.buildHttpReslutW(templateVisibility, "template", "attributes", "buttons");
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return this.buildHttpReslutForException(ex);
		}
	}
	
	/**
	 * Unlike the two set-returning lookups above, this one resolves a single visibility entity, so
	 * the response wraps one object. Because visibilityName is a required request parameter,
	 * Spring rejects a request without it before this method runs, and this method's catch never
	 * sees that error.
	 */
	@ApiOperation(value = "根据指定模板、可见性名称和布局查询可见性")
	@RequestMapping(value = "/findDetailsByTemplateIdAndVisibilityNameAndLayoutType", method = RequestMethod.GET)
	public ResponseModel findDetailsByTemplateIdAndVisibilityNameAndLayoutType(
			@RequestParam @ApiParam(value = "模板id", required = true) String templateId, 
			@RequestParam @ApiParam(value = "可见性名称", required = true) String visibilityName, 
			@RequestParam(defaultValue = "1")@ApiParam(value = "布局 1：PC、2：移动端、3：打印端", required = true) Integer layoutType) {
		LOGGER.debug("模板id:{}", templateId);
		try {
			TemplateVisibilityEntity visibility = this.templateVisibilityService.findDetailsByTemplateIdAndVisibilityNameAndLayoutType(templateId, visibilityName, layoutType);
			// The same three property names are passed as in the collection lookups, so single and
			// multiple results are rendered alike.
			return this.buildHttpReslutW(visibility, "template", "attributes", "buttons");
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return this.buildHttpReslutForException(ex);
		}
	}
}
