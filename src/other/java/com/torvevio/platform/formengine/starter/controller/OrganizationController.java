/*
 * Serves organization create, update, status, hierarchy, membership and lookup requests over HTTP
 * under /v1/formengine/orgs, and forwards each request's data straight to the injected
 * OrganizationService. Each handler wraps the service result in a ResponseModel through builder
 * methods inherited from BaseController. Create uses POST, the other writes use PATCH, and the
 * lookups use GET. The handlers keep no state between calls; the service and the logger are the
 * only members they share. Every handler catches any Exception, logs it with its stack trace and
 * returns the exception response instead of rethrowing, so a service failure reaches the caller
 * only inside the ResponseModel.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.OrganizationService;
import com.torvevio.platform.rbac.server.vo.OrganizationVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/formengine/orgs")
public class OrganizationController extends BaseController {
	/**
	 * Field injection supplies the single service that does all the organization work; the
	 * handlers only adapt request data to its methods.
	 */
	@Autowired
	private OrganizationService organizationService;
	private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationController.class);

	/**
	 * 1、创建组织结构数据
	 * 
	 * @param organization
	 * @return
	 */
	@ApiOperation("添加组织机构")
	@RequestMapping(value = "", method = RequestMethod.POST)
	public ResponseModel create(@ApiParam(name = "组织机构相关信息") @RequestBody OrganizationVo organization) {
		// The argument is serialized before the logger checks its level, so the request body is
		// converted to JSON on every create call, even when debug logging is off.
		LOGGER.debug("用户组:{}", JSON.toJSONString(organization));
		try {
			// The builder receives the object the service returns, not the incoming body, so any
			// values the service fills in during creation appear in the response.
			OrganizationVo organizationVo = this.organizationService.create(organization);
			return this.buildHttpReslutW(organizationVo);
		} catch (Exception e) {
			// Passing the exception as the last argument makes SLF4J record the full stack trace
			// alongside the message.
			LOGGER.error(e.getMessage(), e);
			// Returning here instead of rethrowing means any failure in this method becomes a
			// normal return from the handler.
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 2、修改组织结构数据
	 * 
	 * @param organizationEntity
	 * @return
	 */
	@ApiOperation("修改组织机构")
	@RequestMapping(value = "/update", method = RequestMethod.PATCH)
	public ResponseModel update(@ApiParam(name = "组织机构相关信息") @RequestBody OrganizationVo organizationEntity) {
		LOGGER.debug("要修改的用户组信息:{}", JSON.toJSONString(organizationEntity));
		try {
			// The whole body goes to the service, so the service decides which stored organization
			// the body identifies.
			OrganizationVo organizationVo = this.organizationService.update(organizationEntity);
			return this.buildHttpReslutW(organizationVo);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 3、修改组织机构状态
	 * 
	 * @param orgId
	 * @return
	 */
	@ApiOperation("修改组织机构状态---(启用、禁用)")
	@RequestMapping(value = "/updateStatus/{orgId}", method = RequestMethod.PATCH)
	public ResponseModel updateStatus(@PathVariable("orgId") String orgId) {
		LOGGER.debug("组织机构id:{}", orgId);
		try {
			// The caller sends only the id and never a target status, so the service works out the
			// new status value itself.
			OrganizationVo organization = this.organizationService.updateStatus(orgId);
			return this.buildHttpReslutW(organization);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * Both request parameters are required by default, so Spring rejects a request that lacks
	 * either one before this method runs, and the catch block below never sees that case.
	 */
	@ApiOperation("对一个指定的currentOrgId进行其父级组织机构parentOrgId的绑定操作（原有currentOrgId的父级信息将会被取消）")
	@RequestMapping(value = "/bindParent", method = RequestMethod.PATCH)
	public ResponseModel bindParent(@RequestParam(name = "currentOrgId") @ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId,
			@RequestParam(name = "parentOrgId") @ApiParam(name = "parentOrgId", value = "当前需要绑定的父级组织机构编号") String parentOrgId) {
		try {
			this.organizationService.bindParent(currentOrgId, parentOrgId);
			// The service result is not used here, so the builder is called without data.
			return this.buildHttpReslut();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * The caller names only the child organization; the service finds and removes whatever parent
	 * it currently has.
	 */
	@ApiOperation("对一个指定的currentOrgId取消其当前父级关系的绑定信息")
	@RequestMapping(value = "/unbindParent", method = RequestMethod.PATCH)
	public ResponseModel unbindParent(@RequestParam(name = "currentOrgId") @ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId) {
		try {
			this.organizationService.unbindParent(currentOrgId);
			return this.buildHttpReslut();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	/**
	 * 4、绑定用户（一个人员只能属于一个组织机构）
	 * @param currentOrgId
	 * @param userIds
	 * @return
	 */
	@ApiOperation(value = "将指定组织机构（currentOrgId）和指定的一个/多个用户数据编号（userId）形成绑定关系——一个用户只能属于一个组织机构", notes = "注意，目前一个人员可以和多个组织机构进行绑定，但是呢一个人员最多只能和一个组织机构绑定一次")
	@RequestMapping(value = "/bindUsers", method = RequestMethod.PATCH)
	public ResponseModel bindUsers(@RequestParam(name = "currentOrgId") @ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId,
			@RequestParam(name = "userIds") @ApiParam(name = "userIds", value = "指定的一个/多个用户数据编号（userId）") String userIds[]) {
		// Spring binds either repeated or comma-separated values to the array. For example,
		// userIds=a,b and userIds=a&userIds=b both give ["a","b"], and the whole array goes to the
		// service in one call.
		try {
			this.organizationService.bindUsers(currentOrgId, userIds);
			return this.buildHttpReslut();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 根据组织机构id、用户id删除绑定关系
	 * @param currentOrgId
	 * @param userId
	 * @return
	 */
	@ApiOperation("解除指定用户和指定组织机构的绑定关系")
	@RequestMapping(value = "/unbindUsers", method = RequestMethod.PATCH)
	public ResponseModel unbindUsers(@RequestParam(name = "currentOrgId") @ApiParam(name = "currentOrgId", value = "指定的组织机构数据库编号") String currentOrgId,
			@RequestParam(name = "userId") @ApiParam(name = "userId", value = "当前需要操作的人员id信息") String userId[]) {
		// The parameter is named userId but binds to an array the same way as in bindUsers, so one
		// request can unbind several users from the organization.
		try {
			this.organizationService.unbindUser(currentOrgId, userId);
			return this.buildHttpReslut();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 绑定角色
	 * @param currentOrgId
	 * @param roleIds
	 * @return
	 */
	@ApiOperation(value = "将指定组织机构（currentOrgId）和指定的一个/多个角色形成绑定关系——一个角色只能属于一个组织机构")
	@RequestMapping(value = "/bindRoles", method = RequestMethod.PATCH)
	public ResponseModel bindRoles(@RequestParam(name = "currentOrgId") @ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId,
			@RequestParam(name = "roleIds") @ApiParam(name = "roleIds", value = "指定的一个/多个用户数据编号（roleId）") String[] roleIds) {
		// The role ids bind like the user ids in bindUsers, and the organization id and the array
		// go to the service together.
		try {
			this.organizationService.bindRoles(currentOrgId, roleIds);
			return this.buildHttpReslut();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 解除指定角色和任何组织机构的绑定关系
	 * @param roleId
	 * @return
	 */
	@ApiOperation("解除指定角色和任何组织机构的绑定关系")
	@RequestMapping(value = "/unbindRoles", method = RequestMethod.PATCH)
	public ResponseModel unBindRoles(@RequestParam(name = "roleId") @ApiParam(name = "roleId", value = "当前需要解绑的角色id") String roleId[]) {
		// No organization id is taken, so the service gets only the role ids and has to locate
		// their current bindings itself.
		try {
			this.organizationService.unbindRole(roleId);
			return this.buildHttpReslut();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 查询目前没有指定父级组织机构的所有组织机构信息
	 * @return
	 */
	@ApiOperation(value = "查询目前没有指定父级组织机构的所有组织机构信息，无论其状态是否正常（status无论什么值）", notes = "注意：(查询的信息不包括任何关联信息)")
	@RequestMapping(value = "/findByNullParent", method = RequestMethod.GET)
	public ResponseModel findByNullParent() {
		try {
			List<OrganizationVo> resutls = this.organizationService.findByNullParent();
			// An explicit empty String array is passed as the second builder argument. findAll
			// passes "parent" in that position and findDetailsById passes four names, so each
			// endpoint picks its own set.
			return this.buildHttpReslutW(resutls, new String[0]);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 查询指定父级组织机构下的所有子级组织机构信息
	 * @param parentId
	 * @return
	 */
	@ApiOperation(value = "查询指定父级组织机构下的所有子级组织机构信息，无论其状态是否正常（status无论什么值）", notes = "注意：(查询的信息不包括任何关联信息)")
	@RequestMapping(value = "/findByParent", method = RequestMethod.GET)
	public ResponseModel findByParent(@RequestParam(name = "parentId") @ApiParam(name = "parentId", value = "父级组织机构id") String parentId) {
		try {
			// The parentId goes to the service unchanged, and the list is built with the same
			// empty name array as the root query.
			List<OrganizationVo> resutls = this.organizationService.findByParent(parentId);
			return this.buildHttpReslutW(resutls, new String[0]);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 查询目前没有指定父级组织机构的所有组织机构信息，并且依据其状态进行查询
	 * @param status
	 * @return
	 */
	@ApiOperation(value = "查询目前没有指定父级组织机构的所有组织机构信息，并且依据其状态进行查询", notes = "注意：(查询的信息不包括任何关联信息)")
	@RequestMapping(value = "/findByNullParentAndStatus", method = RequestMethod.GET)
	public ResponseModel findByNullParentAndStatus(@RequestParam(name = "status") @ApiParam(name = "status", value = "状态信息（1:正常；0禁用/异常）") Integer status) {
		try {
			// Spring must convert status to an Integer before this method runs. A value such as
			// "1" binds, while a non-numeric value fails conversion and never reaches this try
			// block.
			List<OrganizationVo> resutls = this.organizationService.findByNullParentAndStatus(status);
			return this.buildHttpReslutW(resutls, new String[0]);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 查询指定父级组织机构下的所有子级组织机构信息，并且依据其状态进行查询
	 * @param parentId
	 * @param status
	 * @return
	 */
	@ApiOperation(value = "查询指定父级组织机构下的所有子级组织机构信息，并且依据其状态进行查询", notes = "注意：(查询的信息不包括任何关联信息)")
	@RequestMapping(value = "/findByParentAndStatus", method = RequestMethod.GET)
	public ResponseModel findByParentAndStatus(@RequestParam(name = "parentId") @ApiParam(name = "parentId", value = "父级组织机构id") String parentId,
			@RequestParam(name = "status") @ApiParam(name = "status", value = "状态信息（1:正常；0禁用/异常）") Integer status) {
		try {
			// parentId and status are both required, and they go to the service together to filter
			// children by status.
			List<OrganizationVo> resutls = this.organizationService.findByParentAndStatus(parentId, status);
			return this.buildHttpReslutW(resutls, new String[0]);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 根据组织机构名称，查询这个组织机构以及这个组织（这些组织机构）对应的所有父级、子级结构信息
	 * @param orgName
	 * @return
	 */
	@ApiOperation(value = "根据组织机构名称，查询这个组织机构以及这个组织（这些组织机构）对应的所有父级、子级结构信息")
	@RequestMapping(value = "/findByOrgName", method = RequestMethod.GET)
	public ResponseModel findByOrgName(@RequestParam(name = "orgName") @ApiParam(name = "orgName", value = "组织机构名称信息") String orgName) {
		try {
			// This service method returns a fastjson JSONArray rather than a list of value
			// objects, and it goes to the builder as it is.
			JSONArray resutls = this.organizationService.findByOrgName(orgName);
			return this.buildHttpReslutW(resutls, new String[0]);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 查询指定组织下的详细信息
	 * @param id
	 * @return
	 */
	@ApiOperation(value = "查询指定组织下的详细信息，无论其状态是否正常（status无论什么值）", notes = "注意：包括关联的用户信息")
	@RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
	public ResponseModel findDetailsById(@RequestParam(name = "id") @ApiParam(name = "id", value = "组织机构id") String id) {
		try {
			OrganizationVo organization = this.organizationService.findDetailsById(id);
			// This is the only handler that gives the builder the names parent, child, users and
			// roles, because it returns a single organization together with its associated data.
			return this.buildHttpReslutW(organization, "parent", "child", "users", "roles");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 根据指定组织机构，查询这个组织机构以及这个组织（这些组织机构）对应的所有子级结构信息
	 * @param currentOrgId
	 * @return
	 */
	@ApiOperation(value = "根据指定组织机构，查询这个组织机构以及这个组织（这些组织机构）对应的所有子级结构信息")
	@RequestMapping(value = "/findUnbindOrgById", method = RequestMethod.GET)
	public ResponseModel findUnbindOrgById(@RequestParam(name = "currentOrgId") @ApiParam(name = "currentOrgId", value = "当前组织机构") String currentOrgId) {
		try {
			// The service returns a plain Object array, which goes to the builder without any name
			// arguments.
			Object[] resutls = this.organizationService.findUnbindOrgById(currentOrgId);
			return this.buildHttpReslutW(resutls);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 查询所有的组织机构信息
	 * @return
	 */
	@ApiOperation(value = "查询所有的组织机构信息，无论其状态是否正常（status无论什么值）", notes = "注意：(查询的信息不包括任何关联信息)")
	@RequestMapping(value = "/findAll", method = RequestMethod.GET)
	public ResponseModel findAll() {
		try {
			List<OrganizationVo> resutls = this.organizationService.findAll();
			// findAll passes only "parent" to the builder, which differs from the empty name array
			// used by the filtered list queries.
			return this.buildHttpReslutW(resutls, "parent");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	/**
	 * This lookup starts from a user rather than an organization id and goes through the same
	 * service and error handling as the other handlers.
	 */
	@ApiOperation("预制控件查询，查询用户组织机构相关信息")
	@RequestMapping(value = "/findOrgByUserId", method = RequestMethod.GET)
	public ResponseModel findOrgByUserId(@ApiParam(name = "userId", value = "用户id信息")@RequestParam("userId") String userId) {
		try {
			// The service returns one organization for the given user, and the builder is called
			// without name arguments.
			OrganizationVo org1 = this.organizationService.findOrgByUserId(userId);
			return this.buildHttpReslutW(org1);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
}
