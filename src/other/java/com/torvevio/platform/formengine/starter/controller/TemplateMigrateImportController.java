/*
 * Manages uploaded template migration files: searching upload records, uploading a new file with a
 * code and description, and executing the import of an uploaded record. Upload and execute take
 * the caller's Principal from the request and pass it to TemplateMigrateImportService, which does
 * all the persistence and import work. The id of the record that upload returns is the one execute
 * and the analysis endpoints take. Each handler serializes its result through buildHttpReslutW
 * with the creator and executor associations, and reports failures through the inherited exception
 * response.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.migrate.TemplateMigrateImportService;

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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api("TemplateMigrateImportController")
@RestController
@RequestMapping(value = "/v1/formengine/migrationImports")
public class TemplateMigrateImportController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateMigrateImportController.class);

    @Autowired
    private TemplateMigrateImportService templateMigrateImportService;

    @ApiOperation(value = "按照条件搜索上传记录，不支持模糊查询")
    @RequestMapping(value = "/findByConditions", method = RequestMethod.GET)
    public ResponseModel findByConditions(
            @ApiParam(name = "code", value = "编码") String code,
            @ApiParam(name = "fileName", value = "文件名") String fileName,
            @ApiParam(name = "creator", value = "上传人账户") String creator,
            @ApiParam(name = "executed", value = "是否已执行") Boolean executed,
            @ApiParam(name = "executor", value = "执行人账户") String executor,
            @PageableDefault(50) Pageable pageable) {
        // @PageableDefault(50) sets a page size of 50 when the client sends none. For example,
        // ?page=2 returns items 100 to 149 under Spring's zero-based paging.
        try {
            // The service takes pageable first, followed by the filters in the same order as the
            // request parameters.
            Page<TemplateMigrateImportEntity> page = this.templateMigrateImportService.findByConditions(pageable, code, fileName, creator, executed, executor);
            return this.buildHttpReslutW(page, new String[]{"creator", "executor"});
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * code, migrateDesc and file are all required. Spring rejects a request missing any of them
     * before the method runs, so this try block never sees that failure.
     */
    @ApiOperation(value = "上传文件")
    @RequestMapping(value = "/upload", method = RequestMethod.POST)
    public ResponseModel upload(
            @RequestParam(name = "code") @ApiParam(name = "code", value = "编码") String code,
            @RequestParam(name = "migrateDesc") @ApiParam(name = "migrateDesc", value = "上传文件描述") String migrateDesc,
            Principal currentUser,
            @RequestParam(name = "file", required = true) @ApiParam(required = true, name = "file", value = "上传的文件对象") MultipartFile file) {
        try {
            // The caller's Principal is passed through with the file. The returned upload record
            // is serialized with its creator and executor associations.
            TemplateMigrateImportEntity entity = templateMigrateImportService.upload(code, migrateDesc, currentUser, file);
            return this.buildHttpReslutW(entity, "creator", "executor");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "执行某次上传文件的导入信息插入")
    @RequestMapping(value = "/execute", method = RequestMethod.POST)
    public ResponseModel execute(
            @RequestParam(name = "templateMigrateImportId") @ApiParam(name = "templateMigrateImportId", value = "上传记录ID") String templateMigrateImportId,
            Principal currentUser) {
        try {
            // Runs the import for one upload record on behalf of currentUser. The returned record
            // is serialized with the same association names as the upload response.
            TemplateMigrateImportEntity entity = templateMigrateImportService.execute(templateMigrateImportId, currentUser);
            return this.buildHttpReslutW(entity, "creator", "executor");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }
}
