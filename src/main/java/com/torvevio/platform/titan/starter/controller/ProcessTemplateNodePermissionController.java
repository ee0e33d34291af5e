/*
 * Serves REST endpoints under v1/titan/template/node/permissions that page-query, create and
 * update node operation permissions. Each method hands its input to
 * ProcessTemplateNodePermissionService and wraps the result. Any Exception, checked ones included,
 * is logged and turned into an error ResponseModel. Create and update also pass the current user's
 * Principal.
 */
package com.torvevio.platform.titan.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodePermissionEntity;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodePermissionService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;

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
 * 流程模板节点操作权限 Controller 层实现
 * 
 */
@Api(tags = "流程模板节点操作权限功能业务模型的MVC Controller层实现")
@RestController
@RequestMapping("v1/titan/template/node/permissions")
public class ProcessTemplateNodePermissionController extends BaseController {
    /**
     * Shared logger; each catch block records the full stack trace here before the error is
     * wrapped for the client.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessTemplateNodePermissionController.class);

    /**
     * Field-injected service that does the querying and persistence; this controller only maps
     * HTTP input onto its calls.
     */
    @Autowired
    private ProcessTemplateNodePermissionService processTemplateNodePermissionService;

    /**
     * 分页查询所有流程节点操作权限
     * 
     * @param pageable
     *            分页参数
     * @param operateCode
     *            操作编码
     * @param operateName
     *            操作名称
     * @return http返回结果
     */
    @GetMapping("findByConditions")
    @ApiOperation(value = "分页查询流程模版节点操作权限", notes = "页数参数为page，第一页从0开始，分页大小参数为size（size默认为50）")
    public ResponseModel findByConditions(@PageableDefault(50) Pageable pageable,
            @ApiParam(value = "操作编码") @RequestParam(value = "operateCode", required = false) String operateCode,
            @ApiParam(value = "操作名称") @RequestParam(value = "operateName", required = false) String operateName) {
        try {
            // Filter entity carrying only operateCode and operateName, either of which stays null
            // when omitted; the page size defaults to 50 and pages start at 0.
            ProcessTemplateNodePermissionEntity nodePermission = new ProcessTemplateNodePermissionEntity();
            nodePermission.setOperateCode(operateCode);
            nodePermission.setOperateName(operateName);
            Page<ProcessTemplateNodePermissionEntity> page = processTemplateNodePermissionService.findByConditions(nodePermission, pageable);
            return this.buildHttpResultW(page);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 创建流程节点操作权限
     * 
     * @param nodePermission
     *            nodePermission对象
     * @return http返回结果
     */
    @PostMapping("")
    @ApiOperation(value = "创建节点操作权限")
    public ResponseModel create(@RequestBody ProcessTemplateNodePermissionEntity nodePermission) {
        try {
            Principal principal = this.getPrincipal();
            // Create and update share the base path and differ only by HTTP method, POST here and
            // PATCH below; each sends the body entity with the caller's Principal and returns the
            // entity the service hands back.
            ProcessTemplateNodePermissionEntity nodePermissionEntity = processTemplateNodePermissionService.create(nodePermission, principal);
            return this.buildHttpResultW(nodePermissionEntity);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 更新流程节点操作权限
     * 
     * @param nodePermission
     *            nodePermission对象
     * @return http返回结果
     */
    @PatchMapping("")
    @ApiOperation(value = "更新节点操作权限")
    public ResponseModel update(@RequestBody ProcessTemplateNodePermissionEntity nodePermission) {
        try {
            Principal principal = this.getPrincipal();
            // Same flow as create, but through the service's update call; the body entity and
            // Principal go in, and the returned entity is sent back.
            ProcessTemplateNodePermissionEntity nodePermissionEntity = processTemplateNodePermissionService.update(nodePermission, principal);
            return this.buildHttpResultW(nodePermissionEntity);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

}
