/*
 * Lets clients assign maintainers to every version of a template identified by its code, and lists
 * the accounts that the local configuration allows to change templates. Both handlers share the
 * configured account array, which is injected from the author.template.maintainers property. The
 * binding handler passes that array, together with the caller's Principal and the requested ids,
 * to TemplateMaintainerService. The listing handler reads the array and substitutes a default when
 * it is empty. Both handlers log any Exception and answer with the inherited exception response.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.TemplateMaintainerService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表单模板的维护人员，前端管理控制器
 *
 *
 */
@Api("TemplateMaintainerController")
@RestController
@RequestMapping(value = "/v1/formengine/templates/maintainer")
public class TemplateMaintainerController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateMaintainerController.class);
    /**
     * 从本地配置文件中加载是否具有表单变更授权的人
     */
    @Value(value = "${author.template.maintainers}")
    private String[] maintainerAccounts;

    @Autowired
    private TemplateMaintainerService templateMaintainerService;

    @ApiOperation(value = "通过一次授权操作，可以对不同版本号的模板，统一指定维护人员")
    @RequestMapping(value = "/binding", method = RequestMethod.PATCH)
    public ResponseModel updateMaintainers(
            @ApiParam(name = "code", value = "指定的模板code") @RequestParam(name = "code") String code,
            @ApiParam(name = "maintainerIds", value = "维护人员的id信息(数组)") @RequestBody String[] maintainerIds,
            Principal principal) {
        try {
            // The configured array goes to the service as it is, untrimmed, next to the requested
            // maintainer ids and the caller's Principal.
            this.templateMaintainerService.binding(code, maintainerIds, maintainerAccounts, principal);
            return this.buildHttpReslut();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "获取配置文件中设置的，具有授权变更模板信息的人员")
    @RequestMapping(value = "/loadAuthorProps", method = RequestMethod.GET)
    public ResponseModel findAuthorMaintainers() {
        try {
            // When nothing is configured, the field itself is replaced with a one-element array
            // holding admin. The default therefore stays for later calls, including binding, and
            // not just for this response.
            if (null == maintainerAccounts || 0 == maintainerAccounts.length) {
                maintainerAccounts = new String[]{"admin"};
            }
            // Whitespace is trimmed only in the returned list, so " admin" is listed as "admin".
            // The field keeps its original spacing.
            List<String> maintainerAccountList = Arrays.stream(maintainerAccounts).map(String::trim).collect(Collectors.toList());
            return this.buildHttpReslutW(maintainerAccountList);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }
}
