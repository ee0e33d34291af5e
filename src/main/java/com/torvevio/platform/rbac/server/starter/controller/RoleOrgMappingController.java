/*
 * Exposes HTTP endpoints under /v1/nebula/roleOrgMapping that bind, rebind and unbind roles and
 * organization codes in both directions, plus a GET lookup of the organizations bound to a role.
 * Each handler forwards its request parameters unchanged to the injected RoleOrgMappingService and
 * wraps the outcome in a ResponseModel using the response builders inherited from BaseController.
 * Handlers share no state beyond the injected service and configuration. Any RuntimeException from
 * the service is logged and converted to a response by buildHttpResultForException instead of
 * escaping the controller.
 */
package com.torvevio.platform.rbac.server.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.RoleOrgMappingService;
import com.torvevio.platform.user.common.vo.OrganizationVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 角色与组织机构绑定关系数据接口层
 *
 */
@RestController
@RequestMapping("/v1/nebula/roleOrgMapping")
public class RoleOrgMappingController extends BaseController {

    /**
     * The one service that does all mapping work; every handler below delegates to it and keeps no
     * mapping data of its own.
     */
    @Autowired
    private RoleOrgMappingService roleOrgMappingService;

    /**
     * Spring splits a comma-separated property value into this array, so the default gives the
     * one-element array {"ADMIN"}, while a value of "A,B" gives {"A","B"}.
     */
    @Value("${rbac.ignoreMethodCheckRoles:ADMIN}")
    private String[] ignoreMethodCheckRoles;

    private static final Logger LOGGER = LoggerFactory.getLogger(RoleOrgMappingController.class);

    /**
     * orgCodes is required, so Spring rejects a request without it before this method runs, and
     * the catch below never sees that case. Repeated parameters and a comma-separated value both
     * bind into the array: orgCodes=A,B and orgCodes=A&orgCodes=B each give {"A","B"}.
     */
    @ApiOperation("将指定角色绑定一个或多个组织机构")
    @PatchMapping("bindOrgs")
    public ResponseModel bindOrgs(
            @RequestParam @ApiParam("角色ID") String roleId,
            @RequestParam @ApiParam("一个或多个组织机构编码") String[] orgCodes
    ) {
        // Only RuntimeException is caught. It is logged with its stack trace and then turned into
        // a ResponseModel, so the client gets a built error response rather than an uncaught
        // exception.
        try {
            this.roleOrgMappingService.bindOrgs(roleId, orgCodes);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Unlike bindOrgs, orgCodes is optional here. When it is omitted, rebindOrgs receives null,
     * and the service alone decides what a rebind with no codes means.
     */
    @ApiOperation("将指定角色重新绑定一个或多个组织机构")
    @PatchMapping("rebindOrgs")
    public ResponseModel rebindOrgs(
            @RequestParam @ApiParam("角色ID") String roleId,
            @RequestParam(required = false) @ApiParam("一个或多个组织机构编码") String[] orgCodes
    ) {
        try {
            this.roleOrgMappingService.rebindOrgs(roleId, orgCodes);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 解除指定角色和指定组织机构的绑定关系
     *
     * @param roleId   角色ID
     * @param orgCodes 当前需要解绑的组织编码
     * @return
     */
    @ApiOperation("解除指定角色和指定组织机构的绑定关系")
    @PatchMapping("unbindOrgs")
    public ResponseModel unbindOrgs(
            @RequestParam @ApiParam("角色ID") String roleId,
            @RequestParam @ApiParam("当前需要解绑的组织编码") String[] orgCodes
    ) {
        try {
            // Both parameters are required, so the service always receives a role ID and at least
            // the array Spring bound from the request.
            this.roleOrgMappingService.unbindOrgs(roleId, orgCodes);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 将指定组织机构绑定一个或多个角色
     *
     * @param orgCode
     * @param roleIds
     * @return
     */
    @ApiOperation("将指定组织机构绑定一个或多个角色")
    @PatchMapping("bindOrgRoles")
    public ResponseModel bindOrgRoles(
            @RequestParam @ApiParam("组织机构编码") String orgCode,
            @RequestParam @ApiParam("一个或多个角色ID") String[] roleIds
    ) {
        try {
            // This is the reverse direction of bindOrgs: one organization code with many role IDs
            // instead of one role with many codes.
            this.roleOrgMappingService.bindOrgRoles(orgCode, roleIds);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * roleIds is optional, mirroring rebindOrgs. An omitted roleIds reaches the service as null.
     */
    @ApiOperation("将指定组织机构重新绑定一个或多个角色")
    @PatchMapping("rebindOrgRoles")
    public ResponseModel rebindOrgRoles(
            @RequestParam @ApiParam("组织机构编码") String orgCode,
            @RequestParam(required = false) @ApiParam("一个或多个角色ID") String[] roleIds
    ) {
        try {
            this.roleOrgMappingService.rebindOrgRoles(orgCode, roleIds);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 解除指定组织机构和角色的绑定关系
     *
     * @param orgCode
     * @param roleIds
     * @return
     */
    @ApiOperation("解除指定组织机构和角色的绑定关系")
    @PatchMapping("unbindOrgRoles")
    public ResponseModel unbindOrgRoles(
            @RequestParam @ApiParam("组织机构编码") String orgCode,
            @RequestParam @ApiParam("一个或多个角色ID") String[] roleIds
    ) {
        try {
            this.roleOrgMappingService.unbindOrgRoles(orgCode, roleIds);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 根据角色ID查询一个或多个组织机构
     *
     * @param roleId
     * @return
     */
    @GetMapping("findOrgsByRoleId")
    @ApiOperation("根据角色ID查询绑定的组织机构")
    public ResponseModel findByRoleId(
            @RequestParam @ApiParam("角色ID") String roleId) {
        try {
            // The service's list is passed as the response payload. Unlike the mutation handlers,
            // this handler uses buildHttpResultW to wrap it.
            List<OrganizationVo> orgs = this.roleOrgMappingService.findByRoleId(roleId);
            return this.buildHttpResultW(orgs);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

}
