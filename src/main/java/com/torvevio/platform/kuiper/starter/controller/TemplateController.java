/*
 * REST controller mounted at /v1/kuiper/templates that hands each request straight to
 * TemplateService and turns the outcome into a ResponseModel through the BaseController helpers.
 * Detail lookups pass the loaded template to buildHttpResultW together with the same twelve dotted
 * property paths. Searches first build a condition map from the request parameters, and modifying
 * calls return an empty result. Every handler catches RuntimeException, logs it with its stack
 * trace and returns buildHttpResultForException instead of letting it escape to Spring; other
 * throwables are not caught.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.service.TemplateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表单模板管理的控制器
 */
@Api(value = "TemplateController")
@RestController
@RequestMapping(value = "/v1/kuiper/templates")
public class TemplateController extends BaseController {
    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateController.class);
    /**
     * 表单模板管的业务逻辑对象
     */
    @Autowired
    private TemplateService templateService;

    /**
     * 按照表单模板的数据库编号，返回表单模板的详细信息，包括属性、关联、分组和明细项等关联信息
     *
     * @param id 表单模板的数据库编号
     * @return 自定义HTTP消息
     */
    @RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
    public ResponseModel findDetailsById(
            @ApiParam(name = "id", value = "表单模板的数据库编号") String id) {
        try {
            // The id comes from a plain query parameter with no required flag, so a request
            // without it passes null straight to the service.
            TemplateEntity result = templateService.findDetailsById(id);
            // The paths name nested members of the entity, and each dotted path follows a parent
            // that is listed on its own, such as "groupRelations" before
            // "groupRelations.itemRelations.properties". The same twelve paths appear in both
            // code-based lookups below, so a new association has to be added in all three places.
            return this.buildHttpResultW(
                    result,
                    "properties",
                    "relations",
                    "creator",
                    "groupRelations",
                    "groupRelations.properties",
                    "groupRelations.relations",
                    "groupRelations.itemRelations",
                    "groupRelations.itemRelations.properties",
                    "groupRelations.itemRelations.relations",
                    "itemRelations",
                    "itemRelations.properties",
                    "itemRelations.relations"
            );
        } catch (RuntimeException e) {
            // Logging happens before the exception is converted, so the stack trace is kept even
            // though the caller only receives the error response.
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 根据模版编码和版本号查询模版详情
     *
     * @param code    模版编号
     * @param version 版本号
     * @return 自定义HTTP消息
     */
    @GetMapping(value = "/findDetailsByCodeAndVersion")
    @ApiOperation("根据模版编码和版本号查询模版详情")
    public ResponseModel findDetailsByCodeAndVersion(@RequestParam @ApiParam("模版编码") String code, @RequestParam @ApiParam("版本号") String version) {
        try {
            // Both parameters are required, so Spring rejects a request missing either one before
            // this method runs and before the try block can handle it.
            TemplateEntity template = templateService.findDetailsByCodeAndVersion(code, version);
            // This uses the same path list as findDetailsById, so all three detail endpoints
            // return the same shape.
            return this.buildHttpResultW(template,
                    "properties",
                    "relations",
                    "creator",
                    "groupRelations",
                    "groupRelations.properties",
                    "groupRelations.relations",
                    "groupRelations.itemRelations",
                    "groupRelations.itemRelations.properties",
                    "groupRelations.itemRelations.relations",
                    "itemRelations",
                    "itemRelations.properties",
                    "itemRelations.relations"
            );
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 根据模版编码查询默认版本号的模版详情
     *
     * @param code 模版编码
     * @return 自定义HTTP消息
     */
    @GetMapping(value = "/findDetailsByCodeAndDefaultVersion")
    @ApiOperation("根据模版编码查询默认版本号的模版详情")
    public ResponseModel findDetailsByCodeAndDefaultVersion(@RequestParam @ApiParam("模版编码") String code) {
        try {
            // Which version counts as the default is decided inside the service;
            // updateDefaultVersion is the endpoint that changes it.
            TemplateEntity template = templateService.findDetailsByCodeAndDefaultVersion(code);
            // This is the same path list as the other detail lookups.
            return this.buildHttpResultW(template,
                    "properties",
                    "relations",
                    "creator",
                    "groupRelations",
                    "groupRelations.properties",
                    "groupRelations.relations",
                    "groupRelations.itemRelations",
                    "groupRelations.itemRelations.properties",
                    "groupRelations.itemRelations.relations",
                    "itemRelations",
                    "itemRelations.properties",
                    "itemRelations.relations"
            );
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 该接口按照表单模板的数据库编号，返回表单模板的基本信息（注意只有基本信息，不包括任何的关联信息），无论是静态模板还是动态模板
     *
     * @param id 表单模板的数据库编号
     * @return 自定义HTTP消息
     */
    @ApiOperation("该接口按照表单模板的数据库编号，返回表单模板的基本信息（注意只有基本信息，不包括任何的关联信息），无论是静态模板还是动态模板")
    @RequestMapping(value = "/findById", method = RequestMethod.GET)
    public ResponseModel findById(
            @ApiParam(name = "id", value = "表单模板的数据库编号") String id) {
        try {
            // The result is passed without property paths, unlike the detail lookups above.
            TemplateEntity result = templateService.findById(id);
            return this.buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 按条件搜索，目前支持表单模板名、业务域名和项目名三个条件，无论是静态模板还是动态模板，不支持模糊查询
     *
     * @param name 模板名称
     * @param domain 模板指定的域信息
     * @param isDefault 是否指定的默认版本
     * @param tstatus 模板状态。1：正常；0：作废
     * @param type 表单模板来源类型，目前有三种：static：静态模型;dynamic：动态模型;dsl：dsl模型，其它值无效
     * @param createStart 创建时间范围开始点，精确到秒yyyy-MM-dd HH:mm:ss
     * @param createEnd 创建时间查询范围结束点，精确到秒yyyy-MM-dd HH:mm:ss
     * @param modifyStart 修改时间范围开始点，精确到天yyyy-MM-dd
     * @param modifyEnd 修改时间查询范围结束点，精确到天yyyy-MM-dd
     * @param projectName 模板工程名
     * @param pageable 分页参数
     * @return 自定义HTTP消息
     */
    @ApiOperation("按条件搜索，目前支持表单模板名、业务域名和项目名三个条件，无论是静态模板还是动态模板，不支持模糊查询")
    @RequestMapping(value = "/findByConditions", method = RequestMethod.GET)
    public ResponseModel findByConditions(
            @RequestParam(required = false) @ApiParam(value = "模板名称") String name,
            @RequestParam(required = false) @ApiParam(value = "模板指定的域信息") String domain,
            @RequestParam(required = false) @ApiParam(value = "是否指定的默认版本") Boolean isDefault,
            @RequestParam(required = false) @ApiParam(value = "模板状态。1：正常；0：作废") Integer tstatus,
            @RequestParam(required = false) @ApiParam(value = "表单模板来源类型，目前有三种：static：静态模型;dynamic：动态模型;dsl：dsl模型，其它值无效") String type,
            @RequestParam(required = false) @ApiParam(value = "创建时间范围开始点，精确到秒yyyy-MM-dd HH:mm:ss") @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date createStart,
            @RequestParam(required = false) @ApiParam(value = "创建时间查询范围结束点，精确到秒yyyy-MM-dd HH:mm:ss") @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date createEnd,
            @RequestParam(required = false) @ApiParam(value = "修改时间范围开始点，精确到yyyy-MM-dd") String modifyStart,
            @RequestParam(required = false) @ApiParam(value = "修改时间查询范围结束点，精确到yyyy-MM-dd") String modifyEnd,
            @RequestParam(required = false) @ApiParam(value = "模板工程名") String projectName,
            @PageableDefault(50) @ApiParam(value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50") Pageable pageable) {
        try {
            // The map keys are the names the service reads as filters, so renaming a key here
            // silently drops that filter.
            Map<String, Object> conditions = new HashMap<>();
            // A blank name such as "  " is treated as absent, so it adds no condition.
            if (StringUtils.isNotBlank(name)) {
                conditions.put("name", name);
            }
            if (StringUtils.isNotBlank(domain)) {
                conditions.put("domain", domain);
            }
            // Unlike name and domain, projectName is only checked for null, so an empty string
            // from "?projectName=" is still put as a condition.
            if (projectName != null) {
                conditions.put("projectName", projectName);
            }
            if (isDefault != null) {
                conditions.put("isDefault", isDefault);
            }
            if (tstatus != null) {
                conditions.put("tstatus", tstatus);
            }
            // The type value is passed as received and is not checked against the three source
            // types listed in the API description.
            if (type != null) {
                conditions.put("type", type);
            }
            // The four range keys are always put, even when their values are null, so the service
            // sees these keys on every call and has to treat a null value as no bound.
            conditions.put("createStart", createStart);
            conditions.put("createEnd", createEnd);
            // The modify bounds stay raw strings, while the create bounds were parsed to Date by
            // @DateTimeFormat; a malformed create value fails during binding, but a malformed
            // modify value reaches the service unchanged.
            conditions.put("modifyStart", modifyStart);
            conditions.put("modifyEnd", modifyEnd);

            // Paging comes from the request, and @PageableDefault(50) supplies a page size of 50
            // when none is given.
            Page<TemplateEntity> page = templateService.findByConditions(conditions, pageable);
            // Only the "maintainers" and "creator" paths are passed for search results, not the
            // nested group and item paths used by the detail lookups.
            return this.buildHttpResultW(page, "maintainers", "creator");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * This is a narrower form of findByConditions. It uses the same service query, but the status
     * is fixed to normal and the only filters are name, version and code.
     */
    @ApiOperation("按条件搜索所有可用的模板信息，无论是静态模板还是动态模板，支持模板名称模糊查询")
    @RequestMapping(value = "/findAbleByConditions", method = RequestMethod.GET)
    public ResponseModel findAbleByConditions(@RequestParam(required = false) @ApiParam(name = "name", value = "模板名称") String name,
                                              @RequestParam(required = false) @ApiParam(name = "cversion", value = "模板版本号") String cversion,
                                              @RequestParam(required = false) @ApiParam(name = "code", value = "模板code") String code,
                                              @PageableDefault(50) @ApiParam(name = "pageable", value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50") Pageable pageable) {
        try {
            Map<String, Object> conditions = new HashMap<>();
            // tstatus is always 1, and no request parameter can change it. For example, a call
            // with only name="  " sends the map {tstatus=1}, which returns every normal template
            // one page at a time.
            conditions.put("tstatus", 1);
            if (StringUtils.isNotBlank(name)) {
                conditions.put("name", name);
            }
            if (StringUtils.isNotBlank(cversion)) {
                conditions.put("cversion", cversion);
            }
            if (StringUtils.isNotBlank(code)) {
                conditions.put("code", code);
            }
            // This reuses findByConditions, so any matching rules for name, cversion and code come
            // from that service method and not from this controller.
            Page<TemplateEntity> page = templateService.findByConditions(conditions, pageable);
            // No property paths are passed, so the page is built from the bare entities.
            return this.buildHttpResultW(page);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 保存一个新的表单模板，因为表单模板有初始化过程，所以这里的保存功能肯定都是修改功能。 首先就是说表单模板对应的模型是不能改变的，所以表单模板保存功能对表单模型无效；另外表单模板保存功能主要就是对数据源、事件、布局、可见性信息进行修改
     *
     * @param template 新的表单模板信息，必须至少包括、数据源、事件、布局、可见性等信息，另外注意，在添加是表单模板的id（主键信息）必须传入
     * @return 自定义HTTP消息
     */
    @ApiOperation(
            value = "保存一个新的表单模板，因为表单模板有初始化过程，所以这里的保存功能肯定都是修改功能。首先就是说表单模板对应的模型是不能改变的，所以表单模板保存功能对表单模型无效；另外表单模板保存功能主要就是对数据源、事件、布局、可见性信息进行修改",
            notes = "另外表单模板的保存功能会自动判断数据源、事件、布局、可见性的信息变化，自行进行这些数据项的新增、修改、删除操作。"

    )
    @RequestMapping(value = "", method = RequestMethod.PATCH)
    public ResponseModel update(
            @RequestBody @ApiParam(name = "template", value = "新的表单模板信息，必须至少包括、数据源、事件、布局、可见性等信息，另外注意，在添加是表单模板的id（主键信息）必须传入")
                    TemplateEntity template) {
        try {
            // The body is bound from JSON, and per the API notes it must carry the template's id,
            // since this endpoint only modifies existing templates.
            TemplateEntity result = templateService.update(template);
            // Whatever the service returns is sent back without property paths.
            return this.buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

	/**
	 * This is mapped as PATCH with only a templateId query parameter, so the request carries no
	 * body.
	 */
	@ApiOperation(
            value = "该方法设定指定的表单模板版本为这个表单code下唯一默认的表单模板。",
            notes = "该方法设定指定的表单模板版本为这个表单code下唯一默认的表单模板。在表单模板的信息中，相同code下只有一个指定的版本可以是默认的版本号（也就是defaultVersion属性为true）"
    )
    @RequestMapping(value = "/updateDefaultVersion", method = RequestMethod.PATCH)
    public ResponseModel updateDefaultVersion(@ApiParam(name = "templateId", value = "指定的版本信息") @RequestParam(name = "templateId") String templateId) {
        try {
            // The controller passes only the template id, so keeping a single default version per
            // code is left to the service.
            this.templateService.updateDefaultVersion(templateId);
            // On success, buildHttpResult is called with no data, so the client receives no
            // updated template.
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Both parameters are required. tstatus is sent as received, so 1 (normal), 0 (disabled) or
     * any other integer reaches the service unchecked here.
     */
    @ApiOperation(
            value = "更新模板状态信息，如果当前模板被禁用，那么就不能继续使用该模板创建表单实例了",
            notes = "另一个方面是，某一个模板编号下的默认版本不允许被禁用"
    )
    @RequestMapping(value = "/updateStatusById", method = RequestMethod.PATCH)
    public ResponseModel updateStatusById(
            @ApiParam(name = "templateId", value = "指定的模板编号") @RequestParam(name = "templateId") String templateId,
            @ApiParam(name = "tstatus", value = "状态符1：正常；0：禁用/废除") @RequestParam(name = "tstatus") Integer tstatus) {
        try {
            // The rule against disabling a code's default version, described in the API notes, is
            // not checked in this method, so it can only come from the service.
            this.templateService.updateStatusById(templateId, tstatus);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * The Java method is named importTemplate, but the URL is GET /getTemplateRemote. Clients call
     * the URL, so renaming the method does not affect them.
     */
    @ApiOperation(value = "导入模板")
    @RequestMapping(value = "/getTemplateRemote",method = RequestMethod.GET)
    public ResponseModel importTemplate(@RequestParam(name = "templateEntityId")@ApiParam("templateEntityId")String templateEntityId){
        try{
            // The service returns a fastjson JSONArray rather than an entity, and it is passed to
            // buildHttpResultW as is.
            JSONArray templateJsonArray = this.templateService.importTemplate(templateEntityId);
            return this.buildHttpResultW(templateJsonArray);
        }catch (RuntimeException e){
            // This uses the same log-then-convert handling as every other endpoint in the
            // controller.
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
}
