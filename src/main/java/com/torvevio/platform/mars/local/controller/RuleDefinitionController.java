/*
 * Exposes REST endpoints under /v1/mars/ruleDefinitions to create, update and query rule
 * definitions, handing all real work to RuleDefinitionService. Create and update take a rule
 * definition as a JSON string plus an uploaded layout file. They parse the JSON into a
 * RuleDefinitionEntity and read the file as UTF-8 JSON text, then pass both to the service. The
 * detail query copies the loaded entity through NebulaToolkitService with a whitelist of
 * association paths before responding. Each handler logs a RuntimeException and turns it into a
 * response with buildHttpResultForException; create and update also answer a failed upload read
 * with code E503.
 */
package com.torvevio.platform.mars.local.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.mars.entity.RuleDefinitionEntity;
import com.torvevio.platform.mars.service.RuleDefinitionService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping({ "/v1/mars/ruleDefinitions" })
public class RuleDefinitionController extends BaseController {
	/**
	 * 日志记录器
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RuleDefinitionController.class);

	// Each handler calls this service exactly once; the controller adds only parsing, copying and
	// error mapping around it.
	@Autowired
	private RuleDefinitionService ruleDefinitionService;
	@Autowired
	private NebulaToolkitService nebulaToolkitService;

	@ApiOperation("针对一个新的规则定义，进行创建操作。" + "注意：创建操作时，规则定义的基本信息和附属信息，都不能包含ID信息，具体的信息结构可参见文档示例")
	@PostMapping({ "" })
	public ResponseModel create(
			@RequestParam("runtimeDefinition") @ApiParam(name = "runtimeDefinition", value = "符合前后端规则定义数据结构描述的json信息") String runtimeDefinitionJson,
			@RequestParam("file") @ApiParam(name = "file", value = "前端布局文件排版信息") MultipartFile file) {
		try {
			// The upload is read before the JSON is parsed, so an unreadable file is reported as
			// E503 even when the JSON is also malformed.
			byte[] fileContent = file.getBytes();
			JSONObject jsonObject = JSON.parseObject(runtimeDefinitionJson);
			// fastjson parse and binding errors are RuntimeExceptions, so malformed definition
			// JSON reaches the RuntimeException branch below and not the E503 branch.
			RuleDefinitionEntity definition = JSON.toJavaObject(jsonObject, RuleDefinitionEntity.class);
			// The file bytes are decoded as UTF-8 and must parse as a JSON object; the third
			// argument is always null here. The service's returned entity replaces the parsed one,
			// so the response carries what the service produced.
			definition = ruleDefinitionService.create(definition, JSON.parseObject(new String(fileContent, StandardCharsets.UTF_8)), null);
			return buildHttpResultW(definition);
		} catch (RuntimeException e) {
			// Logging the full stack trace before converting keeps the cause visible even though
			// the client gets only the converted response.
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			ResponseModel error = new ResponseModel();
			error.setErrorMsg("错误的文件上传内容，请检查!!");
			error.setMessage(e.getMessage());
			error.setResponseCode(ResponseCode.E503);
			error.setSuccess(false);
			return error;
		}
	}

	@ApiOperation("针对一个已有的规则定义，进行该规则定义的全量修改。所谓全量修改，就是之前的规则定义信息会全部作废")
	@PatchMapping({ "" })
	public ResponseModel update(
			@RequestParam("runtimeDefinition") @ApiParam(name = "runtimeDefinition", value = "符合前后端规则定义数据结构描述的json信息") String runtimeDefinitionJson,
			@RequestParam("file") @ApiParam(name = "file", value = "前端布局文件排版信息") MultipartFile file) {
		// Reads the upload first and handles errors exactly as create does; only the service call
		// differs.
		try {
			byte[] fileContent = file.getBytes();
			JSONObject jsonObject = JSON.parseObject(runtimeDefinitionJson);
			RuleDefinitionEntity definition = JSON.toJavaObject(jsonObject, RuleDefinitionEntity.class);
			// The only difference from create: the service receives the same parsed entity, parsed
			// layout JSON and null, but through update.
			definition = ruleDefinitionService.update(definition, JSON.parseObject(new String(fileContent, StandardCharsets.UTF_8)), null);
			return buildHttpResultW(definition);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		} catch (IOException e) {
			// This E503 branch repeats the one in create; a change to the response for an
			// unreadable upload must be made in both methods to keep them consistent.
			LOGGER.error(e.getMessage(), e);
			ResponseModel error = new ResponseModel();
			error.setErrorMsg("错误的文件上传内容，请检查!!");
			error.setMessage(e.getMessage());
			error.setResponseCode(ResponseCode.E503);
			error.setSuccess(false);
			return error;
		}
	}

	@ApiOperation("查询当前已创建的所有规则定义基本信息，并按照创建时间进行排序")
	@GetMapping({ "/findAll" })
	public ResponseModel findAll() {
		try {
			// The list is wrapped as returned by the service, with no whitelist copy, unlike
			// findDetailsByCodeAndVersion.
			List<RuleDefinitionEntity> result = ruleDefinitionService.findAll();
			return buildHttpResultW(result);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("通过给定的规则定义编号和版本信息，查询完整的规则描述。规则描述信息将基于持久层存储的规则定义")
	@RequestMapping(value = { "/findDetailsByCodeAndVersion" }, method = { RequestMethod.GET })
	public ResponseModel findDetailsByCodeAndVersion(
			@RequestParam("code") @ApiParam(name = "code", value = "前端布局文件排版信息") String code,
			@RequestParam("version") @ApiParam(name = "version", value = "前端布局文件排版信息") String version) {
		try {
			// Only the code and version are passed on; their format is checked by the service.
			RuleDefinitionEntity result = ruleDefinitionService.findDetailsByCodeAndVersion(code, version);
			// Only the association paths listed here are requested in the copy, and collections
			// are built as LinkedHashSet and ArrayList; a new nested association must be added to
			// this list to be requested.
			RuleDefinitionEntity target = nebulaToolkitService.copyObjectByWhiteList(result,
					RuleDefinitionEntity.class, LinkedHashSet.class, ArrayList.class, new String[] { "nodes",
							"nodes.templateNode", "nodes.ruleLockExt", "nodes.ruleAggregationExt", "nodes.ruleTimerExt",
							"nodes.inputs", "nodes.outputs", "nodes.nexts", "nodes.nexts.fromNode", "nodes.nexts.toNode" });
			// The response carries the whitelist copy, not the loaded entity. It is built with
			// buildHttpResult, while every other handler here uses buildHttpResultW.
			return buildHttpResult(target);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "按照给定的模板编码和版本，查询模板文件内容。")
	@GetMapping(value = { "/findContentByCodeAndVersion" })
	public ResponseModel findContentByCodeAndVersion(
			@ApiParam(name = "code", value = "模板编码", required = true) @RequestParam("code") String code,
			@ApiParam(name = "version", value = "版本", required = true) @RequestParam("version") String version) {
		try {
			// The content string is passed through unchanged; how a code and version with no match
			// is handled is left to the service.
			String content = ruleDefinitionService.findContentByCodeAndVersion(code, version);
			return buildHttpResultW(content);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
