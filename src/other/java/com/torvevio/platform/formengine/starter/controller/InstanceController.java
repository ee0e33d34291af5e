/*
 * Creates form instances and queries them through InstanceService, exposed under
 * /v1/formengine/instances. An instance can be created either from a submitted InstanceEntity or
 * from a template business code alone. Both create paths clear the entire "instance" cache, which
 * findDetailsById fills per instance id, so detail lookups made after a creation go back to the
 * service. The search and count endpoints do not touch the cache. As in the sibling controllers,
 * each handler logs a caught exception and converts it into a response instead of rethrowing.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.InstanceEntity;
import com.torvevio.platform.formengine.entity.InstanceViewEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.InstanceService;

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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 对应表单实例对象的Controller类，该Controller的访问路径为：/v1/formengine/instances
 * <p>
 * 提供了表单实例于表单引擎端的创建和查询
 * </p>
 */
@RestController
@RequestMapping("/v1/formengine/instances")
public class InstanceController extends BaseController {

    /**
     * 本类专用日志类
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceController.class);

    @Autowired
    private InstanceService instanceService;

    /**
     * The authenticated caller's Principal is handed to the service alongside the submitted
     * entity. allEntries = true clears every key in the "instance" cache, not only keys that
     * relate to the new instance.
     */
    @ApiOperation("创建一个新的表单实例，以及表单实例中第一个名叫create的活动")
    @RequestMapping(value = "", method = RequestMethod.POST)
    @CacheEvict(cacheNames = "instance", allEntries = true)
    public ResponseModel create(
        @ApiParam(name = "instance", value = "指定的实例基本信息——主要要有其中关联的模板数据层编号信息") @RequestBody InstanceEntity instance,
        Principal principal) {
        try {
            InstanceEntity currentInstance = this.instanceService.create(instance, principal);
            return buildHttpReslutW(currentInstance, "template", "activities");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return buildHttpReslutForException(ex);
        }
    }

    /**
     * Overload mapped to POST /{code}: the path segment is the template business code and, with
     * the caller's Principal, the only input. For example, POST /v1/formengine/instances/ORDER
     * passes "ORDER" to the service. It applies the same whole-cache eviction as the body-based
     * create.
     */
    @ApiOperation("只需要传入一个表单模板的业务编号（code），表单引擎就可以根据这个code寻找到相关的最新版本，并基于这个最新版本的模板自动创建表单实例")
    @RequestMapping(value = "/{code}", method = RequestMethod.POST)
    @CacheEvict(cacheNames = "instance", allEntries = true)
    public ResponseModel create(
        @ApiParam(name = "code", value = "指定的实例基本信息——主要要有其中关联的模板业务编号信息") @PathVariable("code") String templateCode,
        Principal principal) {
        try {
            InstanceEntity currentInstance = this.instanceService.create(templateCode, principal);
            return buildHttpReslutW(currentInstance, "template", "activities");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return buildHttpReslutForException(ex);
        }
    }

    /**
     * Responses are cached in "instance" under 'findDetailsById_' followed by the id, so id 42 is
     * stored as findDetailsById_42. Repeat calls with that id return the stored response without
     * reaching the service until a create clears the cache. The unless expression skips storing
     * any response whose success flag is false, so a failed lookup runs again on the next call.
     */
    @ApiOperation("根据表单实例的数据层编号，查询这个实例的详情——包括实例的直接关联信息")
    @RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
    @Cacheable(cacheNames = "instance", key = "'findDetailsById_' + #instanceId", unless = "!#result.success")
    public ResponseModel findDetailsById(
        @ApiParam(name = "instanceId", value = "指定的表单实例编号") String instanceId) {
        try {
            InstanceEntity instance = this.instanceService.findDetailsById(instanceId);
            return buildHttpReslutW(instance,
                "template", "activities", "creator");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return buildHttpReslutForException(ex);
        }
    }
    

    @ApiOperation("按条件搜索，目前支持表单模板名、业务域名和项目名三个条件，不支持模糊查询")
    @RequestMapping(value = "/findByConditions", method = RequestMethod.GET)
    public ResponseModel findByConditions(
        @ApiParam(name = "code", value = "实例对应模板的模板编号", required = false) @RequestParam(name = "code", required = false) String code,
        @ApiParam(name = "instanceId", value = "实例ID", required = false) @RequestParam(name = "instanceId", required = false) String instanceId,
        @ApiParam(name = "cversion", value = "实例对应模板的状态", required = false) @RequestParam(name = "cversion", required = false) String cversion,
        @ApiParam(name = "domain", value = "实例域", required = false) @RequestParam(name = "domain", required = false) String domain,
        @ApiParam(name = "templateName", value = "模板名", required = false) @RequestParam(name = "templateName", required = false) String templateName,
        @ApiParam(name = "porjectName", value = "实例工程名", required = false) @RequestParam(name = "projectName", required = false) String projectName,
        @ApiParam(name = "beginCreateTime", value = "可能的实例创建时间（起），时间格式为yyyy-MM-dd HH:mm:ss", required = false) @RequestParam(name = "beginCreateTime", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date beginCreateTime,
        @ApiParam(name = "endCreateTime", value = "可能的实例创建时间（止），时间格式为yyyy-MM-dd HH:mm:ss", required = false) @RequestParam(name = "endCreateTime", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date endCreateTime,
        @ApiParam(name = "userName", value = "可能的创建者用户名（真实姓名）", required = false) @RequestParam(name = "userName", required = false) String userName,
        @PageableDefault(50) @ApiParam(name = "pageable", value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50") Pageable pageable,
        Principal opUser) {
        try {
            Page<InstanceViewEntity> page = this.instanceService.findByConditions(code, instanceId, cversion, domain, templateName,
                projectName, beginCreateTime, endCreateTime, userName, pageable);
            return buildHttpReslutW(page);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return buildHttpReslutForException(ex);
        }
    }
    
    @ApiOperation("根据指定的表单模板编号信息，查询这个表单模板下涉及的表单实例数量")
    @RequestMapping(value = "/countByTemplateId", method = RequestMethod.GET)
    public ResponseModel countByTemplateId(
        @ApiParam(name = "templateId", value = "指定的表单模板编号信息") @RequestParam("templateId") String templateId) {
        try {
            // The count comes back from the service as an Integer and becomes the response payload
            // as is.
            Integer count = this.instanceService.countByTemplateId(templateId);
            return buildHttpReslutW(count);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return buildHttpReslutForException(ex);
        }
    }
    
}
