/*
 * Manages which user accounts may maintain a template, using authorized accounts read from the
 * rbac.template.maintainers property. The PATCH binding hands the template code, the requested
 * accounts, the configured accounts and the current principal to TemplateMaintainerService. The
 * two GETs return the configured accounts and a template's maintainer entities. The configured
 * array is a mutable field shared by all requests, so what one handler writes to it the others
 * see.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.TemplateMaintainerEntity;
import com.torvevio.platform.kuiper.starter.service.TemplateMaintainerService;
import com.google.common.collect.Lists;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("TemplateMaintainerController")
@RestController
@RequestMapping("/v1/kuiper/templates/maintainer")
public class TemplateMaintainerController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateMaintainerController.class);

    /**
     * Spring splits a comma-separated property value into this array; for example "admin,ops"
     * gives two elements.
     */
    @Value("${rbac.template.maintainers}")
    private String[] maintainerAccounts;

    @Autowired
    private TemplateMaintainerService templateMaintainerService;

    @ApiOperation("具有授权权限的人，授权用户能维护其他用户创建的模板")
    @PatchMapping(value = "/binding")
    public ResponseModel updateMaintainers(@ApiParam(name = "code", value = "指定的模板code") @RequestParam(name = "code") String code,
                                           @ApiParam(name = "maintainers", value = "维护人员的账号信息(数组)") @RequestBody String[] maintainers) {
        try {
            // The caller's identity comes from the base class and is passed along with the
            // configured accounts, so any permission decision is made in the service.
            Principal principal = getPrincipal();
            templateMaintainerService.binding(code, maintainers, maintainerAccounts, principal);
            // A successful binding returns the builder's response with no data.
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation("获取配置文件中设置的，具有授权变更模板信息的人员")
    @GetMapping(value = "/loadAuthorProps")
    public ResponseModel findAuthorMaintainers() {
        try {
            // ArrayUtils.isEmpty is true for null or zero length. The fallback is written into the
            // field itself, so after the first such call updateMaintainers also passes {"admin"}
            // to the service.
            if (ArrayUtils.isEmpty(maintainerAccounts)) {
                maintainerAccounts = new String[]{"admin"};
            }
            // The accounts are copied into a new List for the response, so changes to that list
            // never reach the field.
            List<String> maintainerAccountList = Lists.newArrayList(maintainerAccounts);
            return this.buildHttpResultW(maintainerAccountList);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据模版ID查询详情信息")
    @GetMapping(value = "findDetailsByTemplateId")
    public ResponseModel findDetailsByTemplateId(@RequestParam @ApiParam("模版ID") String templateId) {
        try {
            Set<TemplateMaintainerEntity> maintainer = templateMaintainerService.findDetailsByTemplateId(templateId);
            // Two names, "user" and "template", are given to the builder for these maintainer
            // entities.
            return buildHttpResultW(maintainer, "user", "template");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
