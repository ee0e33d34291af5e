/*
 * Exposes a REST workflow for migrating configuration data into the platform: a client uploads a
 * migration file for one data type, triggers its import by record id, and can later read back one
 * import record or all records for a data type. Each endpoint passes its parameters to
 * MigrateImportService, adding the current user's account where the action is attributed to
 * someone. It then wraps the returned entity with buildHttpResultW. A RuntimeException from the
 * service is logged with its stack trace and becomes the response built by
 * buildHttpResultForException instead of propagating.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.core.entity.MigrateImportEntity;
import com.torvevio.platform.core.service.migrate.MigrateImportService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api("MigrateImportController")
@RequestMapping("/v1/kuiper/migrationsImport")
@RestController("kuiperMigrateImportController")
public class MigrateImportController extends BaseController {

    @Autowired
    private MigrateImportService migrateImportService;

    private static final Logger LOGGER = LoggerFactory.getLogger(MigrateImportController.class);

    /**
     * Stores the uploaded file as an import record for the given dataType (1 to 8, as listed in
     * the parameter doc) and returns that record; its id is what execute takes. Both parameters
     * are required, so Spring rejects a request lacking either before this method runs.
     */
    @ApiOperation(value = "上传迁入文件")
    @RequestMapping(value = "/upload", method = RequestMethod.POST)
    public ResponseModel upload(@RequestParam(name = "file", required = true) @ApiParam(required = true, value = "迁入文件对象") MultipartFile file,
                                @RequestParam @ApiParam("迁移数据类型,1:编码规则，2：数据视图，3：全局参数，4：数据字典，5：远端服务源，6：表单模版，7：列表模版，8：全局函数") Integer dataType) {
        try {
            // The user account is read on the request thread and recorded by the service against
            // the upload.
            MigrateImportEntity entity = migrateImportService.upload(file, dataType, SecurityUtils.getUserAccount());
            return buildHttpResultW(entity, "creator", "executor");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Runs the import of a previously uploaded record. mode decides how already existing data is
     * handled; an omitted mode binds to 0, which the parameter doc defines as skipping existing
     * entries.
     */
    @PostMapping(value = "execute")
    @ApiOperation(value = "根据ID执行导入")
    public ResponseModel execute(@RequestParam @ApiParam("导入ID") String id, @RequestParam(defaultValue = "0") @ApiParam("导入执行模式0：已存在跳过，1：已存在新增，2：已存在更新") Integer mode) {
        try {
            // The executing user's account is passed separately from the uploader's, so one user
            // may upload and another execute.
            MigrateImportEntity migrateImport = migrateImportService.execute(id, mode, SecurityUtils.getUserAccount());
            return buildHttpResultW(migrateImport, "detail");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The id is required, so a request without it is rejected by Spring and the service is never
     * called.
     */
    @ApiOperation(value = "根据ID查询详情")
    @GetMapping(value = "findDetailsById")
    public ResponseModel findDetailsById(@RequestParam(required = true) @ApiParam(value = "主键ID", required = true) String id) {
        try {
            MigrateImportEntity migrateImport = migrateImportService.findDetailsById(id);
            return buildHttpResultW(migrateImport, "detail");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @GetMapping(value = "findDetailsByDataType")
    @ApiOperation(value = "根据数据类型查询导入日志")
    public ResponseModel findDetailsByDataType(Integer dataType) {
        try {
            List<MigrateImportEntity> migrateImports = migrateImportService.findDetailsByDataType(dataType);
            return buildHttpResultW(migrateImports, "createUser", "executeUser");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
