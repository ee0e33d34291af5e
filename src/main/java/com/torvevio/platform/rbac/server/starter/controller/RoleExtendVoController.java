/*
 * Exposes REST endpoints for creating, updating, batch-deleting and paging role extension records,
 * and hands each request to the injected service. Every handler wraps its service call in a try
 * block. Any RuntimeException, including the service's validation failures, is logged with its
 * stack trace and turned into an error response by the base controller helper instead of
 * propagating. Create returns the stored object, update and delete return an empty success result,
 * and paging returns JSON rows.
 */
package com.torvevio.platform.rbac.server.starter.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.RoleExtendVoService;
import com.torvevio.platform.rbac.server.vo.RoleExtendVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 角色拓展信息接口
 * 提供角色拓展的创建、修改、删除及分页查询
 *
 */
@RestController
@RequestMapping("/v1/nebula/roleExtend")
public class RoleExtendVoController extends BaseController {
    /**
     * Shared by every handler to log the exception before it is converted into an error response.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RoleExtendVoController.class);
    @Autowired
    private RoleExtendVoService roleExtendVoService;

    /**
     * 创建角色及拓展信息
     */
    @ApiOperation(value = "创建角色拓展")
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public ResponseModel create(@RequestBody @ApiParam("需要创建的角色拓展") RoleExtendVo roleExtendVo) {
        try {
            // The returned object is the service's copy of the saved entity with its role
            // attached, not the request body.
            RoleExtendVo extendVo = roleExtendVoService.create(roleExtendVo);
            return buildHttpResult(extendVo);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * 修改角色及角色拓展信息
     */
    @ApiOperation(value = "更新角色拓展")
    @RequestMapping(value = "/update", method = RequestMethod.PATCH)
    public ResponseModel update(@RequestBody @ApiParam("更新的角色拓展") RoleExtendVo roleExtendVo) {
        try {
            // The service returns the updated object, but this handler discards it, so the
            // response carries no body.
            roleExtendVoService.update(roleExtendVo);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "根据角色编码批量删除角色、并解绑角色菜单、按钮")
    @RequestMapping(value = "/deleteByRoleCodes", method = RequestMethod.POST)
    public ResponseModel deleteByRoleCodes(@RequestBody @ApiParam("主键列表") String[] roleCodes) {
        try {
            roleExtendVoService.deleteByCodes(roleCodes);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "根据角色名称，或则角色编码，或则角色编码查询角色信息 （角色名称支持模糊查询）")
    @GetMapping("/queryPage")
    public ResponseModel queryPage(@ApiParam("角色名称") @RequestParam(name = "roleName", required = false)String roleName,
                                   @ApiParam("角色编码") @RequestParam(name = "roleCode", required = false)String roleCode,
                                   @ApiParam("角色状态")@RequestParam(name = "tstatus", required = false)Integer tstatus,
                                   @PageableDefault(50) Pageable pageable){
        try{
            Page<JSONObject> result = roleExtendVoService.queryPage(roleName,roleCode,tstatus,pageable);
            return buildHttpResultW(result,"parent");
        } catch (RuntimeException e){
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
