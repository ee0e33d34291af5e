/*
 * Exposes organization management under /v1/user/orgs. It covers create and update from a JSON
 * entity body, batch enable and disable by id arrays, and binding or unbinding an organization's
 * parent, users and administrative regions. Every handler passes its inputs to OrganizationService
 * inside the same try/catch. A RuntimeException is logged with its stack trace and converted by
 * buildHttpResultForException. On success, calls that return entities answer through
 * buildHttpResultW, and the binding calls answer through the payload-free buildHttpResult.
 * String[] parameters accept repeated parameters or a comma-separated value, which Spring splits
 * into the array.
 */
package com.torvevio.platform.user2.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user2.entity.OrganizationEntity;
import com.torvevio.platform.user2.service.organization.OrganizationService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * Title: OrganizationController
 *
 * Description: OrganizationController
 */
@RestController("User2OrganizationController")
@RequestMapping("/v1/user/orgs")
public class OrganizationController extends BaseController {

	@Autowired
	private OrganizationService organizationService;

	private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationController.class);

    /**
     * 添加组织机构
     * 
     * @param organization
     */
    @ApiOperation(value = "添加组织机构")
    @PostMapping
    public ResponseModel create(
    		@ApiParam(name = "组织机构相关信息") @RequestBody OrganizationEntity organization) {
    	try {
    		
    		// The response carries the entity the service returns, not the posted body.
    		OrganizationEntity cOrganization = this.organizationService.create(organization);
    		// No property names are passed here, unlike enables and disables, which pass "parent".
    		return super.buildHttpResultW(cOrganization);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
		
    }

    /**
     * 修改组织机构
     * 
     * @param organizationEntity
     */
    @ApiOperation(value = "修改组织机构")
    @PatchMapping(value = "/update")
    public ResponseModel update(
    		@ApiParam(name = "组织机构相关信息") @RequestBody OrganizationEntity organizationEntity) {
    	try {
    		
    		// The whole body goes to the service; which fields are applied to the stored record is
    		// decided there.
    		OrganizationEntity organization = this.organizationService.update(organizationEntity);
    		return super.buildHttpResultW(organization);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
    	
    }

    /**
     * 批量启用指定组织机构数据
     * 
     * @param ids
     */
    @ApiOperation(value = "批量修改组织机构状态---(启用)")
    @PatchMapping(value = "/enables")
    public ResponseModel enables(@RequestParam(name = "ids") String[] ids) {
    	try {
    		
    		// ids is required, so a request without it is rejected by Spring before this method
    		// runs and never reaches the catch block below.
    		Set<OrganizationEntity> organizations = this.organizationService.enables(ids);
    		// Answers with the set the service returns, passing "parent" to buildHttpResultW.
    		return super.buildHttpResultW(organizations, "parent");
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
    	
    }

    /**
     * 批量禁用指定组织机构数据
     * 
     * @param ids
     */
    @ApiOperation(value = "批量修改组织机构状态---(禁用)")
    @PatchMapping(value = "/disables")
    public ResponseModel disables(@RequestParam(name = "ids") String[] ids) {
    	try {
    		// Mirrors enables with the same required ids, and returns the same kind of set.
    		Set<OrganizationEntity> organizations = this.organizationService.disables(ids);
    		return super.buildHttpResultW(organizations, "parent");
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
    	
	}

    /**
     * 对一个指定的currentOrgId进行其父级组织机构parentOrgId的绑定操作（原有currentOrgId的父级信息将会被取消）
     * 
     * @param currentOrgId
     * @param parentOrgId
     */
    @ApiOperation(value = "对一个指定的currentOrgId进行其父级组织机构parentOrgId的绑定操作（原有currentOrgId的父级信息将会被取消）")
    @PatchMapping(value = "/bindParent")
    public ResponseModel bindParent(
    		@RequestParam(name = "currentOrgId")
    		@ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId,
            @RequestParam(name = "parentOrgId")
            @ApiParam(name = "parentOrgId", value = "当前需要绑定的父级组织机构编号") String parentOrgId) {
		try {
			
			// Both ids are required request parameters; the response carries no data, only success
			// or the converted exception.
			this.organizationService.bindParent(currentOrgId, parentOrgId);
			return super.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
    	
    }

    /**
     * 对一个指定的currentOrgId取消其当前父级关系的绑定信息
     * 
     * @param currentOrgId
     */
    @ApiOperation(value = "对一个指定的currentOrgId取消其当前父级关系的绑定信息")
    @PatchMapping(value = "/unbindParent")
    public ResponseModel unbindParent(
    		@RequestParam(name = "currentOrgId")
    		@ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId) {
    	try {
    		// Only the child id is sent; the service works out which parent link to remove.
    		this.organizationService.unbindParent(currentOrgId);
    		return super.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
    	
    }

    /**
     * 该服务方法可以在忽略当前组织机构（currentOrgId）已绑定父级机构的情况下，重新为当前组织机构绑定一个新的父级机构
     * 
     * @param currentOrgId
     * @param parentOrgId
     */
    @ApiOperation(value = "该服务方法可以在忽略当前组织机构（currentOrgId）已绑定父级机构的情况下，重新为当前组织机构绑定一个新的父级机构")
    @PatchMapping(value = "/reBindParent")
    public ResponseModel reBindParent(
    		@RequestParam(name = "currentOrgId")
    		@ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId,
            @RequestParam(name = "parentOrgId", required = false)
            @ApiParam(name = "parentOrgId", value = "当前需要新绑定的父级组织机构编号") String parentOrgId) {
    	try {
    		// parentOrgId is optional, so the service receives null when it is omitted. The path
    		// spells reBindParent while the service method is rebindParent.
    		this.organizationService.rebindParent(currentOrgId, parentOrgId);
    		return super.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
    	
    }

    /**
     * 将指定组织机构（currentOrgId）和指定的一个/多个用户数据编号（userId）形成绑定关系——一个用户只能属于一个组织机构
     * 
     * @param currentOrgId
     * @param userIds
     */
	@ApiOperation(value = "将指定组织机构（currentOrgId）和指定的一个/多个用户数据编号（userId）形成绑定关系——一个用户只能属于一个组织机构", notes = "注意，目前一个人员可以和多个组织机构进行绑定，但是呢一个人员最多只能和一个组织机构绑定一次")
    @PatchMapping(value = "/bindUsers")
    public ResponseModel bindUsers(
    		@RequestParam(name = "currentOrgId")
    		@ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId,
            @RequestParam(name = "userIds")
            @ApiParam(name = "userIds", value = "指定的一个/多个用户数据编号（userId）") String[] userIds) {
    	try {
    		// userIds is required; the rule on how many organizations a user may join is enforced
    		// by the service, not here.
    		this.organizationService.bindUsers(currentOrgId, userIds);
    		return super.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
    	
    }

	/**
	 * 解除某指定人员和某指定组织机构的绑定关系
	 * 
	 * @param currentOrgId
	 * @param userId
	 */
	@ApiOperation(value = "解除指定用户和指定组织机构的绑定关系")
	@PatchMapping(value = "/unbindUsers")
	public ResponseModel unbindUsers(
			@RequestParam(name = "currentOrgId")
			@ApiParam(name = "currentOrgId", value = "指定的组织机构数据库编号") String currentOrgId,
			@RequestParam(name = "userId")
			@ApiParam(name = "userId", value = "当前需要操作的人员id信息（多个）") String[] userId) {
		try {
			
			// The request parameter is named userId in the singular but binds to an array, so
			// clients send it once per user or comma-separated.
			this.organizationService.unbindUsers(currentOrgId, userId);
			return super.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
		
	}

    /**
     * 重新绑定组织机构的用户
     * 
     * @param currentOrgId
     *            当前组织结构
     * @param userIds
     *            新归属当前组织结构的人员
     */
    @ApiOperation(value = "重新绑定组织机构的用户")
    @PatchMapping(value = "rebindUsers")
    public ResponseModel rebindUsers(
    		@RequestParam(name = "currentOrgId")
    		@ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId,
            @RequestParam(name = "userIds", required = false)
            @ApiParam(name = "userIds", value = "指定的一个/多个用户数据编号（userId）") String[] userIds) {
		try {
			// userIds is optional here, unlike in bindUsers, so the service can receive null. The
			// path has no leading slash, but Spring adds it when joining paths, so it maps to
			// /v1/user/orgs/rebindUsers.
			this.organizationService.rebindUsers(currentOrgId, userIds);
			return super.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

    /**
     * 绑定指定组织机构的行政区域
     * 
     * @param orgId
     *            组织机构ID
     * @param regionIds
     *            行政区域ID
     */
	@PatchMapping(value = "bindRegions")
	@ApiOperation(value = "绑定指定组织机构的行政区域")
	public ResponseModel bindRegions(@RequestParam @ApiParam(value = "组织机构ID") String orgId,
									 @RequestParam @ApiParam(value = "行政区域ID集合") String[] regionIds) {
		try {
			// @RequestParam has no name, so the request parameters are taken from the Java
			// parameter names orgId and regionIds. Both are required.
			this.organizationService.bindRegions(orgId, regionIds);
			return super.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}

	}

    /**
     * 重新绑定指定组织机构的行政区域
     * 
     * @param orgId
     *            组织机构ID
     * @param regionIds
     *            行政区域ID
     */
	@PatchMapping(value = "rebindRegions")
	@ApiOperation(value = "重新绑定指定组织机构的行政区域")
	public ResponseModel rebindRegions(@RequestParam @ApiParam(value = "组织机构ID") String orgId,
									   @RequestParam @ApiParam(value = "行政区域ID集合") String[] regionIds) {
		try {
			// Unlike rebindUsers, regionIds is required here, so a request that omits it is
			// rejected before the service is called.
			this.organizationService.rebindRegions(orgId, regionIds);
			return super.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}

	}

    /**
     * 解绑指定组织机构的行政区域
     * 
     * @param orgId
     *            组织机构ID
     * @param regionIds
     *            行政区域ID
     */
	@PatchMapping(value = "unbindRegions")
	@ApiOperation(value = "解绑指定组织机构的行政区域")
	public ResponseModel unbindRegion(@RequestParam @ApiParam(value = "组织机构ID") String orgId,
									  @RequestParam @ApiParam(value = "行政区域ID集合") String[] regionIds) {
		try {
			// The Java method is named unbindRegion, but the mapped path is unbindRegions,
			// matching the service call.
			this.organizationService.unbindRegions(orgId, regionIds);
			return super.buildHttpResult();
		} catch (RuntimeException e) {
			// Same conversion as every other handler, so region binding failures reach the client
			// in the common error format.
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}

	}

}
