/*
 * Exposes REST endpoints under /v1/runtimeDefinitions for creating, fully replacing, looking up
 * and running rule definitions. Create and update bind a JSON string to RuleDefinitionEntity, read
 * an uploaded layout file as UTF-8 JSON, and pass both to RuleDefinitionService. Lookup goes to
 * the same service by code and version. Execution flattens request parameters into an input map
 * for RuntimeDefinitionService. Each handler logs failures and builds its error reply through the
 * base controller.
 */
package com.torvevio.platform.mars.controller;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.mars.entity.RuleDefinitionEntity;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeDefinitionService;
import com.torvevio.platform.mars.service.RuleDefinitionService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 规则模型定义信息的REST控制器
 *
 */
@RestController
@RequestMapping("/v1/runtimeDefinitions")
public class RuntimeDefinitionController extends BaseController {

	/**
	 * Shared by all handlers to log a failure, with its stack trace, before the error reply is
	 * built.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeDefinitionController.class);

	/**
	 * Runs a definition against caller inputs; used only by the process endpoint.
	 */
	@Autowired
	private RuntimeDefinitionService runtimeDefinitionService;
	/**
	 * Persists and loads definitions; used by create, update and lookup.
	 */
	@Autowired
	private RuleDefinitionService ruleDefinitionService;

	/**
	 * 针对一个新的规则定义，进行创建操作。注意：创建操作时，规则定义的基本信息和附属信息，都不能包含ID信息，具体的信息结构可参见文档示例
	 * 
	 * @param runtimeDefinitionJson 规则定义信息
	 * @param file                  前端布局文件排版信息
	 */
	@ApiOperation("针对一个新的规则定义，进行创建操作。注意：创建操作时，规则定义的基本信息和附属信息，都不能包含ID信息，具体的信息结构可参见文档示例")
	@PostMapping("")
	public ResponseModel create(
			@RequestParam("runtimeDefinition") @ApiParam(name = "runtimeDefinition", value = "符合前后端规则定义数据结构描述的json信息") String runtimeDefinitionJson,
			@RequestParam("file") @ApiParam(name = "file", value = "前端布局文件排版信息") MultipartFile file) {
		// The file is read before any parsing, so an unreadable upload is reported with the
		// IOException branch and nothing is handed to the service.
		try {
			byte[] fileContent = file.getBytes();
			// The JSON text is parsed to a generic object first and then converted to the entity;
			// malformed JSON raises a fastjson runtime exception handled by the first catch.
			RuleDefinitionEntity definition = JSON.toJavaObject(JSON.parseObject(runtimeDefinitionJson),
					RuleDefinitionEntity.class);
			// The service returns the stored definition, which replaces the local reference and
			// becomes the reply body; the third argument is always null here.
			definition = this.ruleDefinitionService.create(definition, JSON.parseObject(new String(fileContent, StandardCharsets.UTF_8)), null);
			// The empty array names no extra property paths, unlike the lookup endpoint.
			return super.buildHttpResultW(definition, new String[] {});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		} catch (IOException e) {
			// Only file.getBytes() can raise this, so the message points the caller at the upload
			// rather than at the JSON.
			LOGGER.error(e.getMessage(), e);
			ResponseModel error = new ResponseModel();
			error.setErrorMsg("错误的文件上传内容，请检查!!");
			error.setMessage(e.getMessage());
			// An upload failure is returned as an E503 response with success false, not through
			// buildHttpResultForException.
			error.setResponseCode(ResponseCode.E503);
			error.setSuccess(false);
			return error;
		}
	}

