/*
 * REST endpoints under /v1/nebula/scripts that create, update, page through, read and invoke
 * groovy scripts through ScriptService. Create and update take the entity as the JSON body and the
 * script text as a separate content parameter. Every handler catches any Exception, checked ones
 * included, logs it with its stack trace and returns an error ResponseModel.
 */
package com.torvevio.platform.core.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.service.ScriptService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 脚本（groovy）的维护与调用
 */
@RestController
@RequestMapping("/v1/nebula/scripts")
public class ScriptController extends BaseController {

	/**
	 * Shared by all handlers to log a failure before it is turned into a response.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ScriptController.class);

	@Autowired
	private ScriptService scriptService;

	@ApiOperation(value = "创建脚本，脚本内容以content参数传入")
	@RequestMapping(value = "", method = RequestMethod.POST)
	public ResponseModel create(@RequestBody ScriptEntity entity, @ApiParam(value = "脚本内容") @RequestParam(name = "content") String content) {
		try {
			// The service receives the entity from the body and the script text from the content
			// parameter separately.
			ScriptEntity scriptEntity = this.scriptService.create(entity, content);
			// The entity endpoints (create, update, the paged query and findById) all pass a
			// single empty name to buildHttpResultW.
			return buildHttpResultW(scriptEntity, new String[]{""});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "修改脚本，脚本内容以content参数传入")
	@RequestMapping(value = "", method = RequestMethod.PATCH)
	public ResponseModel update(@RequestBody ScriptEntity entity, @ApiParam(value = "脚本内容") @RequestParam(name = "content") String content) {
		try {
			ScriptEntity scriptEntity = this.scriptService.update(entity, content);
			return buildHttpResultW(scriptEntity, new String[]{""});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "按条件分页查询脚本")
	@RequestMapping(value = "/findByConditions", method = RequestMethod.GET)
	public ResponseModel findByConditions(@PageableDefault(50) Pageable pageable,
			@RequestParam(name = "name", required = false) String name,
			@RequestParam(name = "scriptCode", required = false) String scriptCode) {
		try {
			// name and scriptCode are optional and may reach the service as null. The size
			// defaults to 50, so ?page=1 asks for rows 50 to 99.
			Page<ScriptEntity> page = this.scriptService.findByConditions(pageable, name, scriptCode);
			return buildHttpResultW(page, new String[]{""});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "按ID查询脚本")
	@RequestMapping(value = "/findById", method = RequestMethod.GET)
	public ResponseModel findById(@RequestParam(name = "id") String id) {
		try {
			return buildHttpResultW(this.scriptService.findById(id), new String[]{""});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "按ID查询脚本内容")
	@RequestMapping(value = "/findContentById", method = RequestMethod.GET)
	public ResponseModel findContentById(@RequestParam(name = "id") String id) {
		try {
			// The script content goes back through buildHttpResult, without the name array used by
			// the entity endpoints.
			return buildHttpResult(this.scriptService.findContentById(id));
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "按ID调用一个或多个脚本")
	@RequestMapping(value = "/invoke", method = RequestMethod.POST)
	public ResponseModel invoke(@RequestParam(name = "ids") String[] ids, @RequestBody Map<String, Object> params) {
		try {
			// All ids and the single parameter map from the JSON body go to the service in one
			// call, and its result is wrapped unchanged.
			return buildHttpResult(this.scriptService.invoke(ids, params));
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
