/*
 * Exposes HTTP endpoints under /v1/nebula/dictImport for a two-step dictionary import. upload
 * stores a file and returns its import record, and execute then runs a previously uploaded record
 * by its id. findDetailsById returns one record and findAll returns every record. Each handler
 * delegates to DictImportService and wraps the result with the inherited buildHttpResultW, passing
 * the property names it lists. Any RuntimeException is logged and turned into an error
 * ResponseModel, so callers always get a model back instead of an exception.
 */
package com.torvevio.platform.dictionary.service.local.controller;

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

@Api(value = "DictImportController")
@RestController
@RequestMapping(value = "/v1/nebula/dictImport")
public class DictImportController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(DictImportController.class);

	@Autowired
	private DictImportService dictImportService;

	@ApiOperation("上传迁入文件")
	@RequestMapping(value = "/upload", method = { RequestMethod.POST })
	public ResponseModel upload(MultipartFile file) {
		try {
			DictImportVo entity = dictImportService.upload(file);
			// Passes "creator" and "executor" to the builder together with the stored record.
			return this.buildHttpResultW(entity, "creator", "executor");
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@PostMapping("execute")
	@ApiOperation("根据ID执行导入")
	public ResponseModel execute(
		@RequestParam @ApiParam("导入ID")String id,
		@RequestParam( defaultValue = "0") @ApiParam("导入执行模式"
									+ "0：已存在跳过，1：已存在新增，2：已存在更新") Integer mode) {
		try {
			DictImportVo migrateImport = dictImportService.execute(id, mode);
			// "detail" matches the property through which DictImportEntity links its
			// DictImportDetailEntity.
			return this.buildHttpResultW(migrateImport, "detail");
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("根据ID查询详情")
	@GetMapping("findDetailsById")
	public ResponseModel findDetailsById(@RequestParam(required = true) @ApiParam(value = "主键ID", required = true) String id) {
		try {
			DictImportVo migrateImport = dictImportService.findDetailsById(id);
			return this.buildHttpResultW(migrateImport, "detail");
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@GetMapping("findAll")
	@ApiOperation("查询数据字典导入日志")
	public ResponseModel findAll() {
		try {
			List<DictImportVo> migrateImports = dictImportService.findAll();
			// The list call names "createUser" and "executeUser" instead of the
			// "creator"/"executor" used by upload.
			return this.buildHttpResultW(migrateImports, "createUser", "executeUser");
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}
}
