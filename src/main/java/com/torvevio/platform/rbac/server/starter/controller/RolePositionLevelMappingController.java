/*
 * Exposes endpoints under /v1/nebula/rolePositionLevelMapping that bind, rebind and unbind roles
 * for a position level, delete position levels together with their role bindings, and query levels
 * and their roles. Every handler passes its parameters straight to the injected
 * RolePositionLevelMappingService. The result, or a RuntimeException after it has been logged, is
 * wrapped in a ResponseModel by the BaseController builders. Binding changes use PATCH; deletions
 * and the paged search use POST, and the search reads its filter from a JSON body. Other lookups
 * use GET with query parameters. The controller holds no state besides the service.
 */
package com.torvevio.platform.rbac.server.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.RolePositionLevelMappingService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.vo.PositionLevelSimpleVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;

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

/***
 * @Description: 角色职位级别关系表，定义业务数据接口层实现
 */
@RestController
@RequestMapping("/v1/nebula/rolePositionLevelMapping")
public class RolePositionLevelMappingController extends BaseController {

    /**
     * The single service that owns all position-level/role mapping logic; each endpoint here is a
     * thin wrapper around one of its methods.
     */
    @Autowired
    private RolePositionLevelMappingService rolePositionLevelMappingService;

    private static final Logger LOGGER = LoggerFactory.getLogger(RolePositionLevelMappingController.class);

