/*
 * Exposes two endpoints under /v1/formengine/templateLayouts that read and store a template's
 * layout JSON, keyed by template id and layout type. Each handler makes one call to
 * TemplateLayoutService and wraps the result with the inherited buildHttpReslut. If any Exception
 * occurs, the handler logs it and returns the inherited exception response instead of letting it
 * propagate.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.TemplateLayoutEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.TemplateLayoutService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("TemplateLayoutController")
@RestController
@RequestMapping(value = "/v1/formengine/templateLayouts")
class TemplateLayoutController extends BaseController {

  private static final Logger LOGGER = LoggerFactory.getLogger(TemplateLayoutController.class);

  @Autowired
  private TemplateLayoutService templateLayoutService;

  @ApiOperation(value = "根据指定模板查询表单布局")
  @RequestMapping(value = "/findDetailsByTemplateId", method = RequestMethod.GET)
  public ResponseModel findDetailsByTemplateId(
      @ApiParam(name = "templateId", value = "模板编号") @RequestParam(name = "templateId") String templateId,
      @ApiParam(name = "layoutType", value = "布局类型：1.PC端；2.mobile端；3.print端 （可以不传入，如果不传入则默认查询定义的PC端样式）", required = false) @RequestParam(
          name = "layoutType", required = false) Integer layoutType) {
    try {
      // layoutType is optional on this lookup. When the request omits it, null goes to the service
      // unchanged, and the service decides what null selects.
      JSONObject layout = templateLayoutService.findDetailsByTemplateId(templateId, layoutType);
      return buildHttpReslut(layout);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpReslutForException(e);
    }
  }


  /**
   * This handler is mapped to both POST and PATCH on the base path, so creation and update share
   * it. Unlike the lookup, layoutType is required here, and the request body is bound as a raw
   * JSONObject.
   */
  @ApiOperation(value = "根据模板编号保存当前模板的各种类型的布局信息",
      notes = "默认情况下并不推荐使用该方法进行创建/更新操作")
  @RequestMapping(value = "", method = { RequestMethod.POST, RequestMethod.PATCH })
  public ResponseModel save(
          @ApiParam(name = "templateId", value = "模板编号") @RequestParam(name = "templateId") String templateId,
          @ApiParam(name = "layoutType", value = "布局类型：1.PC端；2.mobile端；3.print端") @RequestParam(name = "layoutType") Integer layoutType,
          @ApiParam(name = "layout", value = "模板布局的json结构") @RequestBody JSONObject layout)
      throws IOException {
    try {
      // The response carries the saved entity returned by the service, not the JSON the client
      // submitted.
      TemplateLayoutEntity result = templateLayoutService.save(templateId, layoutType, layout);
      return buildHttpReslut(result);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpReslutForException(e);
    }
  }

}
