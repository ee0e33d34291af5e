/*
 * Exposes process template operations as REST endpoints under v1/titan/templates, and each handler
 * forwards its request data to ProcessTemplateService. Create, update, upgrade, deploy, delete and
 * the startable search first read the caller's Principal from BaseController and pass it to the
 * service. Results are wrapped by BaseController's buildHttpResult family. Some calls pass a
 * property argument from Constants or a literal name along with the result. Every handler catches
 * RuntimeException, logs it with its stack trace and returns buildHttpResultForException instead
 * of letting it reach Spring.
 */
package com.torvevio.platform.titan.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.titan.starter.common.Constants;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.service.ProcessTemplateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程模版功能的业务模型的MVC Controller层实现
 *
 */
@Api(tags = "流程模版功能业务模型的MVC Controller层实现")
@RestController
@RequestMapping("v1/titan/templates")
public class ProcessTemplateController extends BaseController {
	/**
	 * Shared by all handlers so that each caught failure is logged before it is turned into an
	 * error response.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessTemplateController.class);

	/**
	 * Injected by Spring; it holds the lookup, persistence and engine logic that these handlers
	 * delegate to.
	 */
	@Autowired
	private ProcessTemplateService processTemplateService;

	/**
	 * Mapped to POST on the base path; the same path with PATCH is routed to update instead.
	 */
	@PostMapping("")
	@ApiOperation(value = "创建流程模版", notes = "创建流程模版，新的流程key必须在之前的库中是不存在的")
	public ResponseModel create(@RequestBody ProcessTemplateEntity processTemplateEntity) {
		try {
			Principal principal = this.getPrincipal();
			// The literal 1 is forwarded unchanged as the service's third argument.
			ProcessTemplateEntity processTemplate = this.processTemplateService.create(processTemplateEntity, principal, 1);
			// The second argument passes Constants.PROCESS_TEMPLATE_PROPERTIES_W to the builder
			// along with the saved entity; findDetailsById and upgradeVersion pass the same value.
			return this.buildHttpResultW(processTemplate, Constants.PROCESS_TEMPLATE_PROPERTIES_W);
		} catch (RuntimeException e) {
			// Only unchecked exceptions are handled here; errors and exceptions raised by Spring
			// during argument binding never reach this block.
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@PatchMapping("")
	@ApiOperation(value = "更新流程模版")
	public ResponseModel update(@RequestBody ProcessTemplateEntity processTemplateEntity) {
		try {
			Principal principal = this.getPrincipal();
			// Unlike create, no extra numeric argument is passed; the service receives only the
			// body and the caller.
			ProcessTemplateEntity processTemplate = this.processTemplateService.update(processTemplateEntity, principal);
			return this.buildHttpResultW(processTemplate, Constants.PROCESS_TEMPLATE_PROPERTIES_W);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@PatchMapping("updateGroupByProcessKey")
	@ApiOperation(value = "根据模版编码更新模版的分组信息")
	public ResponseModel updateGroupByProcessKey(
			@RequestParam @ApiParam(value = "模版编码") String processKey,
			@RequestParam @ApiParam(value = "分组ID") String groupId) {
		try {
			this.processTemplateService.updateGroupByProcessKey(processKey, groupId);
			// Returns a result with no payload, since the service call yields nothing to send
			// back.
			return this.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	/**
	 * Pageable is zero-based and defaults to size 50; for example page=2&size=10 asks the service
	 * for rows 20 through 29.
	 */
	@GetMapping("findByConditions")
	@ApiOperation(value = "分页查询流程模版", notes = "页数参数为page，第一页从0开始，分页大小参数为size（size默认为50）")
	public ResponseModel findByConditions(@PageableDefault(50) Pageable pageable,
	                                      @ApiParam(value = "流程key") @RequestParam(value = "processKey", required = false) String processKey,
	                                      @ApiParam(value = "流程名称") @RequestParam(value = "processName", required = false) String processName,
	                                      @ApiParam(value = "表单名称") @RequestParam(value = "formName", required = false) String formName,
	                                      @ApiParam(value = "是否是最后版本") @RequestParam(value = "isLastVersion", required = false) Boolean isLastVersion,
	                                      @ApiParam(value = "表单类型") @RequestParam(value = "formType", required = false) Integer formType,
	                                      @ApiParam(value = "模版状态") @RequestParam(value = "processState", required = false) Integer processState) {
		try {
			// Builds a probe entity from the optional filters; any parameter left out stays null
			// on it, and the service decides how a null field affects the query.
			ProcessTemplateEntity processTemplate = new ProcessTemplateEntity();
			processTemplate.setProcessKey(processKey);
			processTemplate.setProcessName(processName);
			processTemplate.setFormName(formName);
			// isLastVersion is a boxed Boolean, so an absent parameter is passed on as null rather
			// than false.
			processTemplate.setLastVersion(isLastVersion);
			processTemplate.setFormType(formType);
			processTemplate.setProcessState(processState);

			Page<ProcessTemplateEntity> page = this.processTemplateService.findByConditions(pageable, processTemplate);
			// The page is wrapped without a property argument, unlike the single-entity endpoints
			// above.
			return this.buildHttpResultW(page);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@GetMapping("findByProcessKey")
	@ApiOperation(value = "根据流程key查询流程模版", notes = "根据版本号倒序排序")
	public ResponseModel findByProcessKey(@ApiParam(value = "流程key") @RequestParam(value = "processKey", required = false) String processKey) {
		try {
			List<ProcessTemplateEntity> processTemplates = this.processTemplateService.findByProcessKey(processKey);
			return this.buildHttpResultW(processTemplates);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@GetMapping("findDetailsById")
	@ApiOperation(value = "根据ID查询流程模版明细", notes = "包含模版下的所有关联信息")
	public ResponseModel findDetailsById(@ApiParam(value = "流程模版ID", required = true) @RequestParam("id") String id) {
		try {
			ProcessTemplateEntity processTemplate = this.processTemplateService.findDetailsById(id);
			return this.buildHttpResultW(processTemplate, Constants.PROCESS_TEMPLATE_PROPERTIES_W);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	/**
	 * Uses PUT with a JSON body, unlike deploy and delete, which take only an id parameter.
	 */
	@PutMapping("upgradeVersion")
	@ApiOperation(value = "升级流程版本", notes = "以最新模版为本升级版本，升级版本要求当前无正在编辑的模版")
	public ResponseModel upgradeVersion(@RequestBody ProcessTemplateEntity processTemplate) {
		try {
			Principal principal = this.getPrincipal();
			ProcessTemplateEntity processTemplateEntity = this.processTemplateService.upgradeVersion(processTemplate, principal);
			return this.buildHttpResultW(processTemplateEntity, Constants.PROCESS_TEMPLATE_PROPERTIES_W);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@PostMapping("deploy")
	@ApiOperation(value = "发布流程到流程引擎", notes = "发布流程到流程引擎，发布后该流程模版将不可在进行编辑")
	public ResponseModel deploy(@ApiParam(value = "流程模版ID", required = true) @RequestParam("id") String id) {
		try {
			Principal principal = this.getPrincipal();
			// Nothing is returned to the client beyond the result built next, so success is
			// signalled only by the absence of an exception.
			this.processTemplateService.deploy(id, principal);
			return this.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@DeleteMapping("deleteById")
	@ApiOperation(value = "根据ID删除流程模版", notes = "根据ID删除流程模版，只能删除未发布的流程模版")
	public ResponseModel deleteById(@ApiParam(value = "流程模版ID", required = true) @RequestParam("id") String id) {
		try {
			Principal principal = this.getPrincipal();
			// The Principal is passed along with the id, so the service knows who is deleting.
			this.processTemplateService.deleteById(id, principal);
			return this.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@GetMapping("findStartableByConditions")
	@ApiOperation(value = "分页查询可发起的流程模版", notes = "页数参数为page，第一页从0开始，分页大小参数为size（size默认为50）")
	public ResponseModel findStartableByConditions(@PageableDefault(50) Pageable pageable,
	                                               @ApiParam(value = "流程key") @RequestParam(value = "processKey", required = false) String processKey,
	                                               @ApiParam(value = "流程名称") @RequestParam(value = "processName", required = false) String processName,
	                                               @ApiParam(value = "表单名称") @RequestParam(value = "formName", required = false) String formName) {
		try {
			// The caller's identity is needed here because the service receives it to decide which
			// templates this caller may start.
			Principal principal = this.getPrincipal();

			// Only three filters are accepted, so version, form type and state stay null on the
			// probe.
			ProcessTemplateEntity processTemplate = new ProcessTemplateEntity();
			processTemplate.setProcessKey(processKey);
			processTemplate.setProcessName(processName);
			processTemplate.setFormName(formName);

			Page<ProcessTemplateEntity> page = this.processTemplateService.findStartableByConditions(pageable, processTemplate, principal);
			// Passes the literal "processGroup" as the property argument instead of the Constants
			// value used by the other entity endpoints.
			return this.buildHttpResultW(page, "processGroup");
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@GetMapping("findProcessXmlById")
	@ApiOperation(value = "获取流程xml")
	public ResponseModel findProcessXmlById(String id) {
		try {
			String processXml = processTemplateService.findProcessXmlById(id);
			// The XML string from the service is wrapped as the response data unchanged.
			return this.buildHttpResultW(processXml);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}
}
