/*
 * Handles migration upload records over HTTP: paged search, uploading a file as a new record, and
 * executing a record's import. Each endpoint delegates to one TemplateMigrateImportService method
 * and builds its response with buildHttpResultW, naming the creator and executor properties. Any
 * RuntimeException is logged and mapped to an error response through buildHttpResultForException.
 * upload and execute also pass on the Principal that Spring resolves from the request, while
 * findByConditions filters on creator and executor accounts given as plain parameters.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.TemplateMigrateImportEntity;
import com.torvevio.platform.kuiper.starter.service.migrate.TemplateMigrateImportService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api("TemplateMigrateImportController")
@RestController
@RequestMapping("/v1/formengine/migrationImports")
public class TemplateMigrateImportController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateMigrateImportController.class);
    /**
     * The property names handed to buildHttpResultW with every result in this controller, and all
     * three endpoints use the same pair.
     */
    private static final String EXECUTOR = "executor";
    private static final String CREATOR = "creator";

    @Autowired
    private TemplateMigrateImportService templateMigrateImportService;

    @ApiOperation(value = "按照条件搜索上传记录，不支持模糊查询")
    @GetMapping("/findByConditions")
    public ResponseModel findByConditions(
            @ApiParam(name = "code", value = "编码") String code,
            @ApiParam(name = "fileName", value = "文件名") String fileName,
            @ApiParam(name = "creator", value = "上传人账户") String creator,
            @ApiParam(name = "executed", value = "是否已执行") Boolean executed,
            @ApiParam(name = "executor", value = "执行人账户") String executor,
            @PageableDefault(50) Pageable pageable
    ) {
        try {
            // The Pageable goes first, ahead of the filters, following the service's argument
            // order.
            Page<TemplateMigrateImportEntity> page = this.templateMigrateImportService.findByConditions(pageable, code, fileName, creator, executed, executor);
            return super.buildHttpResultW(page, CREATOR, EXECUTOR);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "上传文件")
    @PostMapping("/upload")
    public ResponseModel upload(
            @RequestParam(name = "code")
            @ApiParam(name = "code", value = "编码") String code,
            @RequestParam(name = "migrateDesc")
            @ApiParam(name = "migrateDesc", value = "上传文件描述") String migrateDesc,
            Principal currentUser,
            @RequestParam(name = "file", required = true)
            @ApiParam(required = true, name = "file", value = "上传的文件对象") MultipartFile file
    ) {
        try {
            // The Principal is null when the request carries no authenticated user, and it is
            // passed to the service without a check.
            TemplateMigrateImportEntity entity = this.templateMigrateImportService.upload(code, migrateDesc, currentUser, file);
            return super.buildHttpResultW(entity, CREATOR, EXECUTOR);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "执行某次上传文件的导入信息插入")
    @PostMapping("/execute")
    public ResponseModel execute(
            @RequestParam(name = "templateMigrateImportId")
            @ApiParam(name = "templateMigrateImportId", value = "上传记录ID") String templateMigrateImportId,
            Principal currentUser
    ) {
        try {
            // Both the record ID and the current user go to the service, and the record entity it
            // returns becomes the response body.
            TemplateMigrateImportEntity entity = this.templateMigrateImportService.execute(templateMigrateImportId, currentUser);
            return super.buildHttpResultW(entity, CREATOR, EXECUTOR);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
}
