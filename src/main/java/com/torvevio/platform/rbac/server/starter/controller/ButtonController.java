/*
 * Exposes button management over REST under /v1/nebula/buttons: creating, updating and deleting
 * buttons, querying them by menu, role, user or the logged-in principal, and binding buttons to
 * roles and to competences. Every handler follows the same path: it passes its request values
 * straight to the injected ButtonService and wraps the result, or a bare success, with the
 * BaseController buildHttpResult helpers. On an exception each handler logs it and returns
 * buildHttpResultForException instead of letting it propagate. Handlers keep no state between
 * calls; the only shared member is the service.
 */
package com.torvevio.platform.rbac.server.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.ButtonService;
import com.torvevio.platform.rbac.server.vo.ButtonVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/nebula/buttons")
public class ButtonController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(ButtonController.class);

	/**
	 * Injected by type; under the starter configuration this is the ButtonServiceImpl default
	 * unless the application registers another ButtonService bean.
	 */
	@Autowired
	private ButtonService buttonService;


	/**
	 * An empty mapping binds this handler to the base path itself, so POST /v1/nebula/buttons
	 * creates one button and sends back the ButtonVo the service returns, not the request body.
	 */
	@PostMapping("")
	@ApiOperation(value = "创建按钮", notes = "创建按钮，必须要传递菜单对象，并且菜单对象ID不能为空")
	public ResponseModel create(@ApiParam("按钮实体信息") @RequestBody ButtonVo button) {
		try {
			ButtonVo result = buttonService.create(button);
			return buildHttpResultW(result);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * The JSON array is bound to a Set, so elements equal under ButtonVo.equals reach the service
	 * only once; unlike create, no created buttons are echoed back, only a bare success result.
	 */
	@PostMapping("batchCreate")
	@ApiOperation(value = "批量创建按钮", notes = "创建按钮，必须要传递菜单对象，并且菜单对象ID不能为空")
	public ResponseModel batchCreate(@ApiParam("按钮实体信息") @RequestBody Set<ButtonVo> buttons) {
		try {
			buttonService.batchCreate(buttons);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@PatchMapping("")
	@ApiOperation(value = "修改按钮", notes = "修改按钮")
	public ResponseModel update(@ApiParam("按钮实体信息") @RequestBody ButtonVo button) {
		try {
			ButtonVo result = buttonService.update(button);
			return buildHttpResultW(result);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * ids accepts a repeated parameter or a comma-separated value, which Spring splits into the
	 * array: ids=a,b and ids=a&ids=b both give {"a","b"}.
	 */
	@DeleteMapping("batchDelete")
	@ApiOperation(value = "根据id批量删除按钮")
	public ResponseModel batchDelete(@RequestParam(name = "ids") @ApiParam(name = "ids", value = "指定的按钮id信息(可一个是一个或者多个)") String[] ids) {
		try {
			buttonService.batchDelete(ids);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * Takes the id from the path, so DELETE /v1/nebula/buttons/42 passes "42"; the literal
	 * batchDelete segment is preferred by Spring's matching over this variable, so the two
	 * mappings do not collide.
	 */
	@DeleteMapping("/{id}")
	@ApiOperation(value = "根据id删除按钮", notes = "根据id删除按钮")
	public ResponseModel deleteById(
			@ApiParam(name = "id",value = "按钮ID",required = true) @PathVariable("id") String id){
		try {
			buttonService.deleteById(id);
			return buildHttpResult();
		}catch (RuntimeException e){
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}


	@GetMapping("findByCompetenceId")
	@ApiOperation(value = "根据菜单ID查询按钮", notes = "根据菜单ID查询按钮")
	public ResponseModel findByCompetenceId(
			@ApiParam(name = "competenceId",value = "按钮ID",required = true) @RequestParam("competenceId") String competenceId
	){
		try {
			Set<ButtonVo> result = buttonService.findByCompetenceId(competenceId);
			return buildHttpResultW(result);
		}catch (RuntimeException e){
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@GetMapping("findByRoleCode")
	@ApiOperation(value = "根据角色code查询关联的按钮", notes = "根据角色code查询关联的按钮")
	public ResponseModel findByRoleCode(
			@ApiParam(name = "roleCode",value = "角色编码",required = true) @RequestParam("roleCode") String roleCode
	){
		try {
			Set<ButtonVo> result = buttonService.findByRoleCode(roleCode);
			return buildHttpResultW(result);
		}catch (RuntimeException e){
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "根据角色编码和菜单Id寻找按钮")
	@GetMapping("/findButtonByRoleCodeAndCompetenceId")
	public ResponseModel findButtonByRoleCodeAndCompetenceId(
			@RequestParam("roleCode") @ApiParam(value = "角色编码") String roleCode,
			@RequestParam("competenceId") @ApiParam(value = "菜单Id") String competenceId
	){
		try {
			Set<ButtonVo> buttonVos = buttonService.findButtonByRoleCodeAndCompetenceId(roleCode,competenceId);
			return buildHttpResult(buttonVos);
		}catch (RuntimeException e){
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * Links one button to one or more competence ids; buttonId=b1&competenceIds=c1,c2 calls
	 * bindCompetences("b1", {"c1","c2"}). How ids that are already bound are treated is decided by
	 * the service.
	 */
	@PatchMapping("/bindCompetences")
	@ApiOperation(value = "建立指定按钮和指定接口的绑定关系")
	public ResponseModel bindCompetences(
			@RequestParam(name = "buttonId") @ApiParam(name = "buttonId", value = "指定的按钮编号信息") String buttonId,
			@RequestParam(name = "competenceIds") @ApiParam(name = "competenceIds", value = "指定的接口编号信息(可一个是一个或者多个)") String[] competenceIds
	) {
		// From this handler on, Exception is caught rather than RuntimeException, so any
		// exception, checked ones included, ends as an error response.
		try {
			buttonService.bindCompetences(buttonId, competenceIds);
			return buildHttpResult();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@PatchMapping("/unbindCompetences")
	@ApiOperation(value = "取消指定按钮和指定接口的绑定关系")
	public ResponseModel unbindCompetences(
			@RequestParam(name = "buttonId") @ApiParam(name = "buttonId", value = "指定的按钮编号信息") String buttonId,
			@RequestParam(name = "competenceIds") @ApiParam(name = "competenceIds", value = "指定的接口编号信息(可一个是一个或者多个)") String[] competenceIds
	) {
		try {
			buttonService.unbindCompetences(buttonId, competenceIds);
			return buildHttpResult();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * Takes roleId, whereas findByRoleCode and findButtonByRoleCodeAndCompetenceId take roleCode,
	 * so these two kinds of endpoint expect different role identifiers.
	 */
	@PatchMapping("/bindButtons")
	@ApiOperation(value = "建立指定角色和指定按钮的绑定关系")
	public ResponseModel bindButtons(
			@RequestParam(name = "roleId") @ApiParam(name = "roleId", value = "指定的角色编号信息") String roleId,
			@RequestParam(name = "buttonIds") @ApiParam(name = "buttonIds", value = "指定的按钮编号信息(可一个是一个或者多个)") String[] buttonIds
	) {
		try {
			buttonService.bindButtons(roleId, buttonIds);
			return buildHttpResult();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@PatchMapping("/unbindButtons")
	@ApiOperation(value = "取消指定角色和指定按钮的绑定关系")
	public ResponseModel unbindButtons(
			@RequestParam(name = "roleId") @ApiParam(name = "roleId", value = "指定的角色编号信息") String roleId,
			@RequestParam(name = "buttonIds") @ApiParam(name = "buttonIds", value = "指定的按钮编号信息(可一个是一个或者多个)") String[] buttonIds
	) {
		try {
			buttonService.unbindButtons(roleId, buttonIds);
			return buildHttpResult();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "根据用户ID查询用户的按钮权限")
	@GetMapping("findByUserId")
	public ResponseModel findByUserId(
			@RequestParam(name = "userId") @ApiParam(name = "userId", value = "指定的用户的编号信息") String userId
	) {
		try {
			Set<ButtonVo> buttonVos = buttonService.findByUserId(userId);
			return buildHttpResultW(buttonVos);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@GetMapping("findByCurrentUser")
	@ApiOperation(value = "查询当前登录用户的按钮权限", notes = "查询当前登录用户的按钮权限,如果当前登录用户有忽略权限的按钮，那就返回所有的权限按钮")
	public ResponseModel findByCurrentUser(){
		try{
	        // The principal comes from BaseController.getPrincipal for the current request and is
	        // passed whole to the service, which decides which user it denotes; no user id is read
	        // from the request.
	        Principal principal = super.getPrincipal();
	        Set<ButtonVo> buttonVos = buttonService.findByCurrentUser(principal);
	        return buildHttpResultW(buttonVos);
        }catch (Exception e){
	        LOGGER.error(e.getMessage(), e);
	        return buildHttpResultForException(e);
        }
    }

	@ApiOperation(value = "根据按钮id查询按钮信息")
	@GetMapping("findDateilsById")
	public ResponseModel findDateilsById(
			@RequestParam(name = "buttonId") @ApiParam(name = "buttonId", value = "指定的按钮的编号信息") String buttonId) {
		try {
			ButtonVo buttonVo = buttonService.findDateilsById(buttonId);
			// Only this endpoint passes extra names to buildHttpResultW, listing competences,
			// competence and roles with the button, so its response is the one shaped by that
			// list.
			return buildHttpResultW(buttonVo, "competences", "competence", "roles");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}


}
