/*
 * Exposes a POST endpoint that asks the migrate service for a zip export of form and list
 * templates and sends it back as a file download. When the export fails or returns no bytes, the
 * exception is logged and a ResponseModel error is written as a UTF-8 JSON body instead. The error
 * model is built by the base class helper and serialized with fastjson.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.TemplateMigrateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("TemplateMigrateController")
@RestController
@RequestMapping(value = "/v1/formengine/migrations")
public class TemplateMigrateController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(TemplateMigrateController.class);

	@Autowired
	private TemplateMigrateService templateMigrateService;

	/**
	 * Every parameter is optional at the HTTP level, so bad combinations are rejected by the
	 * service. For example, missing both id arrays comes back as error JSON, not as a
	 * request-binding failure.
	 */
	@ApiOperation("导出指定数据编号的列表模板和表单模板信息，包括模板的全部关联信息，以及相关附件信息")
	@RequestMapping(value = "", method = RequestMethod.POST)
	public void export(@ApiParam(name = "templateFormIds", value = "需要导出表单模板数据编号信息", required = false) @RequestParam(name = "templateFormIds", required = false) String[] templateFormIds,
			@ApiParam(name = "listTemplateIds", value = "需要导出列表模板数据编号信息（虽然V1.1版本不支持列表模板）", required = false) @RequestParam(name = "listTemplateIds", required = false) String[] listTemplateIds,
			@ApiParam(name = "exportItems", value = "导出的表单模板支持过滤特定的模板类型（例如不导出某个表单模板打印模板），这里说明这些模板的导出设定", required = false) @RequestParam(name = "exportItems", required = false) Boolean[] exportItems,
			HttpServletResponse response) {
		try {
			byte[] result = templateMigrateService.export(templateFormIds, listTemplateIds, exportItems);

			// A null or zero-length result counts as a failure, so an empty zip is never offered
			// for download; throwing routes it to the catch block below.
			if (result == null || result.length == 0) {
				throw new IllegalArgumentException("没有任何下载信息，很大几率原因是导出逻辑出现错误!!");
			}

			// Joining without a separator gives a name such as "<random uuid>.zip", so each
			// download gets a distinct file name.
			String fileName = StringUtils.join(new String[] { UUID.randomUUID().toString(), ".zip" });
			writeResponseFile(response, result, fileName);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// Because this call runs inside the catch block, any exception it throws leaves export
			// unhandled.
			printErrorMessage(buildHttpReslutForException(e), response);
		}
	}

	/**
	 * The content type is set before the output stream is obtained. An IOException is rethrown
	 * unchecked as IllegalArgumentException with the original as its cause.
	 */
	private void printErrorMessage(ResponseModel errorMessage, HttpServletResponse response) {
		response.setContentType("application/json;charset=UTF-8");

		OutputStream out = null;
		try {
			out = response.getOutputStream();
			out.write(JSONObject.toJSONString(errorMessage).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