    /**
     * Both parameters are required, so Spring rejects a request missing either one before the try
     * block runs. roleCodes accepts repeated or comma-separated values, e.g. roleCodes=R1,R2 gives
     * {"R1","R2"}.
     */
    @ApiOperation("将指定职位级别绑定一个或多个角色")
    @PatchMapping("bindPositionLevelRoles")
    public ResponseModel bindPositionLevelRoles(
            @RequestParam @ApiParam("职位级别编码") String positionLevelCode,
            @RequestParam @ApiParam("当前要绑定的一个或多个角色编码") String[] roleCodes
    ) {
        // Only RuntimeException is caught. It is logged with its stack trace and returned as a
        // built error response instead of propagating to the client.
        try {
            this.rolePositionLevelMappingService.bindPositionLevelRoles(positionLevelCode, roleCodes);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * roleCodes is optional here, unlike the bind and unbind endpoints. A request without it
     * passes null to the service, which decides what an empty rebind means.
     */
    @ApiOperation("将指定职位级别重新绑定一个或多个角色")
    @PatchMapping("rebindPositionLevelRoles")
    public ResponseModel rebindPositionLevelRoles(
            @RequestParam @ApiParam("职位级别编码") String positionLevelCode,
            @RequestParam(required = false) @ApiParam("当前要绑定的一个或多个角色编码") String[] roleCodes
    ) {
        try {
            this.rolePositionLevelMappingService.rebindPositionLevelRoles(positionLevelCode, roleCodes);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 将指定职位级别解除一个或多个角色的绑定
     *
     * @param positionLevelCode
     * @param roleCodes
     * @return
     */
    @ApiOperation("将指定职位级别解除一个或多个角色的绑定")
    @PatchMapping("unbindPositionLevelRoles")
    public ResponseModel unbindPositionLevelRoles(
            @RequestParam @ApiParam("职位级别编码") String positionLevelCode,
            @RequestParam @ApiParam("当前要解绑定的一个或多个角色编码") String[] roleCodes
    ) {
        // Only the listed role codes are passed for removal. unbindPositionLevels below takes
        // level codes alone, with no roles.
        try {
            this.rolePositionLevelMappingService.unbindPositionLevelRoles(positionLevelCode, roleCodes);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 解绑一个或多个职位级别的全部角色
     *
     * @param positionLevelCodes
     * @return
     */
    @ApiOperation("解绑一个或多个职位级别的全部角色")
    @PatchMapping("unbindPositionLevels")
    public ResponseModel unbindPositionLevels(
            @RequestParam @ApiParam("职位级别编码数组") String[] positionLevelCodes
    ) {
        try {
            // A single service call receives the whole array, so several levels are handled in one
            // request, e.g. positionLevelCodes=L1,L2 gives {"L1","L2"}.
            this.rolePositionLevelMappingService.unbindPositionLevels(positionLevelCodes);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * The parameter name is given explicitly as "positionIds", so clients must send that key. Its
     * values are IDs, not the codes used by the binding endpoints.
     */
    @ApiOperation("批量根据职级编码,删除职级、解绑角色")
    @PostMapping("/deletePositionLevelsUnbindRole")
    public ResponseModel deletePositionLevelsUnbindRole(@RequestParam("positionIds") @ApiParam("职级Id列表") String[] positionIds) {
        try {
            this.rolePositionLevelMappingService.deletePositionLevelsUnbindRole(positionIds);
            return this.buildHttpResult();
        } catch (RuntimeException ex) {
            LOGGER.error(ex.getMessage(), ex);
            return this.buildHttpResultForException(ex);
        }
    }

    /**
     * This single-ID form takes "positionId" and makes one service call for one level.
     */
    @ApiOperation("根据职级Id,删除职级、解绑角色")
    @PostMapping("/deletePositionLevelUnbindRole")
    public ResponseModel deletePositionLevelUnbindRole(@RequestParam("positionId") @ApiParam("角色Id") String positionId) {
        try {
            this.rolePositionLevelMappingService.deletePositionLevelUnbindRole(positionId);
            return this.buildHttpResult();
        } catch (RuntimeException ex) {
            LOGGER.error(ex.getMessage(), ex);
            return this.buildHttpResultForException(ex);
        }
    }

    @ApiOperation("分页查询")
    @PostMapping("/findByConditions")
    public ResponseModel findByConditions(
            @RequestBody(required = false) Map<String, Object> conditions,
            @PageableDefault(50) @ApiParam(name = "pageable", value = "分页信息") Pageable pageable) {
        try {
            Page<PositionLevelSimpleVo> result = this.rolePositionLevelMappingService.findByConditions(conditions, pageable);
            return this.buildHttpResult(result);
        } catch (RuntimeException ex) {
            LOGGER.error(ex.getMessage(), ex);
            return this.buildHttpResultForException(ex);
        }
    }

    /**
     * 条件查询(职级名称和角色名称)
     *
     * @param name
     * @param roleName
     * @return
     */
    @ApiOperation("条件查询")
    @GetMapping("/findByNameAndRoleName")
    public ResponseModel findByNameAndRoleName(
            @RequestParam(value = "职级名称", required = false) @ApiParam("职级名称") String name,
            @RequestParam(value = "角色名称", required = false) @ApiParam("角色名称") String roleName) {
        // The @RequestParam values are the literal Chinese labels, so clients must send those
        // strings as the query keys, e.g. ?职级名称=X. Both are optional and reach the service as null
        // when absent.
        try {
            List<PositionLevelSimpleVo> result = this.rolePositionLevelMappingService.findByNameAndRoleName(name, roleName);
            return this.buildHttpResult(result);
        } catch (RuntimeException ex) {
            LOGGER.error(ex.getMessage(), ex);
            return this.buildHttpResultForException(ex);
        }
    }

    @ApiOperation("根据职级编码查询角色和职级信息")
    @GetMapping("/findByPositionLevelCode")
    public ResponseModel findByPositionLevelCode(
            @RequestParam(name = "positionLevelCode") @ApiParam("职级编码") String positionLevelCode) {
        // The parameter is named explicitly and is required, so a request without
        // positionLevelCode is rejected before the service is called.
        try {
            List<PositionLevelSimpleVo> result = this.rolePositionLevelMappingService.findByPositionLevelCode(positionLevelCode);
            return this.buildHttpResult(result);
        } catch (RuntimeException ex) {
            LOGGER.error(ex.getMessage(), ex);
            return this.buildHttpResultForException(ex);
        }
    }

    /**
     * 根据职级查询角色列表
     *
     * @param positionLevelCode
     * @return
     */
    @ApiOperation("根据职级查询角色列表")
    @GetMapping("/findRolesByPositionLevelCode")
    public ResponseModel findRolesByPositionLevelCode(@RequestParam @ApiParam("职级编码") String positionLevelCode) {
        try {
            // Unlike the lookups above, which return position-level views, this one returns the
            // roles bound to the level as RoleVo objects.
            List<RoleVo> roleVos = this.rolePositionLevelMappingService.findRolesByPositionLevelCode(positionLevelCode);
            return this.buildHttpResult(roleVos);
        } catch (RuntimeException ex) {
            LOGGER.error(ex.getMessage(), ex);
            return this.buildHttpResultForException(ex);
        }
    }

}
