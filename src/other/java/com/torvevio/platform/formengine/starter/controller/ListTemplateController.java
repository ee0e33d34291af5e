/*
 * Serves the REST endpoints under /v1/formengine/listTemplates for list template entities:
 * creating one, updating it, reading and writing its JSON layout content, looking it up by
 * creator, id or code, and paging through filtered results. Every handler hands its request data
 * to the injected ListTemplateService and passes what comes back to buildHttpReslutW, inherited
 * from BaseController. Each handler catches any Exception, logs it and returns
 * buildHttpReslutForException instead, so no error reaches Spring's own error handling. The
 * handlers share only the service and the logger, and need no call order.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.ListTemplateEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.ListTemplateService;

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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 列表模板模型对象控制层
 *
 */
@RestController
@RequestMapping(value = "/v1/formengine/listTemplates")
public class ListTemplateController extends BaseController {

	/**
	 * Used only inside the catch blocks, to record the failure with its stack trace before an
	 * error response is built.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ListTemplateController.class);

	/**
	 * Field-injected by Spring; every handler does its work through this service and adds no logic
	 * of its own beyond wrapping.
	 */
	@Autowired
	private ListTemplateService listTemplateEntityService;

	@ApiOperation(value = "初始化一个新的列表模板模型对象，初始化的列表模板将只包括基本信息，不包括列表模型JSON/XML形式的内容描述")
	@PostMapping(value = "")
	public ResponseModel init(@RequestBody @ApiParam(name = "listTemplate", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建listTemplateEntity中的基本信息以外，还可以对listTemplateEntity中属于OneToMany关联的明细信息一同进行创建"
			+ "注意：创建操作传入的listTemplateEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	ListTemplateEntity listTemplateEntity, Principal principal) {
		// The Principal that Spring resolves for the request is passed unread to the service
		// together with the body, so any use of the caller's identity is the service's concern.
		try {

			ListTemplateEntity current = listTemplateEntityService.init(listTemplateEntity, principal);
			return buildHttpReslutW(current);

		} catch (Exception e) {
			// The exception is logged with both its message and stack trace; a null message still
			// logs as the text null.
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的listTemplateEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PatchMapping(value = "")
	public ResponseModel update(
			@RequestBody @ApiParam(name = "listTemplateEntity", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的listTemplateEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") ListTemplateEntity listTemplateEntity) {
		try {

			// Unlike init, no Principal is taken here, so the service receives only the entity
			// parsed from the body.
			ListTemplateEntity current = listTemplateEntityService.update(listTemplateEntity);
			return buildHttpReslutW(current);

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "按照列表模板的数据层编号，更新这个列表模板的布局内容（JSON描述结构）")
	@PatchMapping(value = "/updateContentById")
	public ResponseModel updateContentById(
			@RequestParam(value = "id") @ApiParam(value = "指定的列表模板编号") String id,
			@RequestBody @ApiParam(value = "需要在文件中保存的JSON形式") JSONObject content) {
		try {

			// The id comes from the query string and the content from the request body, parsed by
			// fastjson into a JSONObject before the service sees it.
			ListTemplateEntity current = listTemplateEntityService.updateContentById(id, content);
			return buildHttpReslutW(current);

		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return buildHttpReslutForException(ex);
		}
	}

	@ApiOperation(value = "按照指定的列表模板数据层编号，查询这个列表模板的布局内容（JSON描述结构）")
	@GetMapping(value = "/findConentById")
	public ResponseModel findConentById(
			@RequestParam(value = "id") @ApiParam(value = "指定的列表模板编号") String id) {
		try {

			// The service's JSONObject is wrapped as it is, without loading the entity.
			JSONObject data = listTemplateEntityService.findConentById(id);
			return buildHttpReslutW(data);

		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return buildHttpReslutForException(ex);
		}
	}

	@ApiOperation(value = "按照关联的 创建人进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@RequestMapping(value = "/findDetailsByCreator", method = RequestMethod.GET)
	public ResponseModel findDetailsByCreator(
			@RequestParam(value = "creator") @ApiParam(value = "关联的 创建人") String creator) {
		try {
			// Results come back as a Set, so entities the set treats as equal appear only once.
			Set<ListTemplateEntity> result = listTemplateEntityService
					.findDetailsByCreator(creator);
			return buildHttpReslutW(result, new String[] { "creator" });
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
	public ResponseModel findDetailsById(@RequestParam(value = "id") @ApiParam(value = "主键") String id) {
		try {
			ListTemplateEntity result = listTemplateEntityService.findDetailsById(id);
			return buildHttpReslutW(result, "creator");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "按照列表模板的编码进行查询，并按照创建时间顺序进行反序排列")
	@RequestMapping(value = "/findByCode", method = RequestMethod.GET)
	public ResponseModel findByCode(
			@RequestParam(value = "code") @ApiParam(value = "指定的编码") String code) {
		try {
			Set<ListTemplateEntity> result = listTemplateEntityService.findByCode(code);
			// An empty array is passed here, where the creator lookups pass creator.
			return buildHttpReslutW(result, new String[] {});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "这里是针对列表模板的数据库层分页查询定义")
	@RequestMapping(value = "/findByConditions", method = RequestMethod.GET)
	public com.torvevio.platform.formengine.starter.controller.model.ResponseModel findByConditions(
			@ApiParam(name = "code", value = "可能的列表模板编号") String code,
			@ApiParam(name = "cversion", value = "模板指定的域信息") String cversion,
			@ApiParam(name = "name", value = "模板指定的域信息") String name,
			@PageableDefault(50) @ApiParam(name = "pageable", value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50") Pageable pageable) {
		// The pageable defaults to 50 items per page when the request gives no size; page numbers
		// start at 0.
		try {
			// Only the filters the caller gave go into this map. For code=A, cversion made of
			// spaces and name empty, the map becomes {code=A, name=}: cversion is dropped as
			// blank, but name is kept because it is tested only for null.
			Map<String, Object> conditions = new HashMap<String, Object>();
			if (StringUtils.isNotBlank(code)) {
				conditions.put("code", code);
			}
			if (StringUtils.isNotBlank(cversion)) {
				// The cversion parameter is stored under the key domain, not cversion.
				conditions.put("domain", cversion);
			}
			if (name != null) {
				conditions.put("name", name);
			}
			// The filter map and paging go to the service together; with no filters the map is
			// empty.
			Page<ListTemplateEntity> page = listTemplateEntityService.queryPage(pageable, conditions);
			return buildHttpReslutW(page, new String[] { "creator" });
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

}
