/*
 * Exposes REST endpoints under /v1/kuiper/listTemplates for list templates. A template has basic
 * fields, a JSON layout content, a code and a version, and one version per code can be flagged as
 * the default. Every handler passes its request data to the injected ListTemplateService and wraps
 * what comes back in a ResponseModel through BaseController helpers. Any RuntimeException is
 * logged and turned into an error response rather than propagating. The controller holds no
 * per-request state; the service and logger are shared by all requests.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.ListTemplateEntity;
import com.torvevio.platform.kuiper.starter.service.ListTemplateService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * ListTemplate 前端控制器
 * </p>
 *
 */
@RestController
@RequestMapping("/v1/kuiper/listTemplates")
public class ListTemplateController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(ListTemplateController.class);

	/**
	 * Field-injected by Spring; every endpoint delegates to this one service.
	 */
	@Autowired
	private ListTemplateService listTemplateEntityService;

	/**
	 * 允许关联的属性结构
	 */
	private static final String CREATOR = "creator";

	@ApiOperation("初始化一个新的列表模板模型对象，初始化的列表模板将只包括基本信息，不包括列表模型JSON/XML形式的内容描述")
	@PostMapping("")
	public ResponseModel init(@RequestBody @ApiParam(name = "listTemplate", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建listTemplateEntity中的基本信息以外，还可以对listTemplateEntity中属于OneToMany关联的明细信息一同进行创建注意：创建操作传入的listTemplateEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") ListTemplateEntity listTemplateEntity) {
		try {
			// init is the only handler that reads the caller's Principal from BaseController, and
			// it hands it to the service together with the entity; update does not pass it.
			Principal principal = this.getPrincipal();
			ListTemplateEntity current = this.listTemplateEntityService.init(listTemplateEntity, principal);
			return this.buildHttpResultW(current);
		} catch (RuntimeException e) {
			// Only RuntimeException is caught, so Errors still reach Spring's own handling; each
			// handler repeats this same log-then-wrap pattern.
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的listTemplateEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PatchMapping("")
	public ResponseModel update(@RequestBody @ApiParam(name = "listTemplateEntity", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的listTemplateEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") ListTemplateEntity listTemplateEntity) {
		try {
			// No Principal is passed here, and the controller does no id check of its own; any
			// check on the primary key belongs to the service.
			ListTemplateEntity current = this.listTemplateEntityService.update(listTemplateEntity);
			return this.buildHttpResultW(current);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照列表模板的数据层编号，更新这个列表模板的布局内容（JSON描述结构）")
	@PatchMapping("/updateContentById")
	public ResponseModel updateContentById(@RequestParam("id") @ApiParam("指定的列表模板编号") String id,
			@RequestBody @ApiParam("需要在文件中保存的JSON形式") JSONObject content) {
		try {
			// The id comes from the query string and the layout JSON from the request body; the
			// service returns the updated entity rather than the content.
			ListTemplateEntity current = this.listTemplateEntityService.updateContentById(id, content);
			return this.buildHttpResultW(current);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照指定的列表模板数据层编号，查询这个列表模板的布局内容（JSON描述结构）")
	@GetMapping("/findConentById")
	public ResponseModel findContentById(@RequestParam("id") @ApiParam("指定的列表模板编号") String id) {
		try {
			JSONObject data = this.listTemplateEntityService.findContentById(id);
			return this.buildHttpResultW(data);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@GetMapping("/findDetailsById")
	public ResponseModel findDetailsById(@RequestParam("id") @ApiParam("主键") String id) {
		try {

			ListTemplateEntity result = this.listTemplateEntityService.findDetailsById(id);
			// The result is serialized with CREATOR allowed, so the creator association can appear
			// in the details.
			return this.buildHttpResultW(result, CREATOR);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照列表模板的编码进行查询，并按照创建时间顺序进行反序排列")
	@GetMapping("/findByCode")
	public ResponseModel findByCode(@RequestParam("code") @ApiParam("指定的编码") String code) {
		try {
			// The service returns a Set; any ordering of versions is whatever that Set
			// implementation keeps.
			Set<ListTemplateEntity> result = this.listTemplateEntityService.findByCode(code);
			return this.buildHttpResultW(result, CREATOR);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("这里是针对列表模板的数据库层分页查询定义")
	@GetMapping("/findByConditions")
	public ResponseModel findByConditions(
			@ApiParam(name = "code", value = "可能的列表模板编号") String code,
			@ApiParam(name = "cversion", value = "模板指定的域信息") String cversion,
			@ApiParam(name = "name", value = "模板指定的域信息") String name,
			@ApiParam(name = "defaultVersion", value = "默认模板") Boolean defaultVersion,
			@ApiParam(name = "modify_start", value = "修改时间范围开始点，精确到yyyy-MM-dd") String modifyStart,
			@ApiParam(name = "modify_end", value = "修改时间查询范围结束点，精确到yyyy-MM-dd") String modifyEnd,
			@PageableDefault(50) @ApiParam(name = "pageable", value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50") Pageable pageable) {
		try {
			// Conditions are collected in a map keyed by the names the service reads, not by the
			// request parameter names.
			Map<String, Object> conditions = new HashMap<>();
			// Blank codes such as "" or "  " are skipped, so they do not filter anything.
			if(StringUtils.isNotBlank(code)){
				conditions.put("code", code);
			}
			if(StringUtils.isNotBlank(cversion)){
				// The version filter is stored under the key "domain", not "cversion".
				conditions.put("domain", cversion);
			}
			// The name is only null-checked, so an empty name "" is still put into the map, unlike
			// a blank code.
			if(name != null){
				conditions.put("name", name);
			}
			// These three are always put, even when null. For example, code=" " and name="" give
			// {name:"", modifyStart:null, modifyEnd:null, defaultVersion:null}, and the service
			// must treat null entries as absent.
			conditions.put("modifyStart",modifyStart);
			conditions.put("modifyEnd",modifyEnd);
			conditions.put("defaultVersion",defaultVersion);
			Page<ListTemplateEntity> page =  this.listTemplateEntityService.findByConditions(pageable, conditions);
			return this.buildHttpResultW(page, CREATOR);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照列表模板的编码和版本号进行查询,查询这个列表模板的布局内容（JSON描述结构）")
	@GetMapping("/findContentByCodeAndCversion")
	public ResponseModel findContentByCodeAndCversion(
			@RequestParam("code") @ApiParam("必传参数指定的列表模板编码") String code,
			@RequestParam("cversion") @ApiParam("必传参数指定的列表编码的版本号") String cversion) {
		try {
			// Both code and cversion are required query parameters, so Spring rejects the request
			// before this line if either is missing.
			JSONObject data = this.listTemplateEntityService.findContentByCodeAndCversion(code,cversion);
			return this.buildHttpResultW(data, CREATOR);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照列表模板的编码，更新这个列表模板的布局内容（JSON描述结构）")
	@PatchMapping("/updateContentByCodeAndCversion")
	public ResponseModel updateContentByCodeAndCversion(
			@RequestParam("code") @ApiParam("必传参数指定的列表模板编码") String code,
			@RequestParam("cversion") @ApiParam("必传参数指定的列表编码的版本号") String cversion,
			@RequestBody @ApiParam("需要在文件中保存的JSON形式") JSONObject content) {
		try {
			// The pair of code and cversion selects the template; the body JSON replaces its
			// layout content, and the updated entity is returned without CREATOR.
			ListTemplateEntity result = this.listTemplateEntityService.updateContentByCodeAndCversion(code,cversion,content);
			return this.buildHttpResultW(result);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}


	@ApiOperation("按照列表模板的编码查询默认版本")
	@GetMapping("/findDefaultContentByCode")
	public ResponseModel findDefaultContentByCode(@RequestParam("code") @ApiParam("必传参数指定的列表模板编码") String code) {
		try {
			// Returns only the layout JSON of the default version; findDefaultByCode below returns
			// the whole entity for the same code.
			JSONObject result = this.listTemplateEntityService.findDefaultContentByCode(code);

			return this.buildHttpResultW(result);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation(
		value = "该方法设定指定的列表模板版本为这个表单code下唯一默认的表单模板。",
		notes = "该方法设定指定的列表模板版本为这个模板code下唯一默认的列表模板。在列表模板的信息中，相同code下只有一个指定的版本可以是默认的版本号（也就是defaultVersion属性为true）"
	)
	@PatchMapping("/updateDefaultVersion")
	public ResponseModel updateDefaultVersion(
		@RequestParam("code") @ApiParam("必传参数指定的列表模板编码") String code,
		@RequestParam("cversion") @ApiParam("必传参数指定的列表编码的版本号") String cversion
	) {
		try {
			// Making the given version the only default under its code is left to the service; the
			// controller only forwards code and cversion.
			this.listTemplateEntityService.updateDefaultVersion(code, cversion);
			// The response carries no data, only the outcome, since the service call returns
			// nothing.
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照列表模板的编码查询默认版本")
	@GetMapping("/findDefaultByCode")
	public ResponseModel findDefaultByCode(@RequestParam("code") @ApiParam("必传参数指定的列表模板编码") String code) {
		try {
			// Unlike findDefaultContentByCode, this returns the entity and not its content JSON,
			// and it is wrapped without CREATOR.
			ListTemplateEntity result = this.listTemplateEntityService.findDefaultByCode(code);

			return this.buildHttpResultW(result);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

}
