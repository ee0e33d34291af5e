package com.torvevio.platform.user.service.feign;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.service.feign.fallback.PositionFeignClientFallback;

import java.security.Principal;
import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Client for the position endpoints under /v1/nebula/position, which is singular unlike /orgs and
 * /users. In findByConditions, three wire names differ from the Java names: nameEquals goes out as
 * nameEqual, status as tstatus, and ddMark as flag. page and size there and in
 * findByPositionLevelAndConditions are primitive int. They are therefore always sent, and a caller
 * cannot leave them out, while the object-typed filters may be null and then drop out of the
 * query. findDetailsById takes the id in the path, /find/{positionId}, rather than as a query
 * parameter like the organization and region clients. findByIds sends its ids as a JSON array
 * body, for example ["p1","p2"]. Mappings written without a leading slash resolve to the same URL
 * as those written with one.
 */
@FeignClient(qualifier = "PositionFeignClient",
	name = "${user.application.name}",
	path = "/v1/nebula/position",
	fallback = PositionFeignClientFallback.class,
	configuration = FeignRequestInterceptor.class
)
public interface PositionFeignClient {
	/**
	 * 组合条件查询全部岗位并分页
	 *
	 * @param nameEquals
	 * @param status
	 * @param ddMark
	 * @param ids
	 * @param codes
	 * @param name
	 * @param userName
	 * @param positionLevel
	 * @param orgName
	 * @param page
	 * @param size
	 * @return
	 */
	@GetMapping(value = "/findByConditions")
	ResponseModel findByConditions(@RequestParam(name = "nameEqual") String nameEquals, @RequestParam(name = "tstatus") Integer status,
								   @RequestParam(name = "flag") Integer ddMark, @RequestParam(name = "ids") List<String> ids,
								   @RequestParam(name = "codes") List<String> codes, @RequestParam(name = "name") String name,
								   @RequestParam(name = "userName") String userName, @RequestParam(name = "positionLevel") String positionLevel,
								   @RequestParam(name = "orgName") String orgName, @RequestParam(name = "page") int page, @RequestParam(name = "size") int size);

	/**
	 * 获得岗位详情
	 *
	 * @param positionId
	 * @return
	 */
	@GetMapping(value = "/find/{positionId}")
	ResponseModel findDetailsById(@PathVariable(value = "positionId") String positionId);

	/**
	 * 新增岗位
	 *
	 * @param position
	 * @return
	 */
	@PostMapping(value = "")
	ResponseModel create(@RequestBody PositionVo position);

	/**
	 * 修改岗位
	 *
	 * @param position
	 * @return
	 */
	@PatchMapping(value = "update")
	ResponseModel update(@RequestBody PositionVo position);

	/**
	 * 岗位状态更改接口
	 *
	 * @param positionId
	 * @return
	 */
	@PatchMapping(value = "updateStatus/{positionId}")
	ResponseModel updateStatus(@PathVariable(value = "positionId") String positionId);

	/**
	 * 设置岗位和组织的关联
	 *
	 * @param positionId
	 * @param orgId
	 * @return
	 */
	@PatchMapping(value = "/bindOrg")
	ResponseModel bindOrg(@RequestParam(name = "positionId") String positionId, @RequestParam(name = "orgId") String orgId);

	/**
	 * 解除岗位和组织的关联
	 *
	 * @param positionId
	 * @return
	 */
	@PatchMapping(value = "/unbindOrg")
	ResponseModel unbindOrg(@RequestParam(name = "positionId") String positionId);

	/**
	 * 岗位重新绑定组织
	 *
	 * @param orgId
	 * @param positionId
	 * @return
	 */
	@PatchMapping(value = "/reBindOrg")
	ResponseModel reBindOrg(@RequestParam(name = "orgId") String orgId,
							@RequestParam(name = "positionId") String positionId);

	/**
	 * 岗位绑定人员
	 *
	 * @param positionId
	 * @param userIds
	 * @return
	 */
	@PatchMapping(value = "/bindUsersAndPosition")
	ResponseModel bindUsers(@RequestParam(name = "positionId") String positionId,
							@RequestParam(name = "userIds") String[] userIds);

	/**
	 * 岗位与人员解绑
	 *
	 * @param positionId
	 * @param userIds
	 * @return
	 */
	@PatchMapping(value = "/unbindUsersAndPosition")
	ResponseModel unbindUsersAndPosition(@RequestParam(name = "positionId") String positionId,
										 @RequestParam(name = "userIds") String[] userIds);

	/**
	 * 通过用户id查询岗位
	 *
	 * @param userId
	 * @return
	 */
	@GetMapping(value = "/findByUserId")
	ResponseModel findByUserId(@RequestParam(value = "userId") String userId);

	/**
	 * 根据用户账号查找用户的岗位
	 * @param userAccount 用户账号
	 * @return
	 */
	@GetMapping(value = "/findByUserAccount")
	public ResponseModel findByUserAccount(@RequestParam(value = "userAccount") String userAccount);

	/**
	 * 通过岗位id数组查询岗位集合
	 *
	 * @param ids
	 * @return
	 */
	@PostMapping(value = "/findByIds")
	ResponseModel findByIds(@RequestBody List<String> ids);

	/**
	 * 通过code查询岗位
	 *
	 * @param code
	 * @return
	 */
	@GetMapping(value = "findByCode")
	ResponseModel findByCode(@RequestParam("code") String code);

