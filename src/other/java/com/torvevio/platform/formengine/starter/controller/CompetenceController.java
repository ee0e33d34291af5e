/*
 * Exposes REST endpoints under /v1/formengine/competences for creating, editing, enabling or
 * disabling, deleting and querying competence records, and for binding them to roles. Each handler
 * passes its request data to CompetenceService and wraps the result with response builders
 * inherited from BaseController. It uses buildHttpReslut for no result or a JSONArray, and
 * buildHttpReslutW for CompetenceVo and Page results. Exceptions thrown inside a handler's try
 * block are logged with their stack trace and turned into a response by
 * buildHttpReslutForException, so they do not propagate out of the method. Only findByCurrentUser
 * also calls UserService and RoleService, to resolve the caller's roles before the competence
 * query.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.CompetenceService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.CompetenceVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.rbac.server.vo.UserVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 功能接口管理接口类
 */
@RestController
@RequestMapping(value = "/v1/formengine/competences")
public class CompetenceController extends BaseController {

    /**
     * Shared by every handler; each catch block passes the exception itself as well as its
     * message, so the stack trace is kept in the log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CompetenceController.class);

    /**
     * Every endpoint here delegates to this service, and the controller keeps no competence state
     * of its own between requests.
     */
    @Autowired
    private CompetenceService competenceService;
    /**
     * Used only by findByCurrentUser, to turn the principal's name into a user record.
     */
    @Autowired
    private UserService userService;
    /**
     * Used only by findByCurrentUser, to load the roles assigned to that user.
     */
    @Autowired
    private RoleService roleService;

