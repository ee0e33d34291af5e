/*
 * Exposes role management over REST under /v1/nebula/roles, with each handler passing its request
 * data to RoleService and wrapping the returned value in a ResponseModel through the inherited
 * buildHttpResult or buildHttpResultW helpers. Any RuntimeException from validation or from the
 * service is turned into an error ResponseModel by buildHttpResultForException, so callers get a
 * response body instead of a raw server error; every handler except findByIgnoreRoles also logs
 * the exception first. findByIgnoreRoles is the one handler that does its own work, checking the
 * given role names against the configured ignoreMethodCheckRoles without calling the service.
 * findByConditions assembles a filter map into InvokeParams before running a paged query.
 */
package com.torvevio.platform.rbac.server.starter.controller;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.google.common.collect.Sets;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 角色管理接口
 *
 */
@RestController
@RequestMapping("/v1/nebula/roles")
public class RoleController extends BaseController {

    /**
     * Every handler delegates to this service, so this controller itself holds no role data and
     * needs no extra lookup order between calls.
     */
    @Autowired
    private RoleService roleService;

    /**
     * 用于判定当前的请求是否拥有管理员性质的角色名
     */
    @Value("${rbac.ignoreMethodCheckRoles:ADMIN}")
    private String[] ignoreMethodCheckRoles;

    private static final Logger LOGGER = LoggerFactory.getLogger(RoleController.class);

