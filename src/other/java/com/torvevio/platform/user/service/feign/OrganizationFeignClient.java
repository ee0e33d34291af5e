package com.torvevio.platform.user.service.feign;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.user.common.vo.OrganizationVo;
import com.torvevio.platform.user.service.feign.fallback.OrganizationFeignClientFallback;

import java.security.Principal;
import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(qualifier = "OrganizationFeignClient",
	name = "${user.application.name}",
	path = "/v1/nebula/orgs",
	fallback = OrganizationFeignClientFallback.class,
	configuration = FeignRequestInterceptor.class
)
public interface OrganizationFeignClient {
	/**
	 * 新增组织
	 *
	 * @param org
	 * @return
	 */
	@PostMapping(value = "")
	ResponseModel create(@RequestBody OrganizationVo org);

	/**
	 * 更新组织
	 *
	 * @param org
	 * @return
	 */
	@PatchMapping(value = "/update")
	ResponseModel update(@RequestBody OrganizationVo org);

	/**
	 * 组织状态切换
	 *
	 * @param orgId
	 * @return
	 */
	@PatchMapping(value = "/updateStatus/{orgId}")
	ResponseModel updateStatus(@PathVariable(value = "orgId") String orgId);

	/**
	 * 批量禁用组织
	 *
	 * @param orgIds
	 * @return
	 */
	@PatchMapping(value = "/disables/{orgIds}")
	ResponseModel disables(@PathVariable(value = "orgIds") String[] orgIds);

	/**
	 * 批量启用组织
	 *
	 * @param orgIds
	 * @return
	 */
	@PatchMapping(value = "/enables/{orgIds}")
	ResponseModel enables(@PathVariable(value = "orgIds") String[] orgIds);

	/**
	 * 绑定组织上下级
	 *
	 * @param currentOrgId
	 * @param parentOrgId
	 * @return
	 */
	@PatchMapping(value = "/bindParent")
	ResponseModel bindParent(@RequestParam(name = "currentOrgId") String currentOrgId,
							 @RequestParam(name = "parentOrgId") String parentOrgId);

	/**
	 * 解除组织上下级
	 * @param currentOrgId
	 * @return
	 */
	@PatchMapping(value = "/unbindParent")
	ResponseModel unbindParent(@RequestParam(name = "currentOrgId") String currentOrgId);

	/**
	 * 重新设置自身的上级组织
	 *
	 * @param currentOrgId
	 * @param parentOrgId
	 * @return
	 */
	@PatchMapping(value = "/reBindParent")
	ResponseModel reBindParent(@RequestParam(name = "currentOrgId") String currentOrgId,
							   @RequestParam(name = "parentOrgId") String parentOrgId);

	/**
	 * 组织与用户进行绑定
	 *
	 * @param currentOrgId
	 * @param userIds
	 * @return
	 */
	@PatchMapping(value = "/bindUsers")
	ResponseModel bindUsers(@RequestParam(name = "currentOrgId") String currentOrgId,
							@RequestParam(name = "userIds") String[] userIds);
	/**
	 * 重新进行组织绑定用户
	 *
	 * @param currentOrgId
	 * @param userIds
	 * @return
	 */
	@PatchMapping(value = "/rebindUsers")
	ResponseModel rebindUsers(@RequestParam(name = "currentOrgId") String currentOrgId,
							  @RequestParam(name = "userIds") String[] userIds);

	/**
	 * 组织下的用户进行解绑
	 *
	 * @param currentOrgId
	 * @param userIds
	 * @return
	 */
	@PatchMapping(value = "/unbindUsers")
	ResponseModel unbindUsers(@RequestParam(name = "currentOrgId") String currentOrgId,
							  @RequestParam(name = "userId") String[] userIds);

	/**
	 * 查询所有上级为空的组织
	 *
	 * @return
	 */
	@GetMapping(value = "/findByNullParent")
	ResponseModel findByNullParent();

	/**
	 * 查询组织上级为某值的组织
	 *
	 * @param parentId
	 * @return
	 */
	@GetMapping(value = "/findByParent")
	ResponseModel findByParent(@RequestParam(name = "parentId") String parentId);

	/**
	 * 查询上级为空并且状态一致的组织
	 *
	 * @param status
	 * @return
	 */
	@GetMapping(value = "/findByNullParentAndStatus")
	ResponseModel findByNullParentAndStatus(@RequestParam(name = "status") Integer status);
	/**
	 * 查询组织上级为xx并状态一致的组织
	 *
	 * @param parentId
	 * @param status
	 * @return
	 */
	@GetMapping(value = "/findByParentAndStatus")
	ResponseModel findByParentAndStatus(@RequestParam(name = "parentId") String parentId,
										@RequestParam(name = "status") Integer status);

	/**
	 * 根据组织名称查询
	 *
	 * @param orgName
	 * @return
	 */
	@GetMapping(value = "/findByOrgName")
	ResponseModel findByOrgName(@RequestParam(name = "orgName") String orgName);

	/**
	 * 查询组织后获取详情
	 *
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/findDetailsById")
	ResponseModel findDetailsById(@RequestParam(name = "id") String id);

	/**
	 * 获取尚未绑定父级组织的组织信息
	 *
	 * @param currentOrgId
	 * @return
	 */
	@GetMapping(value = "/findUnbindOrgById")
	ResponseModel findUnbindOrgById(@RequestParam(name = "currentOrgId") String currentOrgId);

	/**
	 * 查询所有的组织信息
	 *
	 * @return
	 */
	@GetMapping(value = "/findAll")
	ResponseModel findAll();

