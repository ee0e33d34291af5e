/*
 * Serves a GET endpoint that exports form templates, list templates and front-end files as a zip
 * download. export hands its four optional arrays to TemplateMigrateExportService and writes the
 * returned bytes through the inherited writeResponseFile under a random file name. On a runtime or
 * I/O failure it logs the error and writes a JSON error body with printErrorMessage instead of a
 * file.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.starter.service.migrate.TemplateMigrateExportService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("TemplateMigrateController")
@RestController
@RequestMapping("/v1/kuiper/migrateExports")
public class TemplateMigrateExportController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateMigrateExportController.class);

    @Autowired
    private TemplateMigrateExportService templateMigrateExportService;

    /**
     * 导出指定数据编号的列表模板和表单模板信息，包括模板的全部关联信息，以及相关附件信息
     * @param templateFormIds
     * @param listTemplateIds
     * @param frontFileIds
     * @param exportItems
     * @param request
     * @param response
     */
    @ApiOperation(value = "导出指定数据编号的列表模板和表单模板信息，包括模板的全部关联信息，以及相关附件信息")
    @GetMapping("export")
    public void export(
            @ApiParam(name = "templateFormIds", value = "需要导出表单模板数据编号信息", required = false)
            @RequestParam(name = "templateFormIds", required = false) String[] templateFormIds,
            @ApiParam(name = "listTemplateIds", value = "需要导出列表模板数据编号信息", required = false)
            @RequestParam(name = "listTemplateIds", required = false) String[] listTemplateIds,
            @ApiParam(name = "frontFileIds", value = "需要导出的前端头函数信息", required = false)
            @RequestParam(name = "frontFileIds", required = false) String[] frontFileIds,
            @ApiParam(name = "exportItems", value = "导出的表单模板支持过滤特定的模板类型（例如不导出某个表单模板打印模板），这里说明这些模板的导出设定", required = false)
            @RequestParam(name = "exportItems", required = false) Boolean[] exportItems,
            HttpServletRequest request,
            HttpServletResponse response){
        // Absent request parameters arrive as null arrays and are passed to the service unchanged.
        try {
            byte[] result = templateMigrateExportService.export(templateFormIds, listTemplateIds, frontFileIds,exportItems);
            // A null or empty byte array counts as a failed export, and because
            // IllegalArgumentException is a RuntimeException, the catch below turns it into the
            // JSON error response instead of an empty download.
            if (result == null || result.length == 0) {
                throw new IllegalArgumentException("没有任何下载信息，很大几率原因是导出逻辑出现错误!!");
            }
            // StringUtils.join uses no separator, so the name is a random UUID followed directly
            // by .zip and each export gets a fresh name.
            String fileName = StringUtils.join(new String[]{UUID.randomUUID().toString(), ".zip"});
            super.writeResponseFile(request, response, result, fileName);
        } catch (RuntimeException | IOException e) {
            // This method returns void and has no ResponseModel to return, so the error model from
            // buildHttpResultForException is written into the response body instead.
            LOGGER.error(e.getMessage(), e);
            this.printErrorMessage(super.buildHttpResultForException(e), response);
        }
    }

    /**
     * Serializes the error model with fastjson and writes it as UTF-8 bytes, which matches the
     * charset declared in the content type.
     */
    private void printErrorMessage(ResponseModel errorMessage, HttpServletResponse response) {
        response.setContentType("application/json;charset=UTF-8");
        OutputStream out = null;
        try {
            out = response.getOutputStream();
            out.write(JSON.toJSONString(errorMessage).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // An IOException while writing the error is rethrown unchecked from inside export's
            // catch block, so it propagates out of export rather than being handled there.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
