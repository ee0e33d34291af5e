/*
 * REST endpoints for form instances. There are three ways to create one from a template: by
 * template id, by template code with its latest version, or by code and version. There are also
 * lookups by id, by optional filters and by template. Each handler reads the caller from
 * BaseController where needed, delegates to InstanceService, and turns the result or any
 * RuntimeException into a ResponseModel, so service errors do not escape as exceptions. The create
 * handlers clear the whole "instance" cache after returning, and findDetailsById is the only
 * handler here that fills it.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.entity.InstanceViewEntity;
import com.torvevio.platform.kuiper.service.InstanceService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * BaseController supplies getPrincipal and the two response builders. The class keeps no
 * per-request state, so one instance serves all requests.
 */
@RestController
@RequestMapping("/v1/kuiper/instances")
public class InstanceController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceController.class);

    /**
     * Unlike activity creation, no mutex is taken around any call on this service, so concurrent
     * creations run in parallel as far as this controller is concerned.
     */
    @Autowired
    private InstanceService instanceService;
    /**
     * Shared names passed to buildHttpResultW alongside the returned entity.
     */
    private static final String ACTIVITIES = "activities";
    private static final String TEMPLATE = "template";

    /**
     * templateId is a required parameter, so a request without it fails in Spring's binding before
     * this method runs, and the catch below never sees that error. taskCode may be left out and
     * then reaches the service as null. Because errors are returned rather than thrown, the cache
     * eviction runs after failed creations too.
     */
    @ApiOperation("创建一个新的表单实例，以及表单实例中第一个名叫create的活动实例。并且这个名叫create的活动实例的taskCode按照传入的taskCode为准")
    @PostMapping("")
    @CacheEvict(cacheNames = {"instance"}, allEntries = true)
    public ResponseModel createByTemplateId(
            @ApiParam(name = "templateId", value = "初始化表单实例所需要的模板数据层编号信息") @RequestParam("templateId") String templateId,
            @ApiParam(name = "taskCode", value = "指定的可能传入的，将要创建的create名称的活动实例的唯一外部业务编号", required = false) @RequestParam(name = "taskCode", required = false) String taskCode) {
        try {
            // If there is no principal, getName throws a NullPointerException, which is a
            // RuntimeException, so the catch below returns it as an error response.
            Principal principal = super.getPrincipal();
            String account = principal.getName();
            InstanceEntity currentInstance = instanceService.createByTemplateId(templateId, taskCode, account);
            return super.buildHttpResultW(currentInstance, TEMPLATE, ACTIVITIES);
        } catch (RuntimeException e) {
            // Failures are logged and turned into a ResponseModel rather than propagated, so
            // callers always get a response body.
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * The template code is the single path segment, so POST /v1/kuiper/instances/abc uses code
     * abc. A request with two segments goes to the next overload instead. taskCode is optional, as
     * in the method above.
     */
    @ApiOperation("只需要传入一个表单模板的业务编号（code），表单引擎就可以根据这个code寻找到相关的最新版本，并基于这个最新版本的模板自动创建表单实例")
    @PostMapping("/{code}")
    @CacheEvict(cacheNames = {"instance"}, allEntries = true)
    public ResponseModel createByTemplateCode(
            @ApiParam(name = "code", value = "指定的实例基本信息——主要要有其中关联的模板业务编号信息") @PathVariable("code") String templateCode,
            @ApiParam(name = "taskCode", value = "指定的可能传入的，将要创建的create名称的活动实例的唯一外部业务编号", required = false) @RequestParam(name = "taskCode", required = false) String taskCode) {
        try {
            Principal principal = super.getPrincipal();
            String account = principal.getName();
            InstanceEntity currentInstance = instanceService.createByTemplateCode(templateCode, taskCode, account);
            return super.buildHttpResultW(currentInstance, TEMPLATE, ACTIVITIES);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * This overload differs from the one above only by the cversion path segment, which picks a
     * given template version instead of the latest.
     */
    @ApiOperation("只需要传入一个表单模板的业务编号（code）和版本号（cversion），表单引擎就可以根据这个code和cversion寻找到相关的模版，并基于这个模板自动创建表单实例")
    @PostMapping("/{code}/{cversion}")
    @CacheEvict(cacheNames = {"instance"}, allEntries = true)
    public ResponseModel createByTemplateCode(
            @PathVariable("code")@ApiParam(name = "code", value = "指定的实例基本信息——主要要有其中关联的模板业务编号信息") String templateCode,
            @PathVariable("cversion")@ApiParam(name = "cversion", value = "指定的实例基本信息——主要要有其中关联的模板业务编号信息") String cversion,
            @RequestParam(required = false)@ApiParam(name = "taskCode", value = "指定的可能传入的，将要创建的create名称的活动实例的唯一外部业务编号") String taskCode){
        try{
            Principal principal= super.getPrincipal();
            String account=principal.getName();
            // cversion sits between the code and taskCode in this service overload, and all three
            // are strings, so a swapped argument order would still compile.
            InstanceEntity currentInstance= instanceService.createByTemplateCode(templateCode,cversion,taskCode,account);
            return super.buildHttpResultW(currentInstance,TEMPLATE,ACTIVITIES);
        }catch (RuntimeException e){
            LOGGER.error(e.getMessage(),e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据表单实例的数据层编号，查询这个实例的详情——包括实例的直接关联信息")
    @GetMapping("/findDetailsById")
    @Cacheable(cacheNames = {"instance"}, key = "'findDetailsById_' + #instanceId", unless = "!#result.success")
    public ResponseModel findDetailsById(
            @ApiParam(name = "instanceId", value = "指定的表单实例编号") String instanceId) {
        try {
            InstanceEntity instance = this.instanceService.findDetailsById(instanceId);
            // The detail response also passes "creator", which the create responses do not.
            return super.buildHttpResultW(instance, TEMPLATE, ACTIVITIES, "creator");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * Every filter is optional, and the two times must use the yyyy-MM-dd HH:mm:ss pattern or
     * binding fails.
     */
    @ApiOperation("按条件搜索，目前支持表单模板名、业务域名和项目名三个条件，不支持模糊查询")
    @GetMapping("/findByConditions")
    public ResponseModel findByConditions(
            @ApiParam(name = "code", value = "实例对应模板的模板编号", required = false) @RequestParam(name = "code", required = false) String code,
            @ApiParam(name = "instanceId", value = "实例ID", required = false) @RequestParam(name = "instanceId", required = false) String instanceId,
            @ApiParam(name = "cversion", value = "实例对应模板的状态", required = false) @RequestParam(name = "cversion", required = false) String cversion,
            @ApiParam(name = "domain", value = "实例域", required = false) @RequestParam(name = "domain", required = false) String domain,
            @ApiParam(name = "templateName", value = "模板名", required = false) @RequestParam(name = "templateName", required = false) String templateName,
            @ApiParam(name = "projectName", value = "实例工程名", required = false) @RequestParam(name = "projectName", required = false) String projectName,
            @ApiParam(name = "beginCreateTime", value = "可能的实例创建时间（起），时间格式为yyyy-MM-dd HH:mm:ss", required = false) @RequestParam(name = "beginCreateTime", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date beginCreateTime,
            @ApiParam(name = "endCreateTime", value = "可能的实例创建时间（止），时间格式为yyyy-MM-dd HH:mm:ss", required = false) @RequestParam(name = "endCreateTime", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date endCreateTime,
            @ApiParam(name = "userName", value = "可能的创建者用户名（真实姓名）", required = false) @RequestParam(name = "userName", required = false) String userName,
            @PageableDefault(50) @ApiParam(name = "pageable", value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50") Pageable pageable) {
        // With no page parameters the pageable is page 0 with 50 rows, taken from
        // @PageableDefault. Null filters are passed through unchanged for the service to handle.
        try {
            // This result is not cached, so it reflects new instances immediately.
            Page<InstanceViewEntity> page = this.instanceService.findByConditions(code, instanceId, cversion, domain, templateName, projectName, beginCreateTime, endCreateTime, userName, pageable);
            // The page goes to buildHttpResultW with no names, unlike the entity responses.
            return super.buildHttpResultW(page);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * templateId is required here, so a missing one is rejected during binding and never reaches
     * the catch below.
     */
    @ApiOperation("根据指定的表单模板编号信息，查询这个表单模板下涉及的表单实例数量")
    @GetMapping("/countByTemplateId")
    public ResponseModel countByTemplateId(@ApiParam(name = "templateId", value = "指定的表单模板编号信息") @RequestParam("templateId") String templateId) {
        try {
            // Not cached either, so the count includes instances created just before.
            Integer count = this.instanceService.countByTemplateId(templateId);
            return super.buildHttpResultW(count);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * Spring resolves this path relative to the class mapping the same as with a leading slash.
     */
    @GetMapping("findByTemplateId")
    @ApiOperation("根据模版ID分页查询")
    public ResponseModel findByTemplateId(@RequestParam @ApiParam(value = "模版ID") String templateId, @PageableDefault(50)
    @ApiParam("分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50") Pageable pageable) {
        // templateId is required, and the page defaults to page 0 with 50 rows.
        try {
            // This returns a page of InstanceEntity, not the view entities that findByConditions
            // returns.
            Page<InstanceEntity> page=this.instanceService.findByTemplateId(templateId,pageable);
            // Only "template" is passed here, unlike the create and detail responses, which also
            // pass "activities".
            return super.buildHttpResultW(page,TEMPLATE);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

}
