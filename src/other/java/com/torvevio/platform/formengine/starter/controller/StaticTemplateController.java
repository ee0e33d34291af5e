/*
 * Exposes REST endpoints under /v1/formengine/staticTemplates that initialise, upgrade and delete
 * static form templates, each delegating to StaticTemplateService. Every handler clears all
 * entries of the "template" cache through @CacheEvict. Each one catches any exception, logs it
 * with its stack trace and turns it into an error result instead of letting it propagate.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.StaticTemplateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 静态表单模板管理控制界面
 * 
 * <p>
 * 用于对静态表单模板提供增、删、改的操作。<br/>
 * </p>
 * 
 */
@Api("StaticTemplateController")
@RestController
@RequestMapping("/v1/formengine/staticTemplates")
public class StaticTemplateController extends BaseController {
	/**
	 * Used only by the catch blocks to log failures before they become error results.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(StaticTemplateController.class);

	@Autowired
	private StaticTemplateService staticTemplateService;

	@ApiOperation(value = "该方法用于基于saturn扫描组件中已扫描确定的某一个静态模型（完整的静态模型类名），完成一个"
			+ "静态表单模板的初始化过程"
			+ "这个过程一般发生在操作人员通过页面上的“创建静态表单模板”功能选定一个静态模型，并点击“创建”按钮时发生。" + " "
			+ "通过这个方法，系统将返回这个静态模型的初始化信息。初始化信息包括静态模型本身的描述，还包括静态模型关联的一般属性、关联属性，"
			+ "以及关联属性中OneToMany性质关联的下一级属性等信息以及根据静态模型关联情况初始化完成的“静态服务源”信息——"
			+ "当然也包括了直接关联的服务源和OneToMany关系中关联的服务源。", notes = "请注意，这里并不是返回PersistentClass对象的json结构，"
					+ "而是一个满足技术白皮书中静态模型结构定义的JSON结构。" + "详细情况可参见《表单引擎技术白皮书V1.1》白皮书文档中的描述")
	@RequestMapping(value = "/initStaticTemplate", method = RequestMethod.POST)
	@CacheEvict(cacheNames = "template", allEntries = true)
	public ResponseModel initStaticTemplate(
			@RequestBody @ApiParam(name = "template", value = "新的表单模板信息，至少说明版本信息、模板类型、已经使用的静态类全名，其它不需要指定了") TemplateEntity template,
			Principal principal) {
		// Passes the request's principal and the flag true through to the service along with the
		// posted template.
		try {
			TemplateEntity result = staticTemplateService.initStaticTemplate(template, principal, true);
			// The extra arguments name nested property paths, down to
			// groupRelations.itemRelations.relations and visibility.buttons. They are handed to
			// the builder with the result so that the response can carry the template's nested
			// structure.
			return buildHttpReslutW(result, "properties", "relations", "creator", "groupRelations",
					"groupRelations.properties", "groupRelations.relations", "groupRelations.itemRelations",
					"groupRelations.itemRelations.properties", "groupRelations.itemRelations.relations",
					"itemRelations", "itemRelations.properties", "itemRelations.relations", "event", "visibility",
					"visibility.attributes", "visibility.buttons");
		} catch (Exception e) {
			// Spring evicts after the method returns by default, and this catch makes the method
			// return normally, so the template cache is cleared even when initialisation fails.
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "对指定的表单模板进行升级处理，通过这个接口服务系统将自动保留templateId对应的模板的全部主要设定"
			+ "（包括模型、数据源、事件、可见性）", notes = "在只更改模板基本信息，版本信息的情况下，拷贝出一个新的模板")
	@RequestMapping(value = "", method = RequestMethod.PUT)
	@CacheEvict(cacheNames = "template", allEntries = true)
	public ResponseModel upgrade(
			@ApiParam(name = "templateId", value = "指定的表单模板升级时使用的参考模板") @RequestParam(name = "templateId") String templateId,
			@ApiParam(name = "newVersion", value = "新的版本号") @RequestParam(name = "newVersion") String newVersion,
			Principal principal) {
		try {
			// Both templateId and newVersion are required request parameters, so Spring rejects a
			// request missing either before this runs.
			TemplateEntity result = staticTemplateService.upgradeStaticTemplate(templateId, newVersion, principal);
			// Unlike initStaticTemplate, the result is built with no nested property paths.
			return buildHttpReslutW(result);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "删除指定的模板信息，真删除——包括模板的可见性、模板的事件、模板的数据源等信息。", notes = "已经存在实例在运行的模板信息，是不允许进行删除的")
	@RequestMapping(value = "", method = RequestMethod.DELETE)
	@CacheEvict(cacheNames = "template", allEntries = true)
	public ResponseModel deleteById(@ApiParam(name = "id", value = "表单模板的数据库编号") String id) {
		try {
			staticTemplateService.deleteById(id);
			// A successful delete returns a result with no data.
			return buildHttpReslut();
		} catch (Exception e) {
			// Failures, such as a refused delete, are logged and returned as error results, and
			// the cache is still cleared because the method returns normally.
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}
}