	/**
	 * 指派职位给用户
	 *
	 * @param positionId
	 * @param userId
	 * @return
	 */
	@PostMapping(value = "changePosition")
	ResponseModel changePosition(@RequestParam(name = "positionId") String positionId, @RequestParam(name = "userId") String userId);
	/**
	 * 通过用户id查询用户的主岗
	 *
	 * @param userId
	 * @return
	 */
	@GetMapping(value = "/findMainPositionByUserId")
	ResponseModel findMainPositionByUserId(@RequestParam(name = "userId") String userId);

	/**
	 * 岗位与用户重新绑定
	 *
	 * @param positionId
	 * @param userIds
	 * @return
	 */
	@PatchMapping(value = "/rebindUsers")
	ResponseModel rebindUsers(@RequestParam(name = "positionId") String positionId,
			@RequestParam(name = "userIds") String[] userIds);

	/**
	 * 查询全部岗位信息
	 *
	 * @return
	 */
	@GetMapping(value = "/findAll")
	ResponseModel findAll();

	/**
	 * 根据状态条件查找
	 * @param status
	 * @return
	 */
	@GetMapping(value = "findByStatus")
	ResponseModel findByStatus(@RequestParam(name = "status") Integer status);

	/**
	 * Looks up positions by a type code and a Principal, sent as the query parameters type and
	 * principal. findByTypeAndLevel below takes the same pair plus a level. The organization
	 * client's version of that method takes the account as a String instead of a Principal.
	 */
	@GetMapping(value = "findByPrincipal")
	ResponseModel findByPrincipal(@RequestParam("type") Integer type, @RequestParam("principal") Principal principal);

	/**
	 * 通过主数据和账号查找目标岗位层级
	 * @param type
	 * @param principal
	 * @param level
	 * @return
	 */
	@GetMapping(value = "findByTypeAndLevel")
	ResponseModel findByTypeAndLevel(@RequestParam("type") Integer type, @RequestParam("principal") Principal principal, @RequestParam("level") Integer level);

	/**
	 * 岗位层级依赖匹配创建岗位
	 * @param levelCode
	 * @return
	 */
	@GetMapping(value = "createByPositionLevelCode")
	ResponseModel createByPositionLevelCode(@RequestParam("levelCode") String levelCode);

	/**
	 * 通过组织编码查询岗位信息
	 * @param orgCode
	 * @return
	 */
	@GetMapping(value = "findDetailsByOrgCode")
	ResponseModel findDetailsByOrgCode(@RequestParam("orgCode") String orgCode);

	/**
	 * 通过岗位编码查询岗位 和 岗位完整信息
	 * @param code
	 * @return
	 */
	@GetMapping(value = "findDetailsByCode")
	ResponseModel findDetailsByCode(@RequestParam("code") String code);

	/**
	 * Sends a code to findPositionDetailByCode, a path separate from findDetailsByCode above. The
	 * names are close, but they are different server operations. Neither can replace the other
	 * without checking what each one returns.
	 */
	@GetMapping(value = "findPositionDetailByCode")
	ResponseModel findPositionDetailByCode(@RequestParam("code") String code);
	/**
	 * 通过岗位层级id查询岗位信息
	 *
	 * @param positionLevelIds
	 * @return
	 */
	@GetMapping(value = "findByPositionLevelIds")
	ResponseModel findByPositionLevelIds(@RequestParam("positionLevelIds") String[] positionLevelIds);

	/**
	 * 批量禁用岗位
	 * @param ids
	 * @return
	 */
	@PostMapping(value = "disableByIds")
	ResponseModel disableByIds(@RequestParam("ids")String[] ids);

	/**
	 * 批量启用岗位
	 * @param ids
	 * @return
	 */
	@PostMapping(value = "enableByIds")
	ResponseModel enableByIds(@RequestParam("ids")String[] ids);

	/**
	 * 绑定岗位与组织
	 * @param codes
	 * @param orgCode
	 * @return
	 */
	@PatchMapping(value = "reBindOrgCode")
	ResponseModel reBindOrgCode(@RequestParam("codes") String[] codes, @RequestParam("orgCode") String orgCode);

	/**
	 * 通过岗位名称，组织名称，用户名称，岗位层级，分页查询岗位信息
	 * @param name
	 * @param orgName
	 * @param userName
	 * @param positionLevel
	 * @param page
	 * @param size
	 * @return
	 */
	@GetMapping(value = "findByPositionLevelAndConditions")
	ResponseModel findByPositionLevelAndConditions(
		@RequestParam("name") String name,
		@RequestParam("orgName") String orgName,
		@RequestParam("userName") String userName,
		@RequestParam("positionLevel") String positionLevel,
		@RequestParam("page") int page,
		@RequestParam("size") int size);

	/**
	 * 通过用户id查询绑定的岗位和下级岗位
	 * @param userId
	 * @return
	 */
	@GetMapping(value = "findByUserIdStrDescendant")
	ResponseModel findByUserIdStruDescendant(@RequestParam("userId") String userId);

	/**
	 * 设置岗位之间的上下级关系
	 * @param id 岗位ID
	 * @param parentId 父级岗位ID
	 * @return
	 */
	@PatchMapping(value = "bindParent")
	ResponseModel bindParent(@RequestParam("id") String id, @RequestParam("parentId") String parentId);
}
