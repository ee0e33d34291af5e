/*
 * Exposes REST endpoints under /v1/formengine/templates that read, search and change form
 * templates by handing each request to TemplateService and wrapping the outcome in a ResponseModel
 * through the inherited BaseController helpers. The two single-template reads are cached in the
 * "template" cache under id-specific keys. Each of the three PATCH endpoints clears every entry of
 * that cache, so a read that follows any write goes back to the service. Every handler catches all
 * exceptions, logs them and returns an error ResponseModel instead of letting them propagate. The
 * two search endpoints share one service query and differ only in which conditions they put into
 * the map.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.TemplateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表单模板的交互接口
 */
@Api("TemplateControllerv")
@RestController
@RequestMapping(value = "/v1/formengine/templates")
public class TemplateController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateController.class);

    /**
     * Single collaborator for every endpoint; the controller keeps no template state of its own
     * between requests.
     */
    @Autowired
    private TemplateService templateService;

    /**
     * Bound from the author.template.maintainers property; Spring splits a comma-separated value
     * into array elements, so a value of "a,b" yields two accounts.
     */
    @Value("${author.template.maintainers}")
    private String[] maintainerAccounts;

    /**
     * 根据传入的表单模板id（数据库编号），查询对应的表单模板实体对象
     *
     * @param id
     *            表单模板id
     * @return 表单模板实体对象
     */
    @RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
    @Cacheable(cacheNames = "template", key = "'findDetailsById_' + #id", unless = "!#result.success")
    public ResponseModel findDetailsById(@ApiParam(name = "id", value = "表单模板的数据库编号") String id) {
        // Failures come back as a normal ResponseModel rather than being thrown; such an error
        // response is not cached, so the next call for this id queries again. A success stays
        // until one of the update endpoints clears the whole "template" cache. A missing id yields
        // the key "findDetailsById_null".
        try {
            TemplateEntity result = this.templateService.findDetailsById(id);
            // The property paths listed here, including nested ones such as
            // groupRelations.itemRelations.properties, are handed to buildHttpReslutW together
            // with the entity; findById passes none, which is what separates the detailed read
            // from the basic one.
            return this.buildHttpReslutW(result, "properties", "relations",
                "creator",
                // 以下为模板组件的附属信息
                "groupRelations", "groupRelations.properties",
                "groupRelations.relations", "groupRelations.itemRelations",
                "groupRelations.itemRelations.properties",
                "groupRelations.itemRelations.relations",
                // 以下为模板字段的附属信息
                "itemRelations", "itemRelations.properties",
                "itemRelations.relations");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * 该接口按照表单模板的数据库编号，返回表单模板的基本信息（注意只有基本信息，不包括任何的关联信息），无论是静态模板还是动态模板
     *
     * @param id
     *            表单模板id
     * @return 表单模板实体对象
     */
    @ApiOperation(value = "该接口按照表单模板的数据库编号，返回表单模板的基本信息（注意只有基本信息，不包括任何的关联信息），无论是静态模板还是动态模板")
    @RequestMapping(value = "/findById", method = RequestMethod.GET)
    @Cacheable(cacheNames = "template", key = "'findById_' + #id", unless = "!#result.success")
    public ResponseModel findById(@ApiParam(name = "id", value = "表单模板的数据库编号") String id) {
        // The key prefix "findById_" differs from "findDetailsById_", so the basic and detailed
        // results for the same id are cached as separate entries and never overwrite each other.
        try {
            TemplateEntity result = this.templateService.findById(id);
            return this.buildHttpReslutW(result);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * 按条件搜索
     *
     * @param name
     *            模板名称
     * @param domain
     *            业务域
     * @param porjectName
     *            项目名
     * @param isDefault
     *            是否默认
     * @param tstatus
     *            状态,0:作废,1:正常
     * @param type
     *            表单模板来源类型，目前有三种：static：静态模型;dynamic：动态模型;dsl：dsl模型，其它值无效
     * @param createStart
     *            创建时间开始点
     * @param createEnd
     *            创建时间结束点
     * @param pageable
     *            分页参数，当指定page时为查询当前页码，当指定size时，为指定每页大小
     * @return 分页实体信息
     */
    @ApiOperation(value = "按条件搜索，目前支持表单模板名、业务域名和项目名三个条件，无论是静态模板还是动态模板，不支持模糊查询")
    @RequestMapping(value = "/findByConditions", method = RequestMethod.GET)
    public ResponseModel findByConditions(@ApiParam(name = "name", value = "模板名称（模糊查询）") String name,
        @ApiParam(name = "domain", value = "模板指定的域信息") String domain,
        @ApiParam(name = "isDefault", value = "是否指定的默认版本") Boolean isDefault,
        @ApiParam(name = "tstatus", value = "模板状态。1：正常；0：作废") Integer tstatus,
        @ApiParam(name = "type",
            value = "表单模板来源类型，目前有三种：static：静态模型;dynamic：动态模型;"
                + "dsl：dsl模型，其它值无效") String type,
        @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") @ApiParam(name = "create_start",
            value = "创建时间范围开始点，精确到秒yyyy-MM-dd HH:mm:ss") Date createStart,
        @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") @ApiParam(name = "create_end",
            value = "创建时间查询范围结束点，精确到秒yyyy-MM-dd HH:mm:ss") Date createEnd,
        @ApiParam(name = "porjectName", value = "模板工程名") String porjectName,
        @PageableDefault(50) @ApiParam(name = "pageable",
            value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50") Pageable pageable) {
        // This search carries no @Cacheable, so unlike the single-template reads it reflects
        // writes right away.
        try {
            // 查询条件列表
            Map<String, Object> conditions = new HashMap<>();
            // name, domain and type are skipped when blank (null, empty or whitespace only); for
            // example name="  " adds nothing to the map.
            if (StringUtils.isNotBlank(name)) {
                conditions.put("name", name);
            }
            if (StringUtils.isNotBlank(domain)) {
                conditions.put("domain", domain);
            }
            // porjectName is checked only for null, so an empty or blank value such as
            // porjectName= is still put into the map, unlike the string filters around it.
            if (porjectName != null) {
                conditions.put("porjectName", porjectName);
            }
            // For the Boolean and Integer filters, false and 0 are real values and are kept; only
            // an absent parameter is left out, so tstatus=0 adds the entry tstatus -> 0.
            if (isDefault != null) {
                conditions.put("isDefault", isDefault);
            }
            if (tstatus != null) {
                conditions.put("tstatus", tstatus);
            }
            if (StringUtils.isNotBlank(type)) {
                conditions.put("type", type);
            }
            // Both bounds are parsed with the yyyy-MM-dd HH:mm:ss pattern and checked
            // independently, so either end of the range may be given alone.
            if (createStart != null) {
                conditions.put("createStart", createStart);
            }
            if (createEnd != null) {
                conditions.put("createEnd", createEnd);
            }
            // 根据条件查询表单模板
            Page<TemplateEntity> page = this.templateService.findByConditions(conditions, pageable);
            // The page is returned with the "maintainers" and "creator" property paths passed
            // alongside it.
            return this.buildHttpReslutW(page, new String[] {"maintainers", "creator"});
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * 按条件搜索所有可用的模板信息
     *
     * @param name
     *            模板名称
     * @param code
     *            模板code
     * @param cversion
     *            模板版本号
     * @param pageable
     *            分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50
     * @return 分页实体信息
     */
    @ApiOperation(value = "按条件搜索所有可用的模板信息，无论是静态模板还是动态模板，支持模板名称模糊查询（目前是表单引擎和老版本工作流集成时在用）")
    @RequestMapping(value = "/findAbleByConditions", method = RequestMethod.GET)
    public ResponseModel findAbleByConditions(@ApiParam(name = "name", value = "模板名称") String name,
        @ApiParam(name = "cversion", value = "模板版本号") String cversion,
        @ApiParam(name = "code", value = "模板code") String code, @PageableDefault(50) @ApiParam(name = "pageable",
            value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50") Pageable pageable) {
        try {
            // 查询条件列表
            Map<String, Object> conditions = new HashMap<>();
            // tstatus is fixed at 1 before the optional filters, so this search only ever asks for
            // templates in status 1 (normal, per the tstatus description elsewhere); callers
            // cannot change it because no tstatus parameter is accepted.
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
            // 根据条件查询表单模板
            Page<TemplateEntity> page = this.templateService.findByConditions(conditions, pageable);
            // Uses the same service query as findByConditions; the empty array means no related
            // property paths are passed with the page.
            return this.buildHttpReslutW(page, new String[] {});
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "保存一个新的表单模板，因为表单模板有初始化过程，所以这里的保存功能肯定都是修改功能。首先就是说表单模板对应的模型是不能改变的"
        + "，所以表单模板保存功能对表单模型无效；另外表单模板保存功能主要就是对数据源、事件、布局、可见性信息进行修改",
        notes = "另外表单模板的保存功能会自动判断数据源、事件、布局、可见性的信息变化，自行进行这些数据项的新增、修改、删除操作。")
    @RequestMapping(value = "", method = RequestMethod.PATCH)
    @CacheEvict(cacheNames = "template", allEntries = true)
    public ResponseModel update(@RequestBody @ApiParam(name = "template", value = "新的表单模板信息，"
        + "必须至少包括、数据源、事件、布局、可见性等信息，另外注意，在添加是表单模板的id（主键信息）必须传入") TemplateEntity template, Principal principal) {
        // @CacheEvict with its default beforeInvocation=false clears the cache after the method
        // returns normally; because every exception is caught here and turned into a response, the
        // whole "template" cache is cleared even when the update fails.
        try {
            // The service result replaces the request body, so the response carries what the
            // service returned rather than the submitted object; principal is resolved by Spring
            // from the request and is null when the caller is not authenticated.
            template = this.templateService.update(template, principal);
            return this.buildHttpReslutW(template);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * 该方法设定指定的表单模板版本为这个表单code下唯一默认的表单模板。在表单模板的信息中，相同code下只有一个指定的版本可以是默认的版本号
     * （也就是defaultVersion属性为true）
     *
     * @param tenplateId
     *            指定的版本信息
     * @return 结果
     */
    @ApiOperation(value = "该方法设定指定的表单模板版本为这个表单code下唯一默认的表单模板。", notes = "该方法设定指定的表单模板版本为这个表单code下唯一默认的表单模板。在表单模板的信息中，"
        + "相同code下只有一个指定的版本可以是默认的版本号（也就是defaultVersion属性为true）")
    @RequestMapping(value = "/updateDefaultVersion", method = RequestMethod.PATCH)
    @CacheEvict(cacheNames = "template", allEntries = true)
    public ResponseModel updateDefaultVersion(
        @ApiParam(name = "templateId", value = "指定的版本信息") @RequestParam(name = "templateId") String tenplateId) {
        // templateId is a required @RequestParam, so a request without it is rejected by Spring
        // before this method runs and never reaches this try block or its error response.
        try {
            this.templateService.updateDefaultVersion(tenplateId);
            // A successful call returns a response with no payload, only the outcome.
            return this.buildHttpReslut();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * 更新模板状态信息,如果当前模板被禁用,那么就不能继续使用该模板创建表单实例了
     *
     * @param templateId
     *            要更新的模板
     * @param tstatus
     *            新的状态值,0-废除,1-正常
     * @return 返回执行结果
     */
    @ApiOperation(value = "更新模板状态信息，如果当前模板被禁用，那么就不能继续使用该模板创建表单实例了",
        notes = "另一个方面是，某一个模板编号下的默认版本不允许被禁用")
    @RequestMapping(value = "/updateStatusById", method = RequestMethod.PATCH)
    @CacheEvict(cacheNames = "template", allEntries = true)
    public ResponseModel updateStatusById(
        @ApiParam(name = "templateId", value = "指定的模板编号") @RequestParam(name = "templateId") String templateId,
        @ApiParam(name = "tstatus", value = "状态符1：正常；0：禁用/废除") @RequestParam(name = "tstatus") Integer tstatus) {
        try {
            // No range check happens here, so a status such as 2 reaches the service unchanged;
            // the 0/1 meaning comes only from the parameter description.
            this.templateService.updateStatusById(templateId, tstatus);
            return this.buildHttpReslut();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }
}
