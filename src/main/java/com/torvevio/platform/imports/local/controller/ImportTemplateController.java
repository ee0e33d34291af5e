/*
 * Exposes REST endpoints under /v1/importTemplateController for creating, updating and reading
 * import templates, and for downloading a template file by business code. Each JSON endpoint
 * delegates to ImportTemplateService and wraps the result through the base controller; a
 * RuntimeException is logged and then turned into an error response. The download endpoint writes
 * raw bytes to the servlet response instead of returning a model.
 */
package com.torvevio.platform.imports.local.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.imports.local.entity.ImportTemplateEntity;
import com.torvevio.platform.imports.local.service.ImportTemplateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "导入模板控制器", value = "导入模板控制器，提供导入模板的创建、修改以及下载功能")
@RestController
@RequestMapping(value = "/v1/importTemplateController")
public class ImportTemplateController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImportTemplateController.class);

    private ImportTemplateService importTemplateService;

    /**
     * Constructor injection; the service is the only collaborator, and every endpoint calls it.
     */
    public ImportTemplateController(ImportTemplateService importTemplateService) {
        this.importTemplateService = importTemplateService;
    }

    /**
     * Sends back the saved entity returned by the service, not the request body; only unchecked
     * exceptions are caught here.
     */
    @PostMapping("")
    @ApiOperation("新增")
    public ResponseModel create(
            @RequestBody @ApiParam(name = "importTemplateEntity", value = "导入模板数据") ImportTemplateEntity importTemplateEntity) {
        try {
            ImportTemplateEntity current = importTemplateService.create(importTemplateEntity);
            return buildHttpResultW(current, "");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Same flow as create: the service's result is returned, and a RuntimeException becomes an
     * error response rather than propagating.
     */
    @PatchMapping("")
    @ApiOperation("修改")
    public ResponseModel update(
            @RequestBody @ApiParam(name = "importTemplateEntity", value = "导入模板数据") ImportTemplateEntity importTemplateEntity) {
        try {
            ImportTemplateEntity current = importTemplateService.update(importTemplateEntity);
            return buildHttpResultW(current, "");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @GetMapping("/{id}")
    @ApiOperation("按照主键查询导入模板")
    public ResponseModel findById(
            @PathVariable("id") @ApiParam(name = "id", value = "主键") String id) {
        try {
            ImportTemplateEntity current = importTemplateService.findById(id);
            return buildHttpResultW(current, "");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Reads the file bytes and the template record separately by the same code, then chooses the
     * download name.
     */
    @ApiOperation("按照业务编码下载导入模板")
    @RequestMapping(value = "/download", method = RequestMethod.GET)
    public void download(HttpServletRequest request, HttpServletResponse response, 
            @ApiParam(name = "code", value = "导入业务编码", required = true) @RequestParam("code") String code)
            throws IOException {
        byte[] bytes = importTemplateService.download(code);
        ImportTemplateEntity current = importTemplateService.findByCode(code);
        String fileName = current.getOriginalFileName();
        // StringUtils.isEmpty is true for both null and "". A template with originalFileName
        // "orders.xlsx" downloads under that name, while one without it falls back to the stored
        // renamed fileName.
        if(StringUtils.isEmpty(fileName)) {
            fileName = current.getFileName();
        }
        // With no bytes, the method returns without writing a body, so the client gets an empty
        // response rather than a file.
        if (bytes == null) {
            return;
        }
        writeResponseFile(request, response, bytes, fileName);
    }
}
