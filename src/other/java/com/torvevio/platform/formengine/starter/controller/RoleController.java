/*
 * Exposes REST endpoints under /v1/formengine/roles that create, update, enable, disable, bind and
 * query roles, each by delegating to RoleService. Every handler wraps its service call in a try
 * block and returns a ResponseModel. Successful results go through buildHttpReslut, and any
 * exception becomes an error response through buildHttpReslutForException, so failures reach the
 * client as a ResponseModel rather than as an uncaught exception. One endpoint makes no service
 * call: it compares the given role names with the roles configured in ignoreMethodCheckRoles.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.google.common.collect.Sets;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 角色控制器
 *
 */
@RestController
@RequestMapping("/v1/formengine/roles")
public class RoleController extends BaseController {

    /**
     * 注入角色服务方法
     */
    @Autowired
    private RoleService roleService;

    /**
     * 以系统管理员的身份忽略权限验证的运作机制，这里指示哪些角色可以忽略这个方法上的权限验证
     */
    @Value("${author.ignoreMethodCheckRoles:ADMIN}")
    private String[] ignoreMethodCheckRoles;

    /**
     * 日志输出
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RoleController.class);

    /**
     * 添加一个角色信息
     *
     * @param role 新建的角色对象
     * @return
     */
    @ApiOperation(value = "添加一个角色信息")
    @RequestMapping(value = "", method = RequestMethod.POST)
    public ResponseModel addRole(@RequestBody @ApiParam(value = "role", name = "新建的角色对象") RoleVo role, Principal opUser) {
        try {
            if (role == null) {
                // A null body is rejected here with IllegalArgumentException, which the catch
                // block turns into an error response, so RoleService.create never receives null.
                throw new IllegalArgumentException("role info not be null!");
            }
            RoleVo currentRole = roleService.create(role);
            // The role returned by create, not the request object, is sent back, along with the
            // property names users and competences for the response builder; the other
            // role-returning handlers pass the same two names.
            return buildHttpReslut(currentRole, "users", "competences");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 修改一个指定的角色信息
     *
     * @param role 要修改的角色对象
     * @return
     */
    @ApiOperation(value = "修改一个指定的角色信息，注意配置在roles.deleteDeny属性的信息不能进行修改操作。且指定的一个角色只能修改角色的comment信息")
    @RequestMapping(value = "", method = RequestMethod.PATCH)
    public ResponseModel updateRole(@RequestBody @ApiParam(value = "role", name = "修改的角色对象") RoleVo role, Principal opUser) {
        try {
            // There is no null check here, unlike addRole, so any rules on what may change are
            // left to RoleService.update, and its exceptions become an error response.
            RoleVo currentRole = roleService.update(role);
            return buildHttpReslut(currentRole, "users", "competences");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 重新启用某一个指定的角色信息
     *
     * @param roleId 要启用的角色编号
     * @return
     */
    @ApiOperation(value = "重新启用某一个指定的角色信息")
    @RequestMapping(value = "/enable/{roleId}", method = RequestMethod.PATCH)
    public ResponseModel enableRole(@PathVariable("roleId") String roleId, Principal opUser) {
        try {
            roleService.enable(roleId);
            // On success the response carries no data; any exception from RoleService.enable is
            // returned as an error response instead.
            return buildHttpReslut();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 禁用某一个指定的角色信息
     *
     * @param roleId 要禁用的角色编号
     * @return
     */
    @ApiOperation(value = "禁用某一个指定的角色信息（相当于删除）" + "<br>" + "只是系统中不能真正的删除某一个角色，只能是将这个角色作废掉或者恢复正常状态")
    @RequestMapping(value = "/disable/{roleId}", method = RequestMethod.PATCH)
    public ResponseModel disableRole(@PathVariable("roleId") String roleId, Principal opUser) {
        try {
            roleService.disable(roleId);
            // Same shape as enableRole: success carries no data and failures from
            // RoleService.disable become an error response.
            return buildHttpReslut();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 按照指定的用户编号，为用户绑定角色信息
     *
     * @param userId    指定的用户编号
     * @param roleNames 指定的角色名集合(角色名)
     * @return
     */
    @ApiOperation(value = "按照指定的用户编号，为用户绑定角色信息")
    @RequestMapping(value = "/bindUsers", method = RequestMethod.POST)
    public ResponseModel bindUsers(
        @ApiParam(name = "userId", value = "指定的用户编号", required = true) String userId,
        @ApiParam(name = "roleNames", value = "指定的角色名集合(角色名)，多个角色名以“,”分割", required = true)
        @RequestParam(name = "roleNames") String roleNames, Principal opUser) {
        try {
            // StringUtils.split returns null for null input, so a null roleNames is replaced with
            // an empty string to get an empty array instead. Split also drops empty tokens and
            // does not trim: "a,,b" gives ["a","b"], and "a, b" gives ["a"," b"].
            roleNames = (roleNames == null) ? "" : roleNames;
            String[] currentRoleNames = StringUtils.split(roleNames, ",");
            roleService.bindRoles(userId, currentRoleNames);
            return buildHttpReslut();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 给指定id的用户重新进行角色绑定，也就是说以前的绑定信息就失效了，按照最新给定的角色名进行角色绑定
     *
     * @param userId    指定的用户编号
     * @param roleNames 指定的信息角色名集合(角色名)
     * @return
     */
    @ApiOperation(value = "给指定id的用户重新进行角色绑定，也就是说以前的绑定信息就失效了，按照最新给定的角色名进行角色绑定")
    @RequestMapping(value = "/reBindUsers", method = RequestMethod.POST)
    public ResponseModel reBindUsers(
        @ApiParam(name = "userId", value = "指定的用户编号", required = true)
        @RequestParam(name = "userId") String userId,
        @ApiParam(name = "roleNames", value = "指定的信息角色名集合(角色名)，多个角色名以“,”分割", required = true)
        @RequestParam(name = "roleNames") String roleNames, Principal opUser) {
        try {
            // Same parsing as bindUsers; the resulting array, possibly empty, goes to reBindRoles,
            // which the endpoint description says replaces the user's earlier bindings.
            roleNames = (roleNames == null) ? "" : roleNames;
            String[] currentRoleNames = StringUtils.split(roleNames, ",");
            roleService.reBindRoles(userId, currentRoleNames);
            return buildHttpReslut();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 该接口方法用于查询符合指定状态的角色信息，只返回角色的基本信息，没有任何的关联信息但是包括了可能存在的修改者信息。
     *
     * @param status
     * @return
     */
    @ApiOperation(value = "该接口方法用于查询符合指定状态的角色信息，只返回角色的基本信息，没有任何的关联信息但是包括了可能存在的修改者信息。")
    @RequestMapping(value = "/findByStatus", method = RequestMethod.GET)
    public ResponseModel findByStatus(Integer status) {
        try {
            // The status is passed through as given, including null when the request omits the
            // parameter.
            List<RoleVo> roles = roleService.findByStatus(status);
            return buildHttpReslut(roles, "users", "competences");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 查询一个指定的角色信息，只查询这个角色的基本信息
     *
     * @param roleId
     * @return
     */
    @ApiOperation(value = "查询一个指定的角色信息，只查询这个角色的基本信息")
    @RequestMapping(value = "/find/{roleId}", method = RequestMethod.GET)
    public ResponseModel findById(@PathVariable("roleId") String roleId) {
        try {
            // The roleId path segment goes to the service unchanged; any lookup failure raised
            // there becomes an error response.
            RoleVo currentRole = roleService.findById(roleId);
            return buildHttpReslut(currentRole, "users", "competences");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 获取指定用户已拥有的角色信息，包括自己绑定的，所属组织机构的，所属用户组的，甚至第三方系统的，等等
     *
     * @param userId
     * @return
     */
    @ApiOperation(value = "获取指定用户已拥有的角色信息，包括自己绑定的，所属组织机构的，所属用户组的，甚至第三方系统的，等等", notes = "获取指定用户已拥有的角色信息，包括自己绑定的，所属组织机构的，所属用户组的，甚至第三方系统的，等等")
    @RequestMapping(value = "/findByUserId", method = RequestMethod.GET)
    public ResponseModel findByUserId(@ApiParam("指定的人员数据编号") @RequestParam String userId) {
        try {
            // The list comes straight from findAllByUserId, and the same two property names are
            // passed with it as in the other role queries.
            List<RoleVo> nowList = roleService.findAllByUserId(userId);
            return buildHttpReslut(nowList, "users", "competences");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "该方法给定一批角色名，系统会返回这批角色名中，是否有一个或者多个角色拥有管理员性质的角色。而判定具有超级管理员性质角色的用户会被返回"
            , notes = "获取指定用户已拥有的角色信息，包括自己绑定的，所属组织机构的，所属用户组的，甚至第三方系统的，等等")
    @RequestMapping(value = "/findByIgnoreRoles", method = RequestMethod.GET)
    public ResponseModel findByIgnoreRoles(@ApiParam("当前需要验证的是否具有本地超级管理员") @RequestParam(name = "roleNames") String[] roleNames) {
        try {
            // Validate.isTrue throws IllegalArgumentException for a missing or empty array, and
            // the catch turns it into an error response; unlike the other handlers, this one does
            // not log it.
            Validate.isTrue(roleNames != null && roleNames.length > 0, "要进行判定的角色信息必须传入");
            // ignoreMethodCheckRoles comes from author.ignoreMethodCheckRoles and defaults to
            // ADMIN. The match is an exact, case-sensitive set intersection: with the default,
            // ["ADMIN","USER"] gives {ADMIN}, while ["admin"] gives an empty set. Duplicate names
            // collapse in the HashSet.
            Sets.SetView<String> intersections = Sets.intersection(Sets.newHashSet(ignoreMethodCheckRoles), Sets.newHashSet(roleNames));

            // When none of the given names is configured, the response carries no data.
            if (intersections == null || intersections.isEmpty()) {
                return this.buildHttpReslut();
            } else {
                // Matching names are copied into a JSONArray and sent with an empty property-name
                // array.
                JSONArray results = new JSONArray();
                for (String item : intersections) {
                    results.add(item);
                }
                return this.buildHttpReslut(results, new String[0]);
            }
        } catch (Exception e) {
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 该接口方法用于查询所有角色信息，无论它们的状态如何(只推荐的管理端使用该接口，在业务端不推荐)。
     *
     * @return
     */
    @ApiOperation(value = "该接口方法用于查询所有角色信息，无论它们的状态如何(只推荐的管理端使用该接口，在业务端不推荐)。<br>只返回角色的基本信息，没有任何的关联信息但是包括了可能的修改者信息")
    @RequestMapping(value = "/findAll", method = RequestMethod.GET)
    public ResponseModel findAll() {
        try {
            // Every role is returned regardless of status, as one list with the same two property
            // names as the other queries.
            List<RoleVo> roles = roleService.findAll();
            return buildHttpReslut(roles, "users", "competences");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

}
