/*
 * Exposes three REST endpoints under /v1/formengine/dynamicTemplates that pass dynamic form
 * templates to DynamicTemplateService: one creates a template, one upgrades an existing template
 * to a new version, and one reads a template's structure as the starting point for such an
 * upgrade. Each handler calls the service once and wraps the returned TemplateEntity with the
 * inherited response builder. Any exception is logged and turned into an error response instead of
 * propagating. The two writing endpoints clear the whole "template" cache; the read endpoint
 * leaves it alone.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.DynamicTemplateService;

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

@Api("DynamicTemplateController")
@RestController
@RequestMapping("/v1/formengine/dynamicTemplates")
public class DynamicTemplateController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTemplateController.class);

    @Autowired
    private DynamicTemplateService dynamicTemplateService;

    /**
     * The try block catches every exception, so the method always returns normally, and the
     * allEntries eviction of the "template" cache therefore runs after a failed call as well as a
     * successful one.
     */
    @ApiOperation(value = "", notes = "")
    @RequestMapping(value = "/initDynamicTemplate", method = RequestMethod.POST)
    @CacheEvict(cacheNames = "template", allEntries = true)
    public ResponseModel initDynamicTemplate(@RequestBody @ApiParam(name = "template", value = "新的表单模板信息，至少说明版本信息、模板类型、已经使用的静态类全名，其它不需要指定了") TemplateEntity template, Principal principal) {
        try {
            TemplateEntity result = dynamicTemplateService.initDynamicTemplate(template, principal);
            // The dotted names are relation paths of the result, nested down to
            // groupRelations.itemRelations.relations, and are handed to the inherited builder.
            // This list adds creator, event and visibility (with its attributes and buttons),
            // which the structure lookup below does not name.
            return this.buildHttpReslutW(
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
                    "itemRelations.relations",
                    "event",
                    "visibility",
                    "visibility.attributes",
                    "visibility.buttons"
            );
        } catch (Exception e) {
            // Logs the message together with the stack trace, then lets the base controller shape
            // the exception into the returned model.
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * templateId and newVersion come from query parameters and newTemplate from the body; all
     * three and the Principal go unchanged to the service, which holds the upgrade logic.
     */
    @ApiOperation(value = "对指定的动态表单模板进行升级处理，通过这个接口服务系统将自动保留templateId对应的模板的全部主要设定（包括模型、数据源、事件、可见性）")
    @RequestMapping(value = "", method = RequestMethod.PUT)
    @CacheEvict(cacheNames = "template", allEntries = true)
    public ResponseModel upgrade(
            @RequestParam(name = "templateId") @ApiParam(name = "templateId", value = "指定的表单模板升级时使用的参考模板") String templateId,
            @RequestBody @ApiParam(name = "newTemplate", value = "新的完成的动态表单模板结构，id、formInstanceId实例字段不需要传入") TemplateEntity newTemplate,
            @RequestParam(name = "newVersion") @ApiParam(name = "newVersion", value = "新的版本号") String newVersion,
            Principal principal) {
        try {
            TemplateEntity result = dynamicTemplateService.upgrade(templateId, newTemplate, newVersion, principal);
            // No relation paths are named here, unlike the other two endpoints, so only the result
            // itself reaches the builder.
            return this.buildHttpReslutW(result);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * A read-only lookup, so unlike the two endpoints above it evicts no cache.
     */
    @ApiOperation(value = "对指定的动态表单模板进行升级处理时，需要获取原有模板的结构信息，同时过滤掉id，formInstanceId以及回溯关系等")
    @RequestMapping(value = "/findStructByTemplateId", method = RequestMethod.GET)
    public ResponseModel findStructByTemplateId(@RequestParam(name = "templateId") @ApiParam(name = "templateId", value = "指定的表单模板升级时使用的参考模板") String templateId) {
        try {
            TemplateEntity result = dynamicTemplateService.findStructByTemplateId(templateId);
            return this.buildHttpReslutW(
                    result,
                    "properties",
                    "relations",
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
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }
}