	/**
	 * 通过用户id获取用户所属组织
	 * @param userId
	 * @return
	 */
	@GetMapping(value = "/findOrgByUserId")
	ResponseModel findOrgByUserId(@RequestParam("userId") String userId);

	/**
	 * 通过组织id数组查询组织集合
	 *
	 * @param ids
	 * @return
	 */
	@PostMapping(value = "/findByIds")
	ResponseModel findByIds(@RequestBody List<String> ids);
	/**
	 * 通过组织id查询组织
	 *
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/findById")
	ResponseModel findById(@RequestParam("id") String id);


	/**
	 * 组织名称模糊匹配查询
	 *
	 * @param orgName
	 * @return
	 */
	@GetMapping(value = "/findByOrgNameLike")
	ResponseModel findByOrgNameLike(@RequestParam(name = "orgName")String orgName);

	/**
	 * 通过code查询组织
	 *
	 * @param code
	 * @return
	 */
	@GetMapping(value = "findByCode")
	ResponseModel findByCode(@RequestParam(name = "code") String code);

	/**
	 * 通过用户id查询组织
	 *
	 * @param userId
	 * @return
	 */
	@GetMapping(value = "/findByUserId")
	ResponseModel findByUserId(@RequestParam(name = "userId") String userId);

	/**
	 *将用户与其所属的组织分开
	 * @param userId
	 * @return
	 */
	@GetMapping(value = "/unbindUser")
	ResponseModel unbindUser(@RequestParam(name = "userId") String userId);

	/**
	 * 查询上级组织
	 * @param childId
	 * @return
	 */
	@GetMapping(value = "/childId")
	ResponseModel findByChild(@RequestParam(name = "childId") String childId);

	/**
	 * 通过用户id查询用户主组织
	 * @param userId
	 * @return
	 */
	@GetMapping(value = "findMainOrgByUserId")
	ResponseModel findMainOrgByUserId(@RequestParam("userId") String userId);

	/**
	 * 设置用户和组织的关联
	 * @param userId
	 * @param orgId
	 * @return
	 */
	@PatchMapping(value = "updateUserMainOrg")
	ResponseModel updateUserMainOrg(@RequestParam("userId") String userId, @RequestParam("orgId") String orgId);

	/**
	 * 查询组织的树结构
	 * @param id
	 * @param code
	 * @param orgName
	 * @param status
	 * @return
	 */
	@GetMapping(value = "findTreeByConditions")
	ResponseModel findTreeByConditions(@RequestParam(value="id", required = false) String id,
									   @RequestParam(value="code", required = false) String code,
									   @RequestParam(value="orgName", required = false) String orgName,
									   @RequestParam(value="tstatus", required = false) Integer status);

	/**
	 * Looks up organizations by a type code and the given Principal, sent as query parameters
	 * named type and principal. The Principal object itself is passed, so the server receives its
	 * converted text form. findByTypeAndLevel below takes the account as a plain String instead.
	 * The meaning of each type value is defined by the serving side.
	 */
	@GetMapping(value = "findByPrincipal")
	ResponseModel findByPrincipal(@RequestParam("type") Integer type, @RequestParam("principal") Principal principal);

	/**
	 * 根据主数据和根据用户账号和类型查找组织层级
	 * @param type
	 * @param account
	 * @param level
	 * @return
	 */
	@GetMapping(value = "findByTypeAndLevel")
	ResponseModel findByTypeAndLevel(@RequestParam("type") Integer type, @RequestParam("account") String account, @RequestParam("level") Integer level);

	/**
	 * 合并当前组织到下级组织中
	 * @param currentOrgId
	 * @param id
	 * @return
	 */
	@PatchMapping(value = "/mergeOrgById")
	ResponseModel mergeOrgById(@RequestParam(name = "currentOrgId") String currentOrgId,
								 @RequestParam(name = "id") String id);

	/**
	 * 设置组织与行政区域的关联
	 * @param orgId 要设置的组织ID
	 * @param regionIds 要联系的行政区域ID
	 * @return
	 */
	@PatchMapping(value = "bindRegions")
	ResponseModel bindRegions(@RequestParam("orgId") String orgId,
							  @RequestParam("regionIds") String[] regionIds);

	/**
	 * 重置组织与行政区域的关联
	 * @param orgId 组织ID
	 * @param regionIds 行政区域ID
	 * @return
	 */
	@PatchMapping(value = "rebindRegions")
	ResponseModel rebindRegions(@RequestParam("orgId") String orgId,
							  @RequestParam("regionIds") String[] regionIds);

	/**
	 * 解绑组织与行政区域的关联
	 * @param orgId
	 * @param regionIds
	 * @return
	 */
	@PatchMapping(value = "unbindRegions")
	ResponseModel unbindRegions(@RequestParam("orgId") String orgId,
								@RequestParam("regionIds") String[] regionIds);

	/**
	 * 通过多个id和多个code查询组织结构关系
	 * @param ids
	 * @param codes
	 * @return
	 */
	@GetMapping(value = "/findChildrenByIdsOrCodes")
	ResponseModel findChildrenByIdsOrCodes(@RequestParam("ids") String[] ids, @RequestParam("codes") String[] codes);

	/**
	 * 通过组织id查询其自身和组织所有下级
	 * @param id
	 * @return
	 */
	@GetMapping(value = "findByIdStruSelfAndDescendant")
	ResponseModel findByIdStruSelfAndDescendant(@RequestParam("id") String id);

	/**
	 * 通过层级查询组织
	 * @param level
	 * @return
	 */
    @GetMapping(value = "findByLevel")
    ResponseModel findByLevel(@RequestParam(name = "level") Integer level);
}