	/**
	 * 针对一个已有的规则定义，进行该规则定义的全量修改。所谓全量修改，就是之前的规则定义信息会全部作废
	 * 
	 * @param runtimeDefinitionJson 规则定义信息
	 * @param file                  前端布局文件排版信息
	 */
	@ApiOperation("针对一个已有的规则定义，进行该规则定义的全量修改。所谓全量修改，就是之前的规则定义信息会全部作废")
	@PatchMapping("")
	public ResponseModel update(
			@RequestParam("runtimeDefinition") @ApiParam(name = "runtimeDefinition", value = "符合前后端规则定义数据结构描述的json信息") String runtimeDefinitionJson,
			@RequestParam("file") @ApiParam(name = "file", value = "前端布局文件排版信息") MultipartFile file) {
		// Same sequence as create: read the file, bind the JSON, then call the service, here its
		// update method.
		try {
			byte[] fileContent = file.getBytes();
			RuleDefinitionEntity definition = JSON.toJavaObject(JSON.parseObject(runtimeDefinitionJson),
					RuleDefinitionEntity.class);
			definition = this.ruleDefinitionService.update(definition, JSON.parseObject(new String(fileContent, StandardCharsets.UTF_8)), null);
			return super.buildHttpResultW(definition, new String[] {});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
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

	/**
	 * 通过给定的规则定义编号和版本信息，查询完整的规则描述。 规则描述信息将基于持久层存储的规则定义信息生成，并被缓存到内存中
	 * 
	 * @param code    规则编号
	 * @param version 规则版本号
	 * @return 完整的规则描述信息
	 */
	@ApiOperation("通过给定的规则定义编号和版本信息，查询完整的规则描述。规则描述信息将基于持久层存储的规则定义信息生成，并被缓存到内存中")
	@RequestMapping(value = "/findDetailsByCodeAndVersion", method = RequestMethod.GET)
	public ResponseModel findDetailsByCodeAndVersion(
			@RequestParam("code") @ApiParam(name = "code", value = "前端布局文件排版信息") String code,
			@RequestParam("version") @ApiParam(name = "version", value = "前端布局文件排版信息") String version) {
		try {
			RuleDefinitionEntity result = this.ruleDefinitionService.findDetailsByCodeAndVersion(code, version);
			// These paths name the node collection and each node's inputs, outputs and nexts, so
			// the nested structure is requested for the reply.
			return super.buildHttpResultW(result, new String[] {"nodes", "nodes.inputs", "nodes.outputs", "nodes.nexts"});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 对一个指定规则定义发起请求调用，一次调用将使用一个独立的ProcessChain对象进行调用过程管理
	 * 
	 * @param code    指定规则定义编码
	 * @param version 指定规则定义版本
	 * @param request HTTP请求
	 * @return 规则调用的结果
	 */
	@ApiOperation("对一个指定规则定义发起请求调用，一次调用将使用一个独立的ProcessChain对象进行调用过程管理")
	@RequestMapping(value = "/process", method = RequestMethod.POST)
	public ResponseModel process(@RequestParam("code") String code, @RequestParam("version") String version,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			// Built fresh for each call, so no input state is shared between requests.
			Map<String, Object> inputs = new HashMap<String, Object>();
			// The servlet parameter map holds query and form parameters together, so code and
			// version also land in inputs. Example: code=a&version=1&x=5&y=1&y=2 gives {code:"a",
			// version:"1", x:"5", y:["1","2"]}.
			Map<String, String[]> parameterMap = request.getParameterMap();
			if (parameterMap != null) {
				Set<Map.Entry<String, String[]>> entrySet = parameterMap.entrySet();
				for (Map.Entry<String, String[]> entry : entrySet) {
					String key = entry.getKey();
					String[] values = entry.getValue();
					if (values == null) {
						continue;
					}
					// A single value is unwrapped to a String; two or more, or an empty array, are
					// kept as the String[] itself.
					if (values.length == 1) {
						inputs.put(key, values[0]);
					} else {
						inputs.put(key, values);
					}
				}
			}
			// The result type depends on the definition run; it may be a single object or a
			// collection.
			Object result = this.runtimeDefinitionService.process(code, version, inputs);
			// Both branches build the reply the same way; the cast only sends collections through
			// a Collection-typed argument.
			if (result instanceof Collection) {
				@SuppressWarnings("rawtypes")
				Collection results = (Collection) result;
				return super.buildHttpResultW(results, new String[] {});
			} else {
				return super.buildHttpResultW(result, new String[] {});
			}
		} catch (RuntimeException e) {
			// Any runtime failure during execution becomes an error reply instead of propagating
			// to the servlet container.
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

}