    /**
     * The response carries the CompetenceVo returned by the service rather than the submitted
     * body, so it reflects what the service produced.
     */
    @ApiOperation(value = "创建新功能，创建新功能是其URL信息必须是唯一的")
    @RequestMapping(value = "", method = RequestMethod.POST)
    public ResponseModel create(@RequestBody @ApiParam(name = "comp", value = "需要新增的功能对象信息 ") CompetenceVo comp) {
        try {
            CompetenceVo competence = this.competenceService.create(comp);
            return buildHttpReslutW(competence);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * There is no id in the path, so the service can only identify the record to change from the
     * CompetenceVo in the body.
     */
    @ApiOperation(value = "修改功能信息，只能修改对象中的基本信息（目前只能编辑url，功能中文说明）。")
    @RequestMapping(value = "", method = RequestMethod.PATCH)
    public ResponseModel update(@RequestBody @ApiParam(name = "comp", value = "需要修改的功能对象信息") CompetenceVo comp) {
        try {
            CompetenceVo competence = this.competenceService.update(comp);
            return buildHttpReslutW(competence);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * Both id and flag are required query parameters, so Spring rejects a request missing either
     * one before this method runs. flag true enables and false disables, and the updated
     * CompetenceVo is returned.
     */
    @ApiOperation(value = "更改功能状态，以便实现功能的启用/禁用功能，注意，一旦父级功能的状态发生变更，那么其所有子级状态（多级）都会发生变化")
    @RequestMapping(value = "/updateStatus", method = RequestMethod.PATCH)
    public ResponseModel updateStatus(
            @RequestParam(name = "id") @ApiParam(name = "id", value = "功能信息id") String id,
            @RequestParam(name = "flag") @ApiParam(name = "flag", value = "flag 标识（true：启用操作；false：禁用操作）") Boolean flag) {
        try {
            CompetenceVo competence = this.competenceService.updateStatus(id, flag);
            return buildHttpReslutW(competence);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * Spring binds competenceIds into an array from repeated or comma-separated parameters. The
     * reply carries no data and is built only after the service call returns without throwing.
     */
    @ApiOperation(value = "建立指定角色和指定功能的绑定关系")
    @RequestMapping(value = "/bindCompetence", method = RequestMethod.PATCH)
    public ResponseModel bindCompetence(
            @RequestParam("roleId") @ApiParam(name = "roleId", value = "指定的角色编号信息") String roleId,
            @RequestParam("competenceIds") @ApiParam(name = "competenceIds", value = "指定的功能编号信息(可一个是一个或者多个)") String[] competenceIds) {
        try {
            this.competenceService.bindCompetence(roleId, competenceIds);
            return buildHttpReslut();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * Takes the same parameters and uses the same binding as bindCompetence; only the service call
     * differs.
     */
    @ApiOperation(value = "取消指定角色和指定功能的绑定关系")
    @RequestMapping(value = "/unbindCompetence", method = RequestMethod.PATCH)
    public ResponseModel unbindCompetence(
            @RequestParam("roleId") @ApiParam(name = "roleId", value = "指定的角色编号信息") String roleId,
            @RequestParam("competenceIds") @ApiParam(name = "competenceIds", value = "指定的功能编号信息(可一个是一个或者多个)") String[] competenceIds) {
        try {
            this.competenceService.unbindCompetence(roleId, competenceIds);
            return buildHttpReslut();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * The id comes from the URL path. Whether the record may be removed is decided by the service,
     * and any exception it throws to refuse is reported through the catch block.
     */
    @ApiOperation(value = "删除指定的功能", notes = "如果当前功能存在下级关联功能，则不能进行删除")
    @RequestMapping(value = "/{competenceId}", method = RequestMethod.DELETE)
    public ResponseModel deleteById(
            @PathVariable(name = "competenceId") @ApiParam(name = "competenceId", value = "指定的功能编号") String competenceId) {
        try {
            this.competenceService.deleteById(competenceId);
            return buildHttpReslut();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * Spring injects the authenticated Principal, and it is handed to the service together with
     * the resource strings; the service builds the JSONArray returned.
     */
    @ApiOperation(value = "")
    @RequestMapping(value = "/findByUrlResource", method = RequestMethod.GET)
    public ResponseModel findByUrlResource(
            @RequestParam("resources") @ApiParam(name = "resources", value = "") String[] resources,
            HttpServletRequest request,
            java.security.Principal userPrincipal) {
        try {
            JSONArray results = this.competenceService.findByUrlResource(resources, userPrincipal);
            return buildHttpReslut(results);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * Spring's Boolean conversion also accepts 1 and 0 for true and false, which matches the
     * values listed in the parameter description.
     */
    @ApiOperation(value = "根据功能中的viewItem属性， 查询满足条件的所有功能信息（按照sortIndex进行排序）")
    @RequestMapping(value = "/findByViewItem", method = RequestMethod.GET)
    public ResponseModel findByViewItem(
            @RequestParam(name = "viewItem") @ApiParam(name = "viewItem", value = "是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的") Boolean viewItem) {
        try {
            JSONArray results = this.competenceService.findByViewItem(viewItem);
            return buildHttpReslut(results);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * Both filters are required. tstatus is forwarded unchanged, so any integer the client sends
     * reaches the service as given.
     */
    @ApiOperation(value = "根据功能中的viewItem属性、状态属性， 查询满足条件的所有功能信息（按照sortIndex进行排序）")
    @RequestMapping(value = "/findByViewItemAndStatus", method = RequestMethod.GET)
    public ResponseModel findByViewItemAndStatus(
            @RequestParam(name = "viewItem") @ApiParam(name = "viewItem", value = "是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的") Boolean viewItem,
            @RequestParam(name = "tstatus") @ApiParam(name = "tstatus", value = "状态信息，1：正常；0：禁用") Integer tstatus) {
        try {
            JSONArray results = this.competenceService.findByViewItemAndStatus(viewItem, tstatus);
            return buildHttpReslut(results);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * Builds the caller's result in a chain: account name to user, user to roles, roles to role
     * names, then a competence query with the status fixed at 1.
     */
    @ApiOperation(value = " 该方法按照当前操作者所拥有的一个或者多个角色信息的name信息，查询指定父级功能下，能够被这些角色访问的viewItem为true的，处于正常状态的功能",
            notes = "如果没有传入parentId信息，则认为是针对根级功能做以上查询。并且只显示状态正确的那些功能")
    @RequestMapping(value = "/findByCurrentUser", method = RequestMethod.GET)
    public ResponseModel findByCurrentUser(
            @RequestParam(name = "viewItem") @ApiParam(name = "viewItem", value = "是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的") Boolean viewItem,
            java.security.Principal userPrincipal) {
        // This lookup runs before the try block, so an exception from it, or from getName() when
        // no principal is present, leaves the method without passing through
        // buildHttpReslutForException.
        UserVo currentUser = this.userService.findByAccount(userPrincipal.getName());
        try {
            // Validate.notNull throws NullPointerException with this message when no user matches
            // the account, and the catch block turns that into an error response.
            Validate.notNull(currentUser, "未找到指定的用户信息，请检查!!");
            List<RoleVo> roles = this.roleService.findAllByUserId(currentUser.getId());
            // A user with no roles fails here with IllegalArgumentException, so the query below
            // always receives at least one role name.
            Validate.isTrue((roles != null && !roles.isEmpty()), "未找到任何角色属性信息，请检查!!");
            // For example, roles named ADMIN and VISITOR become [ADMIN, VISITOR], kept in the
            // order the role service returned them, with any duplicates kept.
            List<String> roleNames = roles.stream().map(RoleVo::getRoleName).collect(Collectors.toList());
            // Status is fixed at 1, unlike findByRoleNameAndStatus, where the caller chooses the
            // status or leaves it out.
            JSONArray competences = this.competenceService.findByViewItemAndRoleNamesAndStatus(viewItem, roleNames.toArray(new String[] {}), 1, userPrincipal);
            return buildHttpReslut(competences);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * Runs the same service query as findByCurrentUser, but the role names come straight from the
     * request instead of from the caller's own roles.
     */
    @ApiOperation(value = "查询指定的角色Name查询已绑定的功能信息，且这些功能状态符合查询的要求")
    @RequestMapping(value = "/findByRoleNamesAndStatus", method = RequestMethod.GET)
    public ResponseModel findByRoleNameAndStatus(
            @RequestParam(name = "viewItem") @ApiParam(name = "viewItem", value = "是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的") Boolean viewItem,
            @RequestParam(name = "roleNames") @ApiParam(name = "roleNames", value = "指定的角色name（可以是多个），如是ADMIN、VISITOR") String[] roleNames,
            @RequestParam(name = "status", required = false) @ApiParam(name = "status", value = "状态（1正常/0禁用），这个状态信息不用必须，如果不传入则表示无论功能处于何种状态，都满足查询要求", required = false) Integer status,
            java.security.Principal userPrincipal) {
        try {
            // status is optional, so it is passed as null when the parameter is absent.
            JSONArray competences = this.competenceService.findByViewItemAndRoleNamesAndStatus(viewItem, roleNames,
                    status, userPrincipal);
            return buildHttpReslut(competences);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "这里只准对功能信息中viewItem为false的信息进行分页查询处理（查询条件也只有功能名），且查询的结果，只有功能的基本信息")
    @RequestMapping(value = "/findByConditions", method = RequestMethod.GET)
    public ResponseModel findByConditions(
            @RequestParam(name = "comment", required = false) @ApiParam(name = "comment", value = "可能存在的功能名（功能备注） ", required = false) String comment,
            @PageableDefault(50) @ApiParam(name = "pageable", value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50") Pageable pageable) {
        try {
            // comment is null when the parameter is omitted and is passed on unchanged.
            Page<CompetenceVo> results = this.competenceService.findByConditions(comment, pageable);
            return buildHttpReslutW(results);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

}