    /**
     * Creates a role from the JSON body; the response carries the RoleVo returned by
     * roleService.create rather than the request object.
     */
    @ApiOperation(value = "添加一个角色信息")
    @RequestMapping(value = "", method = {RequestMethod.POST})
    public ResponseModel addRole(
            @RequestBody @ApiParam(value = "role", name = "新建的角色对象") RoleVo role) {
        try {
            // Throwing inside the try makes a null body reach the same catch as service failures,
            // so the client gets the standard error response and create is never called with null.
            if (role == null) {
                throw new IllegalArgumentException("role info not be null!");
            }
            RoleVo currentRole = this.roleService.create(role);
            return buildHttpResultW(currentRole);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Unlike addRole there is no null check here, so whatever body Spring binds goes straight to
     * roleService.update, which is left to enforce the comment-only and protected-role rules named
     * in the annotation.
     */
    @ApiOperation(value = "修改一个指定的角色信息，注意配置在roles.sDeny属性的信息不能进行修改操作。且指定的一个角色只能修改角色的comment信息")
    @RequestMapping(value = "", method = RequestMethod.PATCH)
    public ResponseModel updateRole(
            @RequestBody @ApiParam(value = "role", name = "修改的角色对象") RoleVo role) {
        try {
            RoleVo currentRole = roleService.update(role);
            return buildHttpResultW(currentRole);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Takes a JSON array of role ids in the body and returns an empty success result once
     * roleService.enable completes without throwing.
     */
    @ApiOperation(value = "重新启用某一个指定的角色信息")
    @RequestMapping(value = "/enable", method = RequestMethod.PATCH)
    public ResponseModel enableRole(@RequestBody String[] roleIds) {
        try {
            roleService.enable(roleIds);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Mirrors enableRole with roleService.disable; per the annotation this is the soft alternative
     * to deletion, so a disabled role can later be restored through enableRole.
     */
    @ApiOperation(value = "禁用某一个指定的角色信息（相当于删除）<br>只是系统中不能真正的删除某一个角色，只能是将这个角色作废掉或者恢复正常状态")
    @RequestMapping(value = "/disable", method = RequestMethod.PATCH)
    public ResponseModel disableRole(@RequestBody String[] roleIds) {
        try {
            roleService.disable(roleIds);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * orgCode is a required query parameter, so a request without it is rejected by Spring before
     * this method runs.
     */
    @GetMapping("findByOrgCode")
    @ApiOperation(value = "根据组织机构编码查询绑定的角色")
    public ResponseModel findByOrgCode(
            @RequestParam @ApiParam(value = "组织机构编码") String orgCode) {
        try {
            List<RoleVo> roles = roleService.findByOrgCode(orgCode);
            return buildHttpResultW(roles);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "根据岗位编号查询直接关联的角色")
    @GetMapping("/findByPositionCode")
    public ResponseModel findByPositionCode(@ApiParam(value = "岗位编号") @RequestParam String positionCode) {
        try {
            Set<RoleVo> result = roleService.findByPositionCode(positionCode);
            return buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The query parameter is named userGroupCode explicitly, and the list goes out through
     * buildHttpResult rather than buildHttpResultW as most other lookups use.
     */
    @ApiOperation(value = "根据用户组编码查询绑定的角色")
    @GetMapping("/findByGroupCode")
    public ResponseModel findByGroupCode(@ApiParam(name = "userGroupCode", value = "用户组编码") @RequestParam("userGroupCode") String userGroupCode) {
        try {
            List<RoleVo> roles = roleService.findByGroupCode(userGroupCode);
            return buildHttpResult(roles);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }


    @ApiOperation(value = "该接口方法用于查询符合指定状态的角色信息，只返回角色的基本信息，没有任何的关联信息但是包括了可能存在的修改者信息。")
    @RequestMapping(value = "/findByStatus", method = {RequestMethod.GET})
    public ResponseModel findByStatus(Integer status) {
        try {
            List<RoleVo> roles = this.roleService.findByStatus(status);
            return this.buildHttpResultW(roles);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询一个指定的角色信息，只查询这个角色的基本信息")
    @RequestMapping(value = "/find/{roleId}", method = {RequestMethod.GET})
    public ResponseModel findById(
            @PathVariable("roleId") String roleId) {
        try {
            RoleVo currentRole = this.roleService.findById(roleId);
            return this.buildHttpResultW(currentRole);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }


    /**
     * type defaults to 0 when absent; per the annotation 0 limits position-bound roles to the
     * user's primary position for permission checks, while 1 includes roles from all positions for
     * role maintenance.
     */
    @ApiOperation(value = "获取指定用户已拥有的角色信息，包括自己绑定的，所属组织机构的，所属用户组的，甚至第三方系统的，等等", notes = "获取指定用户已拥有的角色信息，包括自己绑定的，所属组织机构的，所属用户组的，甚至第三方系统的，等等,因为有主副岗位之分，在查询用户的角色用于权限验证时，岗位绑定的角色只会查询主岗位绑定的角色，用户角色维护时，则返回用户所有岗位绑定的角色")
    @RequestMapping(value = "/findAllByUserId", method = {RequestMethod.GET})
    public ResponseModel findAllByUserId(
            @ApiParam("指定的人员数据编号") @RequestParam String userId,
            @RequestParam(defaultValue = "0") @ApiParam("查询类型，不传默认为0，0：只是查询用户的角色用于权限验证，1：查询用户的角色用于角色维护") Integer type) {
        try {
            List<RoleVo> nowList = this.roleService.findAllByUserId(userId, type);
            return this.buildHttpResult(nowList);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Takes no type parameter, so by the annotation it follows the permission-check behaviour,
     * with position roles taken from the primary position only.
     */
    @ApiOperation(value = "获取指定用户已拥有的角色信息，包括自己绑定的，所属组织机构的，所属用户组的，甚至第三方系统的，等等", notes = "获取指定用户已拥有的角色信息，包括自己绑定的，所属组织机构的，所属用户组的，甚至第三方系统的，等等,因为有主副岗位之分，在查询用户的角色用于权限验证时，岗位绑定的角色只会查询主岗位绑定的角色")
    @RequestMapping(value = "/findAllByUserAccount", method = {RequestMethod.GET})
    public ResponseModel findAllByUserAccount(
            @ApiParam("指定的人员账号") @RequestParam String userAccount) {
        try {
            List<RoleVo> nowList = this.roleService.findAllByUserAccount(userAccount);
            return this.buildHttpResult(nowList);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Returns only roles bound directly to the user, as opposed to findAllByUserId, which also
     * gathers roles inherited through organization, group and position.
     */
    @ApiOperation(value = "根据用户ID查询用户直接关联的角色，不包括角色的任何关联信息")
    @GetMapping("/findByUserId")
    public ResponseModel findByUserId(@ApiParam(value = "指定的人员数据编号") @RequestParam String userId) {
        try {
            Set<RoleVo> roleSet = roleService.findByUserId(userId);
            return buildHttpResultW(roleSet);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "根据用户account账户信息查询用户直接关联的角色，不包括角色的任何关联信息")
    @GetMapping("/findByUserAccount")
    public ResponseModel findByUserAccount(@ApiParam(value = "指定的人员account账户信息") @RequestParam String userAccount) {
        try {
            Set<RoleVo> roleSet = roleService.findByUserAccount(userAccount);
            return buildHttpResultW(roleSet);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Reports which of the given role names are also in ignoreMethodCheckRoles; that property is
     * bound from configuration as a comma-separated list and defaults to a single name, ADMIN.
     */
    @ApiOperation(value = "该方法给定一批角色名，系统会返回这批角色名中，是否有一个或者多个角色拥有管理员性质的角色。而判定具有超级管理员性质角色的用户会被返回", notes = "获取指定用户已拥有的角色信息，包括自己绑定的，所属组织机构的，所属用户组的，甚至第三方系统的，等等")
    @RequestMapping(value = "/findByIgnoreRoles", method = {RequestMethod.GET})
    public ResponseModel findByIgnoreRoles(
            @ApiParam(value = "当前需要验证的是否具有本地超级管理员") @RequestParam(name = "roleNames") String[] roleNames) {
        try {
            // Validate.isTrue throws IllegalArgumentException, a RuntimeException, so a missing or
            // empty roleNames array becomes an error response through the catch below.
            Validate.isTrue(roleNames != null && roleNames.length > 0, "要进行判定的角色信息必须传入");
            // Both sides become HashSets first, so duplicates collapse; for example, configured
            // {ADMIN} and request [USER, ADMIN, ADMIN] intersect to {ADMIN}.
            Sets.SetView<String> intersections = Sets.intersection(Sets.newHashSet(ignoreMethodCheckRoles), Sets.newHashSet(roleNames));
            // No overlap yields a success response with no payload, so callers tell admin from
            // non-admin by whether data is present, not by an error.
            if (intersections == null || intersections.isEmpty()) {
                return this.buildHttpResult();
            }

            // The matches are copied out of the live set view into a JSONArray; their order
            // follows HashSet iteration and is not the request order, so with the example above
            // the response data is [ADMIN].
            JSONArray results = new JSONArray();
            for (String item : intersections) {
                results.add(item);
            }
            return this.buildHttpResult(results);
        } catch (RuntimeException e) {
            // Failures in this handler are returned as error responses without being logged.
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Returns every role whatever its status, so per the annotation it is intended for
     * administrative clients rather than business callers.
     */
    @ApiOperation(value = "该接口方法用于查询所有角色信息，无论它们的状态如何(只推荐的管理端使用该接口，在业务端不推荐)。<br>只返回角色的基本信息，没有任何的关联信息但是包括了可能的修改者信息")
    @RequestMapping(value = "/findAll", method = {RequestMethod.GET})
    public ResponseModel findAll() {
        try {
            List<RoleVo> roles = this.roleService.findAll();
            return this.buildHttpResultW(roles);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Uses POST only so that the id list can travel as a JSON request body instead of query
     * parameters.
     */
    @ApiOperation(value = "查询多个角色信息")
    @RequestMapping(value = "/findByIds", method = RequestMethod.POST)
    public ResponseModel findByIds(
            @RequestBody List<String> ids) {
        try {
            Set<RoleVo> roles = roleService.findByIds(ids);
            return buildHttpResultW(roles);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The tree shape comes entirely from roleService.findRoleTree; this handler returns the set as
     * it receives it.
     */
    @ApiOperation(value = "查询角色树状关系")
    @GetMapping("/findRoleTree")
    public ResponseModel findRoleTree() {
        try {
            Set<RoleVo> roles = this.roleService.findRoleTree();
            return this.buildHttpResult(roles);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "根据角色名称，或则角色编码，或则角色编码查询角色信息 （角色名称支持模糊查询）")
    @GetMapping("/findByConditions")
    public ResponseModel findByConditions(
            @ApiParam(value = "角色名称") @RequestParam(name = "roleName", required = false) String roleName,
            @ApiParam(value = "角色编码") @RequestParam(name = "roleCode", required = false) String roleCode,
            @ApiParam(value = "角色状态") @RequestParam(name = "tstatus", required = false) Integer tstatus,
            @ApiParam(value = "分页参数") @PageableDefault(size = 50) Pageable pageable) {
        // When the client sends no paging parameters, pageable defaults to a page size of 50.
        try {
            Map<String, Object> conditions = new HashMap<>();
            // Only non-blank values become conditions, so a blank roleName or roleCode means no
            // filter on that field rather than matching an empty value.
            if (StringUtils.isNotBlank(roleName)) {
                conditions.put("roleName", roleName);
            }
            if (StringUtils.isNotBlank(roleCode)) {
                conditions.put("roleCode", roleCode);
            }
            // tstatus is checked for null only, so 0 is a real filter value and is passed through.
            if (tstatus != null) {
                conditions.put("tstatus", tstatus);
            }
            // The filter map is wrapped in InvokeParams because findByConditions takes its
            // conditions in that form, next to the pageable.
            InvokeParams invokeParams = new InvokeParams();
            invokeParams.putInvokeParams(conditions);
            Page<RoleVo> roles = roleService.findByConditions(invokeParams, pageable);
            // The extra "parent" argument is passed to buildHttpResultW alongside the page of
            // roles.
            return buildHttpResultW(roles, "parent");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * roleCode is an unannotated optional parameter, so a missing code reaches findByCode as null.
     */
    @ApiOperation(value = "根据角色编码查询")
    @GetMapping("/findByCode")
    public ResponseModel findByCode(String roleCode) {
        try {
            RoleVo role = roleService.findByCode(roleCode);
            return buildHttpResultW(role);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * roleCodes is required, so a request without it fails in Spring before the try block; per the
     * annotation the service deletes only roles that have no bindings.
     */
    @ApiOperation(value = "根据角色编码删除（只能删除无绑定关系的角色）")
    @GetMapping("/deleteByCodes")
    public ResponseModel deleteByCodes(@ApiParam(value = "角色编码数组", required = true) @RequestParam(name = "roleCodes", required = true) String[] roleCodes) {
        try {
            roleService.deleteByCodes(roleCodes);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }


}
