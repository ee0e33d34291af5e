/*
 * Exposes the dictionary import workflow over HTTP: a multipart upload is handed to the service,
 * execute runs the import identified by an id in a chosen mode, and two read endpoints return one
 * import's details or the whole import log. Every endpoint forwards its parameters unchanged to
 * the injected DictImportService and wraps the returned object with buildHttpResultW, naming
 * fields for that view. Each catches RuntimeException, logs it and returns the model from
 * buildHttpResultForException, so service failures reach the client as a response body.
 */
package com.torvevio.platform.dictionary.web.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.dictionary.common.service.DictImportService;
import com.torvevio.platform.dictionary.common.vo.DictImportVo;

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

/**
 * @Description：数据字典导入上传控制层类
 */
@Api("DictImportController")
@RestController
@RequestMapping(value = "/v1/nebula/dictImport")
public class DictImportController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DictImportController.class);

    @Autowired
    private DictImportService dictImportService;

    /**
     * @Description:数据字典上传文件
     * @Param file 上传导入文件
     */
    @ApiOperation(value = "上传迁入文件")
    @RequestMapping(value = "/upload", method = RequestMethod.POST)
    public ResponseModel upload(MultipartFile file) {
        try {
            // The parameter has no binding annotation, so Spring binds the multipart part by the
            // parameter name file.
            DictImportVo entity = dictImportService.upload(file);
            return buildHttpResultW(entity, "creator", "executor");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * @Description:根据ID执行导入
     * @Param：id 导入Id
     */
    @PostMapping(value = "execute")
    @ApiOperation("根据ID执行导入")
    public ResponseModel execute(
            @RequestParam @ApiParam("导入ID") String id,
            @RequestParam(defaultValue = "0") @ApiParam("导入执行模式0：已存在跳过，1：已存在新增，2：已存在更新") Integer mode) {
        try {
            // mode falls back to 0 when the request omits it; no range check happens here, so
            // values outside 0 to 2 reach the service as given.
            DictImportVo migrateImport = dictImportService.execute(id, mode);
            return buildHttpResultW(migrateImport, "detail");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * @Description:根据ID查询详情
     */
    @ApiOperation(value = "根据ID查询详情")
    @GetMapping("findDetailsById")
    public ResponseModel findDetailsById(
            @RequestParam(required = true) @ApiParam(value = "主键ID", required = true) String id) {
        try {
            // id is mandatory, so Spring rejects a request without it before this method runs and
            // that failure never reaches this catch.
            DictImportVo migrateImport = dictImportService.findDetailsById(id);
            return buildHttpResultW(migrateImport, "detail");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * @description 查询数据字典导入日志
     */
    @GetMapping(value = "findAll")
    @ApiOperation("查询数据字典导入日志")
    public ResponseModel findAll() {
        try {
            List<DictImportVo> migrateImports = dictImportService.findAll();
            // The list is wrapped with both user field names, while the single-record endpoints
            // name detail instead.
            return buildHttpResultW(migrateImports, "createUser", "executeUser");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
